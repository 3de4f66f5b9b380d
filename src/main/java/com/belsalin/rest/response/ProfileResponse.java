/*
 * Reply carrying a single profile URL string.
 */
package com.belsalin.rest.response;

public class ProfileResponse extends BaseResponse {
	public String profile_url;
}
