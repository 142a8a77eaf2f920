/*
 * Runs registration, verification, sign-in, virtual-network and service requests off the main
 * thread and reports them through an IRegistrationRequestsCallBack. Most public methods start a
 * new Thread that posts onPreExecute to the main-looper handler, makes one blocking
 * ZangiHTTPServices call, then posts onPostExecute with the ServiceResult, so the callbacks run on
 * the UI thread in that order. The handler is the only state the requests share, and no request
 * waits for or cancels another. setVerify and checkPinCode send verification either to a direct
 * verify call or, through requestSignIn, to performSignIn on a second thread. loginUserByPassword
 * picks between username and email sign-in, and a null callback only skips the posts.
 */
package com.zalrebex.project.core.services.impl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.SignInResponse;
import com.zalrebex.project.core.services.IHttpRegistrationService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapper;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HttpRegistrationServiceImpl implements IHttpRegistrationService {

    public static final long SMS_PIN_WAITING_TIME = 90000;
    public static final long AUDIO_PIN_WAITING_TIME = 20000;
    public static final long AUDIO_PIN_WAITING_TIME_INTERVAL = 1000;
    public static final long PIN_CODE_LENGTH = 4;
    /**
     * Length handed to generateRandPass when generateCharNumericPassword builds a password.
     */
    public static final int MINIMUM_PASSWORD_LENGTH = 6;

    public final static String PLEASE_VERIFY_USER = "Please verify user.";
    public final static String DAILY_LIMIT_REACHED = "daily limit reached";
    public final static String ATTEMPT_LIMIT_REACHED = "Attempt limit reached";

    /**
     * Fully qualified class name, used as the log tag for every Log call in this class.
     */
    private final String TAG = HttpRegistrationServiceImpl.class.getCanonicalName();

    /**
     * Bound to the main Looper, so Runnables posted from the worker threads execute on the UI
     * thread. Posts from one thread run in the order they were made, which keeps onPreExecute
     * ahead of onPostExecute. Passing the Looper explicitly lets the singleton be constructed on
     * any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Nothing needs setting up or tearing down here; start and stop only report success.
     */
    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

	/**
	 * Initialization-on-demand holder: the JVM initializes this nested class, and so creates the
	 * shared instance, on the first getInstance call, and class-initialization locking makes that
	 * creation happen once even with concurrent callers.
	 */
	private static class InstanceHolder {
		private final static HttpRegistrationServiceImpl instance = new HttpRegistrationServiceImpl();
	}

	public static HttpRegistrationServiceImpl getInstance() {
		return InstanceHolder.instance;
	}

    /**
     * Each call gets its own new Thread; calls are neither queued nor merged, so two quick calls
     * run two concurrent lookups and each posts its own pair of callbacks.
     */
    @Override
    public void getLocation(final IRegistrationRequestsCallBack callBack) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (callBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                // Stays null when getLocation throws IOException; only the message is logged and
                // the callback then gets onPostExecute(null), so callers must handle a null
                // result.
                ServiceResult<Map<String, String>> locationServiceResult = null;
                try {
                    locationServiceResult = ZangiHTTPServices.getInstance().getLocation(false);
                } catch (IOException exception) {
                    Log.e(TAG, exception.getMessage());
                }
                if (callBack != null) {
                    // Copied into a final local because the anonymous Runnable can only capture
                    // effectively final variables, and locationServiceResult is assigned twice.
                    final ServiceResult result = locationServiceResult;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPostExecute(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same thread-and-post sequence as getLocation, but no exception is caught here, so an
     * unchecked exception from checkNumber ends the worker thread before onPostExecute is posted.
     */
    @Override
    public void checkNumber(final String number, final String countryCode, final IRegistrationRequestsCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (callBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                final ServiceResult serviceResult = ZangiHTTPServices.getInstance().checkNumber(number, countryCode, false);
                if (callBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPostExecute(serviceResult);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The email goes to checkNumberV3 together with the number and country code as passed; no null
     * or empty check is made on any of them first.
     */
    @Override
    public void checkNumberV3(final String number, final String email, final String countryCode, final IRegistrationRequestsCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (callBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                final ServiceResult serviceResult = ZangiHTTPServices.getInstance().checkNumberV3(number, email, countryCode);

                if (callBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPostExecute(serviceResult);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * isAudioPin chooses the delivery: true sends the audio verify request, false the SMS one, and
     * regionCode only reaches the SMS request.
     */
    @Override
    public void getVerify(final String userId, final String countryCode, final String language, final String regionCode, final boolean isAudioPin, final IRegistrationRequestsCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                ServiceResult<String> verifyServiceResult = null;
                if (isAudioPin) {
                    // The two requests take their arguments in different orders: the audio call
                    // gets language before countryCode and the fixed string "audio" where the SMS
                    // call gets regionCode, so keep the positions when editing either line.
                    verifyServiceResult = ZangiHTTPServices.getInstance().verifyNumberNewAudio(userId, language, countryCode, "audio", false);
                } else {
                    verifyServiceResult = ZangiHTTPServices.getInstance().verifyNumberNewSMS(userId, countryCode, language, regionCode, false);
                }
                // Logged after the request has returned, so it marks which path finished rather
                // than when it started.
                Log.i(TAG, "verifyByAudio=" + isAudioPin);
                if (callBack != null) {
                    // Final copy for the same capture rule as in getLocation, since
                    // verifyServiceResult is assigned in either branch.
                    final ServiceResult result = verifyServiceResult;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPostExecute(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * networkId is a boxed Long and is handed to requestLeaveVirtualNetwork unchanged.
     */
    @Override
    public void leaveVirtualNetwork(final Long networkId, final IRegistrationRequestsCallBack callBack) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                final ServiceResult serviceResult = ZangiHTTPServices.getInstance()
                        .requestLeaveVirtualNetwork(networkId, false);

                if (callBack != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callBack.onPostExecute(serviceResult);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void registerLoginUser(final String username, final String password, final IRegistrationRequestsCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                // The engine version is looked up from ProjectWrapper by the ordinal of
                // UrlConfigType.ENGINE_VERSION on the worker thread, so each call sends the value
                // current at that moment.
                ServiceResult result = ZangiHTTPServices.getInstance().registerLoginUser(username, password, ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal()));

                if (callBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPostExecute(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the invitation token to requestGetVirtualNetwork; requestJoinVirtualNetwork below
     * sends a token to the join request, and nothing here makes one wait for the other.
     */
    @Override
    public void requestGetVirtualNetwork(final String invitationToken,
                                         final IRegistrationRequestsCallBack callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPreExecute();
                        }
                    });
                }
                final ServiceResult serviceResult = ZangiHTTPServices.getInstance().requestGetVirtualNetwork(invitationToken, false);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPostExecute(serviceResult);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void requestJoinVirtualNetwork(final String invitationToken,
                                          final IRegistrationRequestsCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPreExecute();
                        }
                    });
                }
                final ServiceResult serviceResult = ZangiHTTPServices.getInstance().requestJoinVirtualNetwork(invitationToken, false);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPostExecute(serviceResult);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs synchronously on the calling thread with no callback; generateRandPass is asked for
     * MINIMUM_PASSWORD_LENGTH, that is 6, characters.
     */
    @Override
    public String generateCharNumericPassword() {
        return ZangiStringUtils.generateRandPass(MINIMUM_PASSWORD_LENGTH);
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a userEmail of null or "" signs in by
     * userName, while any non-empty email, even " ", signs in by email and leaves userName out of
     * the request.
     */
    @Override
    public void loginUserByPassword(final String userName, final String userEmail, final String password, final String deviceToken, final String deviceName, final String platformVersion, final String appVersion, final String engineVersion, final String language, final String platform, final String pushToken, final IRegistrationRequestsCallBack callBack) {

        // Each sign-in helper posts onPreExecute itself, on its own thread.

        if (TextUtils.isEmpty(userEmail)) {
            signInByPassword(userName, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, callBack);
        } else {
            signInByEmailPassword(userEmail, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, callBack);
        }

    }

    /**
     * Lambda form of the same sequence; result is assigned once, so the posted lambda can capture
     * it without a final copy.
     */
    @Override
    public void liveService(final String serviceId, final String serviceName, final IRegistrationRequestsCallBack callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(() -> callback.onPreExecute());
            }
            final ServiceResult result = ZangiHTTPServices.getInstance().requestLiveService(serviceId, false);
            if (callback != null) {
                handler.post(() -> callback.onPostExecute(result));
            }
        }).start();
    }

    /**
     * Takes only the callback; the list comes back inside the ServiceResult given to
     * onPostExecute.
     */
    @Override
    public void requestGetJoinedServiceList(final IRegistrationRequestsCallBack callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(() -> callback.onPreExecute());
            }
            final ServiceResult result = ZangiHTTPServices.getInstance().requestGetJoinedServiceList(false);
            if (callback != null) {
                handler.post(() -> callback.onPostExecute(result));
            }
        }).start();
    }

    /**
     * The invite id is sent as given to requestJoinService; the outcome arrives only through
     * onPostExecute.
     */
    @Override
    public void joinService(final String serviceInviteId, final IRegistrationRequestsCallBack callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(() -> callback.onPreExecute());
            }
            final ServiceResult result = ZangiHTTPServices.getInstance().requestJoinService(serviceInviteId, false);
            if (callback != null) {
                handler.post(() -> callback.onPostExecute(result));
            }
        }).start();
    }

    /**
     * The token is passed straight to requestGetServicesByToken on the worker thread.
     */
    @Override
    public void requestGetServicesByToken(final String servicesToken, final IRegistrationRequestsCallBack callBack) {
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            final ServiceResult result = ZangiHTTPServices.getInstance().requestGetServicesByToken(servicesToken, false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(result));
            }
        }).start();
    }

    /**
     * Verification by PIN is handed entirely to setVerify with an empty password, so the thread,
     * the choice between the verify call and sign-in, and the callbacks are all decided there.
     */
    @Override
    public void checkPinCode(final String username, String verifyCode, final String device_token, final String deviceName, final String platformVersion, final String appVersion, final String engineVersion, final String language, final String platform, final String osVersion, final String pushToken, Boolean isAutoAudio, String deviceId, String countryCode, String regionCode, boolean isDev, final IRegistrationRequestsCallBack callBack) {
        setVerify(username, "", verifyCode, device_token, deviceName, platformVersion, appVersion, engineVersion, language, platform, osVersion, pushToken, isAutoAudio, deviceId, countryCode, regionCode, isDev, callBack);
    }

    /**
     * The password is sent as given; no check against MINIMUM_PASSWORD_LENGTH happens before
     * setPassword.
     */
    @Override
    public void setPassword(final String password, final IRegistrationRequestsCallBack callBack) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                final ServiceResult serviceResult = ZangiHTTPServices.getInstance()
                        .setPassword(password);

                if (callBack != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callBack.onPostExecute(serviceResult);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Takes only the callback; credit data arrives through onPostExecute on the UI thread.
     */
    @Override
    public void requestCreditData(IRegistrationRequestsCallBack callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(() -> callback.onPreExecute());
            }
            final ServiceResult result = ZangiHTTPServices.getInstance().requestCreditData(false);
            if (callback != null) {
                handler.post(() -> callback.onPostExecute(result));
            }
        }).start();
    }

    /**
     * Same sequence as requestCreditData, calling requestPaidData instead.
     */
    @Override
    public void requestPaidData(IRegistrationRequestsCallBack callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(() -> callback.onPreExecute());
            }
            final ServiceResult result = ZangiHTTPServices.getInstance().requestPaidData(false);
            if (callback != null) {
                handler.post(() -> callback.onPostExecute(result));
            }
        }).start();
    }

    /**
     * The parameters are not declared final but are never reassigned, so the anonymous Runnable
     * and the lambda can still capture them as effectively final.
     */
    @Override
    public void requestSignInByEmail(String regionCode, String device_name, String platform_version, String app_version,
                                     String platform, String device_token, String verifyCode, String email, String engine_version, String language, final IRegistrationRequestsCallBack callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPreExecute();
                        }
                    });
                }

                final ServiceResult serviceResult = ZangiHTTPServices.getInstance().requestSignInByEmail(regionCode, device_name,
                        platform_version, app_version, platform, device_token, verifyCode, email, engine_version, language, false);
                if (callback != null) {
                    handler.post(() -> callback.onPostExecute(serviceResult));
                }
            }
        }).start();
    }

    /**
     * Asynchronous form using HTTPServices.INSTANCE with a Retrofit Callback instead of a blocking
     * call on a new thread; it posts no onPreExecute and passes Constants.IS_DEBUG where the other
     * requests pass false.
     */
    private void reruestSignInRetrofit(String username, String verifyCode, String deviceToken,
                                       String deviceName, String platformVersion, String appVersion, String engineVersion,
                                       String language, String platform, String pushToken, String countryCode,
                                       String regionCode, final IRegistrationRequestsCallBack callBack) {

        HTTPServices.INSTANCE.requestSignIn(username, verifyCode, deviceToken, deviceName,
                platformVersion, appVersion, engineVersion, language, platform, pushToken, countryCode,
                regionCode, Constants.IS_DEBUG, new Callback<ServiceResult<SignInResponse>>() {
                    // A network or conversion failure posts onPostExecute(null), matching the null
                    // that getLocation reports on IOException.
                    @Override
                    public void onFailure(Call<ServiceResult<SignInResponse>> call, Throwable t) {
                        Log.d(TAG, "requestSignIn retrofit error = " + call.toString());
                        if (callBack != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onPostExecute(null);
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call<ServiceResult<SignInResponse>> call, final Response<ServiceResult<SignInResponse>> response) {
                        // Only a response with a 2xx status reaches the callback, carrying the
                        // converted body; any other status posts nothing.
                        if (response.isSuccessful() && callBack != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onPostExecute(response.body());
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Gives performSignIn its own new thread because performSignIn blocks on the request;
     * setVerify calls this from its worker thread, so a sign-in starts two threads before the
     * request is made.
     */
    private void requestSignIn(String username, String verifyCode, String deviceToken,
                               String deviceName, String platformVersion, String appVersion, String engineVersion,
                               String language, String platform, String pushToken, String countryCode,
                               String regionCode, final IRegistrationRequestsCallBack callBack) {
        Runnable signInTask = () -> performSignIn(callBack, username, verifyCode, deviceToken, deviceName, platformVersion,
                appVersion, engineVersion, language, platform, pushToken, countryCode, regionCode);
        new Thread(signInTask).start();
    }

    /**
     * Picks one of two verification paths on a new thread. With isAutoAudio true, username,
     * password and verifyCode go to setVerifyCall (checkPinCode passes an empty password) and both
     * callbacks are posted here. With isAutoAudio false and a non-null countryCode the sign-in
     * fields go to requestSignIn. isAutoAudio is a boxed Boolean that is unboxed in both checks,
     * so it must not be null.
     */
    @Override
    public void setVerify(final String username, final String password, final String verifyCode, final String deviceToken, final String deviceName,
                          final String platformVersion, final String appVersion, final String engineVersion, final String language, final String platform,
                          final String osVersion, final String pushToken, final Boolean isAutoAudio, final String deviceId, final String countryCode,
                          final String regionCode, boolean isDev, final IRegistrationRequestsCallBack callBack) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // onPreExecute is posted here only when the sign-in branch is not taken, because
                // performSignIn posts its own; posting in both places would give the callback
                // onPreExecute twice.
                if (callBack != null && (isAutoAudio || countryCode == null)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                if (isAutoAudio) {
                    // Only username, password and verifyCode are sent; the device, locale and push
                    // fields play no part in this request.
                    final ServiceResult serviceResult = ZangiHTTPServices.getInstance().setVerifyCall(username, password, verifyCode, false);
                    if (callBack != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onPostExecute(serviceResult);
                            }
                        });
                    }
                } else if (countryCode != null) {
                    // Posts nothing from this thread; performSignIn, running on the thread
                    // requestSignIn starts, posts both callbacks.
                    requestSignIn(username, verifyCode, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, countryCode, regionCode, callBack);
                }
            }
        };
        new Thread(task).start();
    }

    private void signInByPassword(final String userName, final String password, final String deviceToken, final String deviceName, final String platformVersion, final String appVersion, final String engineVersion, final String language, final String platform, final String pushToken, final IRegistrationRequestsCallBack callBack) {
        // Username and password sign-in: one thread posts both callbacks around a single blocking
        // signInByPassword call.
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            final ServiceResult serviceResult = ZangiHTTPServices.getInstance().signInByPassword(userName, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(serviceResult));
            }
        }).start();
    }

    private void signInByEmailPassword(final String userEmail, final String password, final String deviceToken, final String deviceName, final String platformVersion, final String appVersion, final String engineVersion, final String language, final String platform, final String pushToken, final IRegistrationRequestsCallBack callBack) {
        // Same as signInByPassword but keyed by email; loginUserByPassword reaches this only when
        // userEmail is non-empty.
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            final ServiceResult serviceResult = ZangiHTTPServices.getInstance().signInByEmailPassword(userEmail, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(serviceResult));
            }
        }).start();
    }

    /**
     * Blocking: it posts onPreExecute, waits for ZangiHTTPServices.requestSignIn on the calling
     * thread, then posts onPostExecute with whatever that call returned. Because it is public and
     * blocks, callers must run it off the main thread, as requestSignIn does. Unlike the other
     * methods it takes the callback first.
     */
    public void performSignIn(IRegistrationRequestsCallBack back, String username, String verifyCode, String deviceToken,
                              String deviceName, String platformVersion, String appVersion, String engineVersion,
                              String language, String platform, String pushToken, String countryCode,
                              String regionCode) {
        if (back != null) {
            // Posting rather than calling directly keeps onPreExecute on the UI thread even though
            // this method runs on a worker thread.
            handler.post(() -> back.onPreExecute());
        }
        ServiceResult result = ZangiHTTPServices.getInstance().requestSignIn(username, verifyCode, deviceToken,
                deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken,
                countryCode, regionCode, false);
        if (back != null) {
            handler.post(() -> back.onPostExecute(result));
        }
    }

}
