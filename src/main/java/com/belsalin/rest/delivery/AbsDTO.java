package com.belsalin.rest.delivery;

import com.belsalin.rest.response.AbsResponse;

import java.net.HttpURLConnection;

/**
 * # Payload for the event bus
 */
public abstract class AbsDTO {
	public boolean success;
	public int httpStatus;

	// make ResponseDTO with not-succeeded HTTP status
	public AbsDTO(int status) {
		httpStatus = status;
		success = false;
	}

	public AbsDTO(int status, AbsResponse response) {
		httpStatus = status;
		// Success needs HTTP 200 and a body whose own code is also 200, e.g. HTTP 200 with body
		// code 500 is a failure.
		success = (httpStatus == HttpURLConnection.HTTP_OK && response != null && response.code == HttpURLConnection.HTTP_OK);
	}
}
