/*
 * Reply holding the Product returned for a redeem request.
 */
package com.belsalin.rest.response;

import com.belsalin.rest.response.dao.Product;

public class RedeemResponse extends BaseResponse {
    public Product redeem;
}
