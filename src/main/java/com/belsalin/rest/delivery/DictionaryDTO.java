/*
 * Find does not extend AbsDTO and has no success flag, so subscribers must judge the raw status
 * and response themselves.
 */
package com.belsalin.rest.delivery;

import com.belsalin.rest.response.DictionaryResponse;

public class DictionaryDTO {

	public static class Find {
		public int httpStatus;
		public DictionaryResponse response;

		public Find(int status, DictionaryResponse response) {
			httpStatus = status;
			this.response = response;
		}
	}
}
