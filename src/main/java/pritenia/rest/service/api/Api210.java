/*
 * Declares the remote endpoints as Retrofit service methods; each returns a Call that sends
 * nothing until it is executed or enqueued. The paths have no leading slash, so they resolve
 * against the Retrofit base URL. @Body objects go through the configured converter, and Call<Void>
 * methods drop the response body.
 */
package pritenia.rest.service.api;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import pritenia.rest.core.base.BaseResponse;
import pritenia.rest.service.model.AuthenticateResponse;
import pritenia.rest.service.model.ChangeNumberRequest;
import pritenia.rest.service.model.DeviceAndAPIKeyResponse;
import pritenia.rest.service.model.DeviceInfoResponse;
import pritenia.rest.service.model.MOMessageListResponse;
import pritenia.rest.service.model.MOMessageRequest;
import pritenia.rest.service.model.MTMessageListResponse;
import pritenia.rest.service.model.RestAuthenticationMessageRequest;
import pritenia.rest.service.model.UnlinkRequest;
import pritenia.rest.service.model.UpdatePushTokenRequest;
import pritenia.rest.service.model.WeatherResponse;
import pritenia.rest.service.model.ZoleoSignupRequest;

public interface Api210 {

    // =============================== Auth ================================
    @POST("zoleosignup")
    retrofit2.Call<DeviceAndAPIKeyResponse> verifyPhoneNumber(@Body ZoleoSignupRequest verifyRequest);

    /**
     * This has the same endpoint and body type as verifyPhoneNumber, so the server receives
     * identical requests from both.
     */
    @POST("zoleosignup")
    retrofit2.Call<DeviceAndAPIKeyResponse> verifyChangePhoneNumber(@Body ZoleoSignupRequest verifyRequest);

    /**
     * This also posts to the signup endpoint, but with a ChangeNumberRequest body and a Void
     * return type.
     */
    @POST("zoleosignup")
    retrofit2.Call<Void> changeNumber(@Body ChangeNumberRequest changeNumberRequest);

    @POST("login/{deviceId}")
    retrofit2.Call<AuthenticateResponse> authenticate(@Path("deviceId") String deviceId,
                                                      @Body RestAuthenticationMessageRequest request);

    // =============================== Messaging ================================
    @GET("devices/{messagingAccountDeviceId}/momessages")
    retrofit2.Call<MOMessageListResponse[]> getMOMessages(@Path("messagingAccountDeviceId") String messagingAccountDeviceId,
                                                          @Query("$filter") String filter,
                                                          @Query("orderby") String orderby);

    /**
     * lastServerMessageId is written into the path, whereas getMOMessages narrows its results
     * through the $filter and orderby query values.
     */
    @GET("zoleo/{messagingAccountDeviceId}/mtmessages/{lastServerMessageId}")
    retrofit2.Call<MTMessageListResponse[]> getMTMessages(@Path("messagingAccountDeviceId") String messagingAccountDeviceId,
                                                          @Path("lastServerMessageId") long lastServerMessageId);

    @POST("zoleocontactslookup")
    retrofit2.Call<String> getContactsLookup(@Body String[] contacts);

    @POST("devices/{messagingAccountDeviceId}/momessages")
    retrofit2.Call<Void> sendMessages(@Path("messagingAccountDeviceId") String messagingAccountDeviceId,
                                      @Body MOMessageRequest[] momessages);

    /**
     * Retrofit URL-encodes the contact value by default, so characters such as spaces are escaped
     * before sending.
     */
    @DELETE("zoleo/{messagingAccountDeviceId}/messages/{contact}")
    retrofit2.Call<Void> deleteConversation(@Path("messagingAccountDeviceId") String messagingAccountDeviceId,
                                            @Path("contact") String contact);

    /**
     * messageDirection fills the segment that RestCode.MOMESSAGES or RestCode.MTMESSAGES names,
     * and serverMessageId follows it.
     */
    @DELETE("devices/{messagingAccountDeviceId}/{messageDirection}/{serverMessageId}")
    retrofit2.Call<Void> deleteMessage(@Path("messagingAccountDeviceId") String messagingAccountDeviceId,
                                       @Path("messageDirection") String messageDirection,
                                       @Path("serverMessageId") long serverMessageId);

    // =============================== Device ================================
    @GET("zoleo/{deviceId}")
    retrofit2.Call<DeviceInfoResponse> getDeviceInfo(@Path("deviceId") String deviceId);

    /**
     * The fixed header labels the raw String body as JSON, and this is the only method here whose
     * reply is parsed into BaseResponse.
     */
    @Headers("Content-Type: application/json")
    @PATCH("devices/{messagingAccountDeviceId}")
    retrofit2.Call<BaseResponse> changeFriendlyName(@Path("messagingAccountDeviceId") String messagingAccountDeviceId,
                                                    @Body String friendlyName);

    /**
     * This targets the device resource itself, one level above the paths that deleteMessage uses.
     */
    @DELETE("devices/{messagingAccountDeviceId}")
    retrofit2.Call<Void> deleteAccount(@Path("messagingAccountDeviceId") String messagingAccountDeviceId);

    // =============================== Other ================================
    @GET("zoleoforecast/{deviceId}/{latitude}/{longitude}")
    retrofit2.Call<WeatherResponse> getWeatherForecast(@Path("deviceId") String deviceId,
                                                       @Path("latitude") double latitude,
                                                       @Path("longitude") double longitude,
                                                       @Query("language") String languageCode);

    /**
     * The device id goes in the path, and the token travels in the body.
     */
    @POST("zoleonotificationtoken/{messagingAccountDeviceId}")
    retrofit2.Call<Void> updatePushToken(@Path("messagingAccountDeviceId") String messagingAccountDeviceId,
                                         @Body UpdatePushTokenRequest updatePushTokenRequest);

    @POST("zoleounlink")
    retrofit2.Call<Void> unlink(@Body UnlinkRequest unlinkRequest);

    /**
     * This is a third signup method; it takes the same body type as verifyPhoneNumber but ignores
     * any response data.
     */
    @POST("zoleosignup")
    retrofit2.Call<Void> register(@Body ZoleoSignupRequest signupRequest);
}
