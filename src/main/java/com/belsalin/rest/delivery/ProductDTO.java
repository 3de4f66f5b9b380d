/*
 * Carries a redeem result; RedeemActivity reads response.code itself, so codes such as 500 still
 * reach it while success is false.
 */
package com.belsalin.rest.delivery;

import com.belsalin.rest.response.RedeemResponse;

public class ProductDTO {

	public static class Redeem extends AbsDTO {
		public RedeemResponse response;

		public Redeem(int status) {
			super(status);
		}

		public Redeem(int status, RedeemResponse response) {
			super(status, response);
			this.response = response;
		}
	}
}
