/*
 * Carries the result of a recording upload with its SoundResponse; success follows AbsDTO's rule
 * of HTTP 200 with code 200.
 */
package com.belsalin.rest.delivery;

import com.belsalin.rest.response.SoundResponse;

public class StudyDTO {

	// # Classes
	public static class RecordUpload extends AbsDTO {
		public SoundResponse response;

		public RecordUpload(int status) {
			super(status);
		}

		public RecordUpload(int status, SoundResponse response) {
			super(status, response);
			this.response = response;
		}
	}

}
