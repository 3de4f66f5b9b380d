/*
 * Redeems a code for the logged-in user through RedeemApi and reports the result as
 * ProductDTO.Redeem.
 */
package com.belsalin.sync.word;

import android.content.Context;

import com.belsalin.api.ErrorAwareApiClient;
import com.belsalin.api.RedeemApi;
import com.belsalin.rest.delivery.ProductDTO;
import com.belsalin.rest.response.RedeemResponse;
import com.taldaro.event.EventBus;
import com.taldaro.session.UserSession;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductApi extends BaseApi {

    /**
     * Sends the stored access key together with redeemCode. HTTP answers pass through
     * handleResult, so a 401 leads to key renewal rather than a Redeem event. Transport failures
     * post Redeem with -1.
     */
    public static void redeem(final Context context, final int origin, String redeemCode) {
        RedeemApi redeemApi = ErrorAwareApiClient.createRetrofit().create(RedeemApi.class);

        String accessToken = UserSession.get(context, "access_key");

        redeemApi.redeemCode(accessToken, redeemCode)
                .enqueue(new Callback<RedeemResponse>() {
                    @Override
                    public void onResponse(Call<RedeemResponse> call, Response<RedeemResponse> response) {
                        ProductDTO.Redeem dto = new ProductDTO.Redeem(response.code(), response.body());
                        handleResult(context, origin, response.code(), dto);
                    }

                    @Override
                    public void onFailure(Call<RedeemResponse> call, Throwable t) {
                        EventBus.post(new ProductDTO.Redeem(-1));
                    }
                });
    }
}
