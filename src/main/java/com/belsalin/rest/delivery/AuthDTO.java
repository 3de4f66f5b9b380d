/*
 * Groups the result payloads for account operations such as login, registration, password resets,
 * SMS codes and profile changes. Each class extends AbsDTO, so its success flag is true only for
 * HTTP 200 with a non-null response whose own code is also 200. The status-only constructors build
 * failure payloads that carry no response. Most classes expose the parsed response.
 * AccessKeyRenewed keeps the request code and the new key instead, and ProfileUpdated keeps a
 * User.
 */
package com.belsalin.rest.delivery;

import com.belsalin.rest.response.BaseResponse;
import com.belsalin.rest.response.LoginResponse;
import com.belsalin.rest.response.ProfileResponse;
import com.belsalin.rest.response.UserResponse;
import com.belsalin.rest.response.dao.User;

public class AuthDTO {

	/**
	 * Posted after an access key renewal; requestCode lets each screen act only on renewals it
	 * asked for, as RedeemActivity does.
	 */
	public static class AccessKeyRenewed extends AbsDTO {
		public int requestCode;
		public String accessKey;

		/**
		 * A failure built this way leaves requestCode at 0 and accessKey null.
		 */
		public AccessKeyRenewed(int status) {
			super(status);
		}

		public AccessKeyRenewed(int status, int requestCode, LoginResponse loginResponse) {
			super(status, loginResponse);
			this.requestCode = requestCode;
			// success being true guarantees loginResponse is non-null here; on failure accessKey
			// stays null.
			if (success) {
				accessKey = loginResponse.accessKey;
			}
		}
	}


	public static class ChangePassword extends AbsDTO {
		public BaseResponse response;

		public ChangePassword(int status) {
			super(status);
		}

		public ChangePassword(int status, BaseResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class ConfirmCode extends AbsDTO {
		public BaseResponse response;

		public ConfirmCode(int status) {
			super(status);
		}

		public ConfirmCode(int status, BaseResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class FindID extends AbsDTO {
		public BaseResponse response;

		public FindID(int status) {
			super(status);
		}

		public FindID(int status, BaseResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class FindPassword extends AbsDTO {
		public BaseResponse response;

		public FindPassword(int status) {
			super(status);
		}

		public FindPassword(int status, BaseResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class Login extends AbsDTO {
		public LoginResponse response;

		public Login(int status) {
			super(status);
		}

		/**
		 * Keeps the whole LoginResponse, unlike AccessKeyRenewed, which keeps only the access key
		 * taken from it.
		 */
		public Login(int status, LoginResponse response) {
			super(status, response);
			this.response = response;
		}
	}


	public static class ProfileImageDeleted extends AbsDTO {
		public BaseResponse response;

		public ProfileImageDeleted(int status) {
			super(status);
		}

		public ProfileImageDeleted(int status, BaseResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class ProfileImageUpdated extends AbsDTO {
		public ProfileResponse response;

		public ProfileImageUpdated(int status) {
			super(status);
		}

		public ProfileImageUpdated(int status, ProfileResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class ProfileUpdated extends AbsDTO {
		public User user;

		public ProfileUpdated(int status) {
			super(status);
		}

		/**
		 * The response only decides success and is not stored, so subscribers get just the user
		 * passed in.
		 */
		public ProfileUpdated(int status, BaseResponse response, User user) {
			super(status, response);

			this.user = user;
		}
	}

	public static class Register extends AbsDTO {
		public BaseResponse response;

		public Register(int status) {
			super(status);
		}

		public Register(int status, BaseResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class SendConfirmCode extends AbsDTO {
		public BaseResponse response;

		public SendConfirmCode(int status) {
			super(status);
		}

		public SendConfirmCode(int status, BaseResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class ResetPassword extends AbsDTO {
		public BaseResponse response;

		public ResetPassword(int status) {
			super(status);
		}

		public ResetPassword(int status, BaseResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class SendSMS extends AbsDTO {
		public BaseResponse response;

		public SendSMS(int status) {
			super(status);
		}

		public SendSMS(int status, BaseResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class
	SendSmsResetPassword extends AbsDTO {
		public BaseResponse response;

		public SendSmsResetPassword(int status) {
			super(status);
		}

		public SendSmsResetPassword(int status, BaseResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class Userinfo extends AbsDTO {
		public UserResponse response;

		public Userinfo(int status) {
			super(status);
		}

		public Userinfo(int status, UserResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class VerifyId extends AbsDTO {
		public BaseResponse response;

		public VerifyId(int status) {
			super(status);
		}

		public VerifyId(int status, BaseResponse response) {
			super(status, response);
			this.response = response;
		}
	}


}
