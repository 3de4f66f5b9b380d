/*
 * Study-progress calls against PronounceApi, all keyed by an mdrId and the stored access key.
 * deleteRecordings and updateStudyTime are fire-and-forget. completeStage reports through
 * handleResult, while uploadRecord posts StudyDTO.RecordUpload directly. Only completeStage
 * consults User.isSampleUser, and only uploadRecord checks its inputs before sending.
 */
package com.belsalin.sync.word;

import android.content.Context;

import com.belsalin.api.ErrorAwareApiClient;
import com.belsalin.rest.delivery.MdrDTO;
import com.belsalin.rest.delivery.StudyDTO;
import com.belsalin.rest.response.BaseResponse;
import com.belsalin.rest.response.SoundResponse;
import com.belsalin.rest.response.dao.User;
import com.taldaro.event.EventBus;
import com.taldaro.session.UserSession;
import com.taldaro.util.MediaUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StudyApi extends BaseApi {

    /**
     * Calls deleteMdrItem with the fixed step value 4. Both callbacks are empty, so neither
     * success nor failure is reported.
     */
    public static void deleteRecordings(final Context context, String mdrId) {
        com.belsalin.api.PronounceApi api = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.PronounceApi.class);

        String accessToken = UserSession.get(context, "access_key");
        int step = 4;
        api.deleteMdrItem(mdrId, accessToken, step)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                    }
                });
    }

    /**
     * Sends time for mdrId. The outcome is ignored, and a 401 does not start renewal.
     */
    public static void updateStudyTime(final Context context, String mdrId, long time) {
        com.belsalin.api.PronounceApi api = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.PronounceApi.class);

        String accessToken = UserSession.get(context, "access_key");

        api.recordStudyTime(mdrId, accessToken, time)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                    }
                });
    }

    /**
     * Marks stage as finished for mdrId. For the sample user no request is made and no event is
     * posted at all, so subscribers waiting for StageComplete receive nothing.
     */
    public static void completeStage(final Context context, final int origin, final String mdrId, final int stage) {

        com.belsalin.api.PronounceApi api = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.PronounceApi.class);
        String accessToken = UserSession.get(context, "access_key");

        if (!User.isSampleUser(context)) {
            api.updateMdrStage(mdrId, accessToken, stage)
                    .enqueue(new Callback<BaseResponse>() {

                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            // mdrId and stage are copied into the event so subscribers know which
                            // stage the answer belongs to.
                            MdrDTO.StageComplete dto = new MdrDTO.StageComplete(response.code(), mdrId, stage, response.body());
                            handleResult(context, origin, response.code(), dto);
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable t) {
                            EventBus.post(new MdrDTO.StageComplete(-1));
                        }
                    });
        }
    }

    /**
     * Uploads a recorded file as multipart: the access key, mdrId, stage and duration as
     * text/plain parts, and the file as an audio/mp3 part.
     */
    public static void uploadRecord(final Context context, String mdrId, int stage, File record) {
        com.belsalin.api.PronounceApi api = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.PronounceApi.class);

        String accessToken = UserSession.get(context, "access_key");

        // If the file is null or missing, or no access key is stored, the method returns without
        // sending a request or posting an event.
        if (record != null && record.exists() && accessToken != null) {
            // The duration is measured locally from the file and sent as a string part.
            long duration = MediaUtils.getMediaDuration(record.getPath());

            // mdrId is passed both as the first argument and again as a form part.
            api.uploadPronunciation(
                    mdrId,
                    RequestBody.create(MediaType.parse("text/plain"), accessToken),
                    RequestBody.create(MediaType.parse("text/plain"), mdrId),
                    RequestBody.create(MediaType.parse("text/plain"), String.valueOf(stage)),
                    RequestBody.create(MediaType.parse("text/plain"), String.valueOf(duration)),
                    RequestBody.create(MediaType.parse("audio/mp3"), record))

                    .enqueue(new Callback<SoundResponse>() {
                        @Override
                        public void onResponse(Call<SoundResponse> call, Response<SoundResponse> response) {
                            // The result bypasses handleResult, so a 401 is posted as is and does
                            // not start renewal.
                            EventBus.post(new StudyDTO.RecordUpload(response.code(), response.body()));
                        }

                        @Override
                        public void onFailure(Call<SoundResponse> call, Throwable t) {
                            EventBus.post(new StudyDTO.RecordUpload(-1));
                        }
                    });
        }
    }
}
