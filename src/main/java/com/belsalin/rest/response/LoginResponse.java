/*
 * Login reply: status fields plus an access key and the User.
 */
package com.belsalin.rest.response;

import com.belsalin.rest.response.dao.User;

public class LoginResponse extends AbsResponse {
	public String accessKey;
	public User user;
}
