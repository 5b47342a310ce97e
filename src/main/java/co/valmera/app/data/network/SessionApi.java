package co.valmera.app.data.network;

import com.google.gson.JsonObject;

import co.valmera.app.data.model.base.AuthTokenModel;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** The backend calls of the session (token refresh, push token, logout) and of the base presenter's fee and payment calls. */
public interface SessionApi {

    /** A new access token for the session's refresh token: body "refreshToken", "orgId". */
    @POST("v1/auth/refresh-token")
    Single<AuthTokenModel> refreshToken(@Body JsonObject body);

    /** Ends the session on the backend: body "token" (the session's), "refreshToken", "deviceToken". */
    @POST("v1/auth/logout")
    Single<BaseResponseModel> logout(@Header("Authorization") String auth, @Body JsonObject body);

    /** This device's push token for the signed-in user: body "deviceToken", "deviceType". */
    @POST("v1/user/push-token")
    Single<BaseResponseModel> registerPushToken(@Header("Authorization") String auth, @Body JsonObject body);

    /** The org's fee settings (its tax rate), as a tutor has them when tutorId is given. */
    @GET("v1/payments/fee-settings")
    Single<FeeSettingsModel> feeSettings(@Header("Authorization") String auth, @Query("tutorId") Integer tutorId);

    /** A payment lead for the signed-in user: body "instalmentId" when it is for one instalment. */
    @POST("v1/payments/lead")
    Single<CreateLeadResponse> createLead(@Header("Authorization") String auth, @Body JsonObject body);
}
