/*
 * Declares the registration and account contract. Apart from start, stop and
 * generateCharNumericPassword, every method returns void and takes an
 * IRegistrationRequestsCallBack, so results reach the caller only through that callback. The calls
 * cover number checks, verification and PIN codes, passwords and logins, location, and joining or
 * leaving services and virtual networks.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack;

public interface IHttpRegistrationService {

    /**
     * start and stop hand back a boolean directly instead of using a callback.
     */
    boolean start();

    boolean stop();

    void requestPaidData(IRegistrationRequestsCallBack registrationRequestCallBack);

    void requestCreditData(IRegistrationRequestsCallBack registrationRequestCallBack);

    void checkNumber(String number, String countryCode, IRegistrationRequestsCallBack registrationRequestCallBack);

    /**
     * Same arguments as checkNumber plus a userNumber string.
     */
    void checkNumberV3(String phoneNumber, String countryCode, String userNumber, IRegistrationRequestsCallBack registrationRequestCallBack);

    void getVerify(final String phoneNumber, final String countryCode, final String clientType, final String instanceId, final boolean isVoice, IRegistrationRequestsCallBack registrationRequestCallBack);

    /**
     * Shares its first eleven String parameters, in the same order, with setVerify; after those,
     * this method takes registration before token, while setVerify takes token before registration
     * and adds lang. registration is a boxed Boolean, so null passes the type check.
     */
    void checkPinCode(final String phoneNumber, final String clientInfo, final String device_id, final String accountType, final String language,
                      final String countryCode, final String appVersion, final String deviceOs, final String deviceModel, final String number,
                      final String isoCountry, final Boolean registration, String token, String pid, String gid, boolean fromMobilHttp, IRegistrationRequestsCallBack requestsCallBack);

    void setVerify(final String phoneNumber, final String clientInfo, final String device_id, final String accountType, final String language,
                   final String countryCode, final String appVersion, final String deviceOs, final String deviceModel, final String number,
                   final String isoCountry, String token, final Boolean registration, String pid, String gid, String lang, boolean fromMobilHttp, IRegistrationRequestsCallBack callBack);

    void setPassword(String password, IRegistrationRequestsCallBack callBack);


    void registerLoginUser(String username, String password, IRegistrationRequestsCallBack callBack);

    /**
     * Returns its String directly and takes no callback, unlike every request method here.
     */
    String generateCharNumericPassword();

    /**
     * Takes the same leading eleven strings as checkPinCode, but no token, pid, gid or
     * registration flag.
     */
    void loginUserByPassword(final String phoneNumber, final String clientInfo, final String device_id,
                             final String accountType, final String language, final String countryCode, final String appVersion,
                             final String deviceOs, final String deviceModel, final String number, final String isoCountry,
                             IRegistrationRequestsCallBack callBack);

    void requestSignInByEmail(String email, String password, String number, String clientInfo, String device_id,
                              String accountType, String language, String countryCode, String appVersion, String deviceOs,
                              IRegistrationRequestsCallBack callBack);

    void getLocation(IRegistrationRequestsCallBack callBack);


    void requestGetServicesByToken(String token, IRegistrationRequestsCallBack registeractionRequestsCallBack);

    /**
     * Joining takes a String id while leaveVirtualNetwork takes a Long, so callers must convert
     * between the two forms.
     */
    void requestJoinVirtualNetwork(String id, IRegistrationRequestsCallBack registrationRequestsCallBack);

    void requestGetVirtualNetwork(String token, IRegistrationRequestsCallBack requestsCallBack);

    void leaveVirtualNetwork(Long id, IRegistrationRequestsCallBack requestsCallBack);

    void requestGetJoinedServiceList(IRegistrationRequestsCallBack registrationRequestCallBack);

    void joinService(String id, IRegistrationRequestsCallBack registrationRequestCallBack);

    void liveService(String id, String nmbredId, IRegistrationRequestsCallBack registrationRequestCallBack);
}
