/*
 * Carries a notification list result on the bus; success follows AbsDTO and needs HTTP 200 plus a
 * response code of 200.
 */
package com.belsalin.rest.delivery;

import com.belsalin.rest.response.NotificationResponse;

public class AlarmDTO {

	// # Classes
	public static class List extends AbsDTO {
		public NotificationResponse response;

		public List(int status) {
			super(status);
		}

		public List(int status, NotificationResponse response) {
			super(status, response);
			this.response = response;
		}
	}

}
