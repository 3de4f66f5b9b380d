/*
 * Adds nothing to AbsResponse; it is the common parent for replies that carry only code and
 * message.
 */
package com.belsalin.rest.response;

public class BaseResponse extends AbsResponse {

}
