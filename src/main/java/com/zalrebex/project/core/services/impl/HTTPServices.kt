/*
 * Singleton that sends the app's REST calls through one Retrofit client built on OkHttp, with each
 * result passed asynchronously to the caller's Callback. On first access, init reads the
 * registered user id, a stored token and two configured URL parts, then builds the client. Every
 * request passes through onIntercept, which adds header values from the shared fields, so changing
 * those fields affects all later requests. refresh rereads the id and token and rebuilds the
 * client, while XAccessPrefix and v4Link keep the values read in init. Most request methods insert
 * XAccessPrefix or v4Link into the endpoint path.
 */
package com.zalrebex.project.core.services.impl

import android.text.TextUtils
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.model.http.CountriesRateResponse
import com.zalrebex.project.core.model.http.CountryRateResponse
import com.zalrebex.project.core.model.http.EmailRegistrationResponse
import com.zalrebex.project.core.model.http.LeaveVirtualNetwork
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.SignInResponse
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.utils.CreditListInoItem
import com.zalrebex.project.core.utils.PaidListInfoItem
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.google.gson.internal.LinkedTreeMap
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.util.Arrays
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object HTTPServices {
    private lateinit var httpClientBuilder: OkHttpClient.Builder
    private lateinit var httpServicesApi: HTTPServicesApi
    private lateinit var retrofit: Retrofit
    private lateinit var httpClient: OkHttpClient
    /**
     * When the number or token is empty, onIntercept leaves that header out; the prefix header is
     * sent even when empty.
     */
    private var XAccessNumber: String = ""
    private var XAccessToken: String = ""
    private var XAccessPrefix: String = ""
    /**
     * Fills the {link} path segment of the v4 network endpoints; only init sets it.
     */
    private var v4Link: String = ""

    /**
     * Runs on the first access of the object, so the engine's configuration service and the URL
     * configuration must be available before any request method is called.
     */
    init {
        XAccessNumber = ZangiEngineUtils.getCurrentRegisteredUserId() ?: ""
        XAccessToken = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        XAccessPrefix = ProjectWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal)
        v4Link = ProjectWrapper.getUrlByType(UrlConfigType.SERVICES_V4_LINK.ordinal)
        createRetrofit()
    }

    /**
     * Builds a new builder, client, Retrofit instance and API proxy on each call, and rereads the
     * base URL from configuration each time. Timeouts are 1 minute for reads, 30 seconds for
     * connects and 15 seconds for writes.
     */
    private fun createRetrofit() {
        httpClientBuilder = OkHttpClient.Builder()
        httpClientBuilder.readTimeout(1, TimeUnit.MINUTES)
        httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS)
                .addInterceptor { chain -> onIntercept(chain) }

        // API 16-21: build the client with TLSSocketFactory and the platform's default trust manager
        httpClient = if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Initialising with a null KeyStore loads the system's default trust store. OkHttp
            // needs the matching X509TrustManager alongside a custom socket factory.
            val factory: TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            try {
                factory.init(null as KeyStore?)

                val trustManagers = factory.trustManagers
                // The setup accepts only a single X509TrustManager; any other result throws, and
                // the catch below handles it.
                if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                    throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
                }
                val trustManager = trustManagers[0] as X509TrustManager

                httpClientBuilder
                        .sslSocketFactory(TLSSocketFactory(), trustManager)
                        .build()
            } catch (e: Exception) {
                // Any failure here falls back to a client without TLSSocketFactory. Timeouts and
                // the interceptor are still applied, because they live on the shared builder.
                e.printStackTrace()
                httpClientBuilder.build()
            }
        } else {
            httpClientBuilder.build()
        }

        // Gson converts the JSON bodies into the generic wrapper types declared in
        // HTTPServicesApi.
        retrofit = Retrofit.Builder()
                .baseUrl(ProjectWrapper.getUrlByType(UrlConfigType.BASE_LINK.ordinal))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build()

        // Replaces the earlier proxy, so calls enqueued after a refresh use the new client.
        httpServicesApi = retrofit.create(HTTPServicesApi::class.java)
    }

    /**
     * Copies the request and sets the headers with header(), which replaces any existing value of
     * the same name. A SocketTimeoutException can only come from proceed, after request already
     * holds the header-bearing copy. The catch therefore retries once with the same headers, and a
     * second timeout propagates to the caller's Callback as a failure.
     */
    private fun onIntercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        return try {
            val original = chain.request()
            val requestBuilder = original.newBuilder()
            if (XAccessNumber.isNotEmpty()) {
                requestBuilder.header("x-access-number", XAccessNumber)
            }
            if (XAccessToken.isNotEmpty()) {
                requestBuilder.header("x-access-token", XAccessToken)
            }
            requestBuilder.header("x-access-prefix", XAccessPrefix)
            request = requestBuilder.build()
            chain.proceed(request)
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            chain.proceed(request)
        }
    }

    /**
     * Calls that are already enqueued keep the client they started on.
     */
    fun refresh() {
        XAccessNumber = ZangiEngineUtils.getCurrentRegisteredUserId() ?: ""
        XAccessToken = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        createRetrofit()
    }

    /**
     * enqueue returns at once; Retrofit runs the call in the background and reports the response
     * or failure through callback.
     */
    fun requestCountriesPriceList(currency: String, callback: Callback<RequestResponse<CountriesRateResponse>>) {
        httpServicesApi.getCountriesPriceList(currency).enqueue(callback)
    }

    fun requestCountryPrice(currency: String, countryCode: String, callback: Callback<RequestResponse<CountryRateResponse>>) {
        httpServicesApi.getCountryPrice(currency, countryCode).enqueue(callback)
    }

    /**
     * Passes the literal "zz" for {prefix}, not XAccessPrefix; requestCredit does the same.
     */
    fun requestPaid(callback: Callback<ServiceResult<MutableList<PaidListInfoItem>>>) {
        httpServicesApi.getPaidData("zz").enqueue(callback)
    }

    fun requestCredit(callback: Callback<ServiceResult<MutableList<CreditListInoItem>>>) {
        httpServicesApi.getCreditData("zz").enqueue(callback)
    }

    /**
     * XAccessPrefix fills the {prefix} path segment here and in every v3 call below.
     */
    fun requestGetJoinedServiceList(callback: Callback<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>) {
        httpServicesApi.getJoinedServicesList(XAccessPrefix).enqueue(callback)
    }

    fun requestGetServicesByToken(serviesToken: String, callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi.getServicesToken(XAccessPrefix, serviesToken).enqueue(callback)
    }

    fun requestGetLocation(callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi.getLocation().enqueue(callback)
    }

    fun requestJoinedService(serviceInviteId: String, callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi.joinService(XAccessPrefix, serviceInviteId).enqueue(callback)
    }

    /**
     * Calls the leaveService endpoint with serviceId as a query parameter.
     */
    fun requestLiveService(serviceId: String, callback: Callback<ServiceResult<Any>>) {
        httpServicesApi.leaveService(XAccessPrefix, serviceId).enqueue(callback)
    }

    /**
     * The invitation token is placed in the URL path, while requestJoinVirtualNetwork sends it in
     * a form body.
     */
    fun requestGetVirtualNetwork(invitationToken: String, callback: Callback<RequestResponse<VirtualNetwork>>) {
        httpServicesApi.getVirtualNetwork(v4Link, invitationToken).enqueue(callback)
    }

    fun requestJoinVirtualNetwork(invitationToken: String, callback: Callback<RequestResponse<VirtualNetwork>>) {
        httpServicesApi.joinVirtualNetwork(v4Link, invitationToken).enqueue(callback)
    }

    /**
     * networkId is written into the path as a decimal number for the DELETE.
     */
    fun requestLeaveVirtualNetwork(networkId: Long, callback: Callback<RequestResponse<LeaveVirtualNetwork>>) {
        httpServicesApi.leaveVirtualNetwork(v4Link, networkId).enqueue(callback)
    }


    fun requestPinEmail(email: String, callback: Callback<ServiceResult<Any>>) {
        httpServicesApi.getPinFromEmail(XAccessPrefix, email).enqueue(callback)
    }

    fun requestSignIn(username: String, verifyCode: String, deviceToken: String, deviceName: String, platformVersion: String, appVersion: String, engineVersion: String, language: String, platform: String, pushToken: String, countryCode: String, regionCode: String, dev: Boolean, callback: Callback<ServiceResult<SignInResponse>>) {
        // The form field is a String, so true is sent as "1" and false as "0".
        val isDev = if (dev) "1" else "0"
        httpServicesApi.signIn(XAccessPrefix, username, verifyCode, deviceToken, deviceName, platformVersion,
                appVersion, engineVersion, language, platform, pushToken, countryCode, regionCode, isDev).enqueue(callback)
    }

    fun requestSignInByPassword(userName: String, userEmail: String, password: String,
                                deviceToken: String, deviceName: String, platformVersion: String,
                                appVersion: String, engineVersion: String, language: String,
                                platform: String, pushToken: String, dev: Boolean,
                                callback: Callback<ServiceResult<SignInResponse>>) {
        val isDev = if (dev) "1" else "0"
        // Chooses the endpoint by email: an empty userEmail signs in with userName and password.
        // Any other value uses the email endpoint, and userName is not sent.
        if (TextUtils.isEmpty(userEmail)) {
            httpServicesApi.signInByPassword(XAccessPrefix, userName, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, isDev).enqueue(callback)
        } else {
            httpServicesApi.signInByEmailPassword(XAccessPrefix, userEmail, password, deviceToken,
                    deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, isDev).enqueue(callback)

        }
    }

    /**
     * Sends email and regionCode as query parameters; the result type is ServiceResult<String>.
     */
    fun requestValidateByEmail(email: String, regionCode: String, callback: Callback<ServiceResult<String>>) {
        httpServicesApi.validateByEmail(XAccessPrefix, email, regionCode).enqueue(callback)
    }

    fun requestSignInByEmail(regionCode: String, device_name: String, platform_version: String,
                             app_version: String, platform: String, device_token: String,
                             verifyCode: String, email: String, engine_version: String, language: String,
                             callback: Callback<ServiceResult<EmailRegistrationResponse>>) {
        // The arguments are passed in a different order from this method's parameters. verifyCode
        // and email come after device_token, matching the order of the interface's signInByEmail.
        httpServicesApi.signInByEmail(XAccessPrefix, regionCode, device_name, platform_version, app_version,
                platform, device_token, verifyCode, email, engine_version, language).enqueue(callback)
    }

}
