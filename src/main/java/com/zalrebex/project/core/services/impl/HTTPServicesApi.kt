/*
 * Declares the HTTP endpoints used by HTTPServices. Retrofit generates the implementation at
 * runtime, and each method returns a Call that runs only when executed or enqueued. Paths starting
 * with "/" resolve from the host root of the base URL. Paths without a leading slash resolve
 * relative to the base URL's path, and their first segment is filled by a {prefix} or {link}
 * argument. GET methods send arguments as URL query parameters, FormUrlEncoded POSTs send them as
 * form fields in the body, and responses are decoded into ServiceResult or RequestResponse
 * wrappers.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.http.CountriesRateResponse
import com.zalrebex.project.core.model.http.CountryRateResponse
import com.zalrebex.project.core.model.http.EmailRegistrationResponse
import com.zalrebex.project.core.model.http.LeaveVirtualNetwork
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.SignInResponse
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.utils.CreditListInoItem
import com.zalrebex.project.core.utils.PaidListInfoItem
import com.google.gson.internal.LinkedTreeMap
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface HTTPServicesApi {

    /**
     * Takes no arguments and returns the result as a string-to-string map.
     */
    @GET("/v2/location2")
    fun getLocation(): Call<ServiceResult<Map<String, String>>>

    /**
     * HTTPServices passes a fixed literal for prefix here and in getCreditData.
     */
    @GET("/v3/getCallHistory/{prefix}")
    fun getPaidData(@Path("prefix") prefix: String): Call<ServiceResult<MutableList<PaidListInfoItem>>>

    @GET("/v3/GetPaymentHistory/{prefix}")
    fun getCreditData(@Path("prefix") prefix: String): Call<ServiceResult<MutableList<CreditListInoItem>>>

    /**
     * LinkedTreeMap is the map type Gson produces for JSON objects without a declared class.
     */
    @GET("/v3/getUserServices/{prefix}")
    fun getJoinedServicesList(@Path("prefix") prefix: String): Call<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>

    /**
     * The token goes in the query string as "token".
     */
    @GET("/v3/getServiceByToken/{prefix}")
    fun getServicesToken(@Path("prefix") prefix: String, @Query("token") serviesToken: String): Call<ServiceResult<Map<String, String>>>

    /**
     * Uses GET with serviceId as a query parameter, as joinService does.
     */
    @GET("/v3/leaveService/{prefix}")
    fun leaveService(@Path("prefix") prefix: String, @Query("serviceId") serviceId: String): Call<ServiceResult<Any>>

    @GET("/v3/joinService/{prefix}")
    fun joinService(@Path("prefix") prefix: String, @Query("serviceId") serviceId: String): Call<ServiceResult<Map<String, String>>>

    /**
     * The email is sent in the query string of a GET.
     */
    @GET("v3/auth/check/{prefix}")
    fun getPinFromEmail(@Path("prefix") prefix: String, @Query("email") email: String): Call<ServiceResult<Any>>

    @FormUrlEncoded
    @POST("v3/auth/signInVN/{prefix}")
    fun signIn(@Path("prefix") prefix: String, @Field("username") username: String, @Field("verifyCode") verifyCode: String, @Field("device_token") deviceToken: String, @Field("device_name") deviceName: String,
               @Field("platform_version") platformVersion: String, @Field("app_version") appVersion: String, @Field("engine_version") engineVersion: String,
               @Field("language") language: String, @Field("platform") platform: String, @Field("pushToken") pushToken: String,
               @Field("countryCode") countryCode: String, @Field("regionCode") regionCode: String, @Field("dev") dev: String): Call<ServiceResult<SignInResponse>>

    /**
     * The password is sent under the form key "password"; the Kotlin parameter name does not
     * change the request.
     */
    @FormUrlEncoded
    @POST("v3/auth/signInByPassword/{prefix}")
    fun signInByPassword(@Path("prefix") prefix: String, @Field("username") username: String, @Field("password") verifyCode: String,
                         @Field("device_token") deviceToken: String, @Field("device_name") deviceName: String, @Field("platform_version") platformVersion: String,
                         @Field("app_version") appVersion: String, @Field("engine_version") engineVersion: String, @Field("language") language: String,
                         @Field("platform") platform: String, @Field("pushToken") pushToken: String,
                         @Field("dev") dev: String): Call<ServiceResult<SignInResponse>>

    /**
     * Same fields as signInByPassword, except that "email" replaces "username".
     */
    @FormUrlEncoded
    @POST("v3/auth/signInByEmailPass/{prefix}")
    fun signInByEmailPassword(@Path("prefix") prefix: String, @Field("email") email: String, @Field("password") verifyCode: String,
                              @Field("device_token") deviceToken: String, @Field("device_name") deviceName: String, @Field("platform_version") platformVersion: String,
                              @Field("app_version") appVersion: String, @Field("engine_version") engineVersion: String, @Field("language") language: String,
                              @Field("platform") platform: String, @Field("pushToken") pushToken: String,
                              @Field("dev") dev: String): Call<ServiceResult<SignInResponse>>

    @GET("v3/auth/validateByEmail/{prefix}")
    fun validateByEmail(@Path("prefix") prefix: String, @Query("email") email: String, @Query("regionCode") regionCode: String): Call<ServiceResult<String>>

    /**
     * Sends the verification code and all device fields as GET query parameters instead of a form
     * body.
     */
    @GET("v3/auth/signInByEmailVN/{prefix}")
    fun signInByEmail(@Path("prefix") prefix: String, @Query("regionCode") regionCode: String, @Query("device_name") device_name: String, @Query("platform_version") platform_version: String,
                      @Query("app_version") app_version: String, @Query("platform") platform: String, @Query("device_token") device_token: String,
                      @Query("verifyCode") verifyCode: String, @Query("email") email: String, @Query("engine_version") engine_version: String,
                      @Query("language") language: String): Call<ServiceResult<EmailRegistrationResponse>>

    /**
     * {link} leads a relative path, so the v4 endpoints resolve under the base URL's path.
     */
    @GET("{link}/v4/networks/{token}")
    fun getVirtualNetwork(@Path("link") link: String, @Path("token") invitationToken: String): Call<RequestResponse<VirtualNetwork>>

    /**
     * Joins by sending the invitation as the form field "token".
     */
    @FormUrlEncoded
    @POST("{link}/v4/networks")
    fun joinVirtualNetwork(@Path("link") link: String, @Field("token") invitation: String): Call<RequestResponse<VirtualNetwork>>

    /**
     * Uses DELETE, with the numeric networkId formatted into the path.
     */
    @DELETE("{link}/v4/networks/{networkId}")
    fun leaveVirtualNetwork(@Path("link") link: String, @Path("networkId") networkId: Long): Call<RequestResponse<LeaveVirtualNetwork>>

    /**
     * currency fills the path segment. These rate endpoints take no {prefix} and return
     * RequestResponse, not ServiceResult.
     */
    @GET("call-rates/{currency}")
    fun getCountriesPriceList(@Path("currency") currency: String): Call<RequestResponse<CountriesRateResponse>>

    /**
     * Takes both currency and countryCode as path segments, for a single country's rate.
     */
    @GET("call-rates/{currency}/{countryCode}")
    fun getCountryPrice(@Path("currency") currency: String, @Path("countryCode") countryCode: String): Call<RequestResponse<CountryRateResponse>>
}
