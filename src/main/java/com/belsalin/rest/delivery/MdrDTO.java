/*
 * StageComplete reports a finished stage for a given bid; the response only decides success and is
 * not kept.
 */
package com.belsalin.rest.delivery;

import com.belsalin.rest.response.BaseResponse;

public class MdrDTO {

	public static class StageComplete extends AbsDTO {
		public String bid;
		public int stage;

		public StageComplete(int status) {
			super(status);
		}

		public StageComplete(int status, String bid, int stage, BaseResponse response) {
			super(status, response);
			this.bid = bid;
			this.stage = stage;
		}

	}

}
