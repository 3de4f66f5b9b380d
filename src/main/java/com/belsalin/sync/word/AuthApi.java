/*
 * Static wrappers around the account endpoints. Each method builds a Retrofit service from
 * ErrorAwareApiClient, enqueues one asynchronous request, and turns the HTTP code and body into an
 * AuthDTO event. HTTP answers go through BaseApi.handleResult, which either posts the event or, on
 * 401, starts renewAccessKey instead. Transport failures skip handleResult and post the same event
 * type built with code -1. Session state lives in UserSession under "access_key", "username" and
 * "password": saveLoginSession writes them, most calls read the access key, and renewAccessKey
 * replays the stored credentials. No method returns a result, so callers must subscribe on
 * EventBus to learn the outcome.
 */
package com.belsalin.sync.word;

import android.content.Context;
import android.os.Build;

import com.belsalin.api.ErrorAwareApiClient;
import com.belsalin.rest.delivery.AbsDTO;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.rest.response.BaseResponse;
import com.belsalin.rest.response.LoginResponse;
import com.belsalin.rest.response.ProfileResponse;
import com.belsalin.rest.response.UserResponse;
import com.belsalin.rest.response.dao.User;
import com.taldaro.event.EventBus;
import com.taldaro.session.UserSession;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthApi extends BaseApi {

    /**
     * Sends the stored access key, the current and new password and the device's Android ID. The
     * outcome arrives as an AuthDTO.ChangePassword event, or as a key renewal when the server
     * answers 401.
     */
    public static void changePassword(final Context context, final int origin, String currentPass, String newPass) {
        String accessToken = UserSession.get(context, "access_key");

        com.belsalin.api.AuthApi authApi = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        authApi.changePassword(accessToken, currentPass, newPass, getAndroidId(context))
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // For unsuccessful HTTP answers Retrofit leaves response.body() null, and
                        // the DTO receives it as is together with the status code.
                        AuthDTO.ChangePassword changePassword = new AuthDTO.ChangePassword(response.code(), response.body());
                        handleResult(context, origin, response.code(), changePassword);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        // Network or conversion failures never reach handleResult, so no renewal
                        // is attempted; the code -1 marks them for subscribers.
                        EventBus.post(new AuthDTO.ChangePassword(-1));
                    }
                });
    }

    /**
     * Checks an SMS code for a phone number through confirmSmsVerification; no access key is sent.
     */
    public static void confirmCode(final Context context, final int origin, String phoneNumber, String code) {
        com.belsalin.api.AuthApi api = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        api.confirmSmsVerification(phoneNumber, code)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        AuthDTO.ConfirmCode confirmCode = new AuthDTO.ConfirmCode(response.code(), response.body());
                        handleResult(context, origin, response.code(), confirmCode);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.ConfirmCode(-1));
                    }
                });
    }

    /**
     * Removes the profile image using only the stored access key and reports the outcome as
     * ProfileImageDeleted.
     */
    public static void deleteProfileImage(final Context context, final int origin) {
        com.belsalin.api.AuthApi sendProfileApi = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        sendProfileApi.deleteProfile(UserSession.get(context, "access_key"))
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        AuthDTO.ProfileImageDeleted deleted = new AuthDTO.ProfileImageDeleted(response.code(), response.body());
                        handleResult(context, origin, response.code(), deleted);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.ProfileImageDeleted(-1));
                    }
                });
    }

    /**
     * Asks the server to look up an account by email; no session data is read or written.
     */
    public static void findId(final Context context, final int origin, String email) {
        com.belsalin.api.AuthApi sendEmailIdApi = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        sendEmailIdApi.findId(email)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        AuthDTO.FindID findID = new AuthDTO.FindID(response.code(), response.body());
                        handleResult(context, origin, response.code(), findID);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.FindID(-1));
                    }
                });
    }

    /**
     * Sends the user name and email to findPassword; like findId, it needs no access key and
     * leaves the session untouched.
     */
    public static void findPassword(final Context context, final int origin, String userName, String email) {
        com.belsalin.api.AuthApi sendEmailApi = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        sendEmailApi.findPassword(userName, email)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        AuthDTO.FindPassword findPassword = new AuthDTO.FindPassword(response.code(), response.body());
                        handleResult(context, origin, response.code(), findPassword);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.FindPassword(-1));
                    }
                });
    }

    /**
     * Hashes the UTF-8 bytes of pass with SHA-512 and returns the 64-byte digest as 128 upper-case
     * hex digits.
     */
    public static String sha512Hex(String pass) {
        StringBuilder sb = new StringBuilder();

        MessageDigest sha512;
        try {
            sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(pass.getBytes(Charset.forName("UTF-8")));
            byte[] val = sha512.digest();

            for (byte temp : val) {
                // Adding 0x100 forces three hex digits so that dropping the first keeps a
                // zero-padded pair: byte 0x0A gives 10 + 256 = 266, which is "10a", so "0a" is
                // kept; byte -1 gives 255 + 256 = 511, which is "1ff", so "ff" is kept.
                sb.append(Integer.toString((temp & 0xff) + 0x100, 16).substring(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Locale.US fixes the case mapping to one locale regardless of the device's language
        // setting.
        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * Sends the credentials with the Android ID, the literal "and" and Build.MODEL. This method
     * does not store the returned key; saveLoginSession takes the LoginResponse plus the same
     * credentials for that.
     */
    public static void login(final Context context, final int origin, final String userId, final String userPass) {
        com.belsalin.api.AuthApi loginApi = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        loginApi.login(userId, userPass, getAndroidId(context), "and", Build.MODEL)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        AuthDTO.Login dto = new AuthDTO.Login(response.code(), response.body());
                        // A 401 on login also goes through handleResult, which for a non-sample
                        // user starts renewAccessKey with the stored credentials, not the ones
                        // just passed in.
                        handleResult(context, origin, response.code(), dto);
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.Login(-1));
                    }
                });
    }

    /**
     * Asks the server to end the session for this access key and device. Both callbacks are empty,
     * so no event is posted, and this method leaves UserSession unchanged.
     */
    public static void logout(final Context context) {
        String accessToken = UserSession.get(context, "access_key");

        com.belsalin.api.AuthApi logoutApi = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        String androidId = getAndroidId(context);
        logoutApi.logout(accessToken, androidId)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {

                    }
                });
    }

    /**
     * Stores everything renewAccessKey later needs: the access key plus the raw username and
     * password it will replay. The user id and the user's own fields are written only when the
     * response carries a user; the key and credentials are written even when it does not.
     */
    public static void saveLoginSession(Context context, LoginResponse dto, String userName, String userPass) {
        if (dto.user != null) {
            UserSession.setUserId(context, String.valueOf(dto.user.id));
        }
        UserSession.put(context, "access_key", dto.accessKey);
        UserSession.put(context, "username", userName);
        UserSession.put(context, "password", userPass);
        if (dto.user != null) {
            dto.user.set(context);
        }
    }

    /**
     * Stores only the user id and the access key. The "username" and "password" entries stay as
     * they were, so a later renewAccessKey still uses whatever saveLoginSession stored.
     */
    public static void saveUserSession(Context context, User user, String accessKey) {
        UserSession.setUserId(context, String.valueOf(user.id));
        UserSession.put(context, "access_key", accessKey);
        if (user != null) {
            user.set(context);
        }
    }

    /**
     * Sends userId, userPass and the profile fields read from user, so user must not be null. No
     * session data is stored on success.
     */
    public static void register(final Context context, final int origin, String userId, String userPass, User user) {
        com.belsalin.api.AuthApi registerApi = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        registerApi.register(userId, user.name, userPass, user.email, user.birthday, user.parent_name, user.phone, user.area)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        AuthDTO.Register dto = new AuthDTO.Register(response.code(), response.body());
                        handleResult(context, origin, response.code(), dto);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.Register(-1));
                    }
                });
    }

    /**
     * Logs in again with the username and password saved by saveLoginSession to get a new access
     * key. This is the target of handleResult's 401 branch. It reports through AccessKeyRenewed
     * instead of the event of the rejected call.
     */
    public static void renewAccessKey(final Context context, final int origin) {
        com.belsalin.api.AuthApi loginApi = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);

        String userName = UserSession.get(context, "username");
        String userPass = UserSession.get(context, "password");
        String androidId = getAndroidId(context);
        loginApi.login(userName, userPass, androidId, "and", Build.MODEL)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        // The origin of the rejected call is copied into the event so subscribers
                        // can tell which request led to the renewal.
                        AbsDTO dto = new AuthDTO.AccessKeyRenewed(response.code(), origin, response.body());
                        // Only a 200 with a successful DTO replaces the stored key; on any other
                        // answer the old key stays. handleResult is not used here, so a 401 from
                        // this login does not start another renewal.
                        if (response.code() == 200 && dto.success) {
                            UserSession.put(context, "access_key", response.body().accessKey);
                        }
                        EventBus.post(dto);
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        // The one-argument constructor is used, so no origin is passed on a
                        // transport failure.
                        EventBus.post(new AuthDTO.AccessKeyRenewed(-1));
                    }
                });
    }

    /**
     * Checks the code through confirmSmsResetCode. In contrast, confirmCode calls
     * confirmSmsVerification.
     */
    public static void sendConfirmCode(final Context context, final int origin, String phoneNum, String code) {
        com.belsalin.api.AuthApi sendConfirmCode = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        sendConfirmCode.confirmSmsResetCode(phoneNum, code)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        AuthDTO.SendConfirmCode sendConfirmCode = new AuthDTO.SendConfirmCode(response.code(), response.body());
                        handleResult(context, origin, response.code(), sendConfirmCode);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.SendConfirmCode(-1));
                    }
                });
    }

    /**
     * Requests an SMS through sendSmsVerification, the counterpart of the confirmSmsVerification
     * endpoint used by confirmCode.
     */
    public static void sendSmsCode(final Context context, final int origin, String phoneNum) {
        com.belsalin.api.AuthApi sendSms = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        sendSms.sendSmsVerification(phoneNum).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                AuthDTO.SendSMS sendSMS = new AuthDTO.SendSMS(response.code(), response.body());
                handleResult(context, origin, response.code(), sendSMS);
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                EventBus.post(new AuthDTO.SendSMS(-1));
            }
        });
    }

    /**
     * Requests an SMS through sendSmsResetCode; the code is then checked by sendConfirmCode via
     * confirmSmsResetCode.
     */
    public static void sendSmsResetPassword(final Context context, final int origin, String phoneNum) {
        com.belsalin.api.AuthApi sendSms = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        sendSms.sendSmsResetCode(phoneNum).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                AuthDTO.SendSmsResetPassword sendSmsResetPassword = new AuthDTO.SendSmsResetPassword(response.code(), response.body());
                handleResult(context, origin, response.code(), sendSmsResetPassword);
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                EventBus.post(new AuthDTO.SendSmsResetPassword(-1));
            }
        });
    }

    /**
     * Sets a new password for userId without sending an access key.
     */
    public static void resetPassword(final Context context, final int origin, String userId, String userPass) {
        com.belsalin.api.AuthApi sendResetPassword = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        sendResetPassword.resetPassword(userId, userPass)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        AuthDTO.ResetPassword resetPassword = new AuthDTO.ResetPassword(response.code(), response.body());
                        handleResult(context, origin, response.code(), resetPassword);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.ResetPassword(-1));
                    }
                });
    }

    /**
     * Sends name, birthday, email, area and phone from user with the stored access key; other User
     * fields are not sent.
     */
    public static void updateProfile(final Context context, final int origin, User user) {
        String accessToken = UserSession.get(context, "access_key");

        com.belsalin.api.AuthApi sendUpdateProfile = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        sendUpdateProfile.updateUser(accessToken, user.name, user.birthday, user.email, user.area, user.phone)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // The submitted user is attached to the event so subscribers receive the
                        // values that were sent.
                        AuthDTO.ProfileUpdated updated = new AuthDTO.ProfileUpdated(response.code(), response.body(), user);
                        handleResult(context, origin, response.code(), updated);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.ProfileUpdated(-1));
                    }
                });
    }

    /**
     * Uploads a new profile image as a two-part request and reports it as ProfileImageUpdated.
     */
    public static void uploadProfileImage(final Context context, final int origin, File profileImage) {
        com.belsalin.api.AuthApi sendProfileApi = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);

        String accessToken = UserSession.get(context, "access_key");
        // The access key travels as a text/plain part and the file as an image/jpg part. OkHttp
        // reads the file only when the request body is written.
        RequestBody userKey = RequestBody.create(MediaType.parse("text/plain"), accessToken);
        RequestBody imageData = RequestBody.create(MediaType.parse("image/jpg"), profileImage);

        sendProfileApi.updateProfile(userKey, imageData)
                .enqueue(new Callback<ProfileResponse>() {
                    @Override
                    public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                        AuthDTO.ProfileImageUpdated imageUpdated = new AuthDTO.ProfileImageUpdated(response.code(), response.body());
                        handleResult(context, origin, response.code(), imageUpdated);
                    }

                    @Override
                    public void onFailure(Call<ProfileResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.ProfileImageUpdated(-1));
                    }
                });
    }

    /**
     * Loads the current user's data with the stored access key and reports it as AuthDTO.Userinfo.
     */
    public static void fetchUserInfo(final Context context, final int origin) {
        com.belsalin.api.AuthApi info = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        info.fetchUserInfo(UserSession.get(context, "access_key"))
                .enqueue(new Callback<UserResponse>() {
                    @Override
                    public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                        AuthDTO.Userinfo dto = new AuthDTO.Userinfo(response.code(), response.body());
                        handleResult(context, origin, response.code(), dto);
                    }

                    @Override
                    public void onFailure(Call<UserResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.Userinfo(-1));
                    }
                });
    }

    /**
     * Sends userId to validateId without an access key and reports the answer as VerifyId.
     */
    public static void verifyId(final Context context, final int origin, String userId) {
        com.belsalin.api.AuthApi validateApi = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.AuthApi.class);
        validateApi.validateId(userId)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        AuthDTO.VerifyId dto = new AuthDTO.VerifyId(response.code(), response.body());
                        handleResult(context, origin, response.code(), dto);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.VerifyId(-1));
                    }
                });
    }
}
