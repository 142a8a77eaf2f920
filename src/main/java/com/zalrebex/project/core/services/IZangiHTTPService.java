/*
 * One method per server request, behind a service with start and stop. Each returns a
 * ServiceResult whose body type is what the server sends back, except downloadImage, which returns
 * raw bytes. Methods that declare IOException pass network faults up to the caller; the others
 * report only through their result, so callers test that. Many take an isRTMP (or isRtmp) flag
 * that the caller passes on each call.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.project.core.endtoend.SendKeysJson;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ZangiContactsSet;
import com.zalrebex.project.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.project.core.model.http.EmailRegistrationResponse;
import com.zalrebex.project.core.model.http.LeaveVirtualNetwork;
import com.zalrebex.project.core.model.http.ListItem;
import com.zalrebex.project.core.model.http.RateResponse;
import com.zalrebex.project.core.model.http.RatesListItem;
import com.zalrebex.project.core.model.http.RegistrationResponseWithGoogleAccount;
import com.zalrebex.project.core.model.http.ResultBody;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.SignInResponse;
import com.zalrebex.project.core.model.http.StickerListItem;
import com.zalrebex.project.core.model.http.StickersServiceResultItem;
import com.zalrebex.project.core.model.http.UserProfileObject;
import com.zalrebex.project.core.model.http.UserRegistrationStatus;
import com.zalrebex.project.core.model.http.VirtualNetwork;
import com.zalrebex.project.core.model.http.ZangiRoamingNumber;
import com.zalrebex.project.core.model.http.ZangiUserBalance;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The HTTP requests that the app makes to its server, each answering a ServiceResult.
 */
public interface IZangiHTTPService extends IBaseService {

    /**
     * This sends contacts and answers with Contact objects. updateContacts has the same shape,
     * while importContacts answers with a ZangiContactsSet.
     */
    ServiceResult<List<Contact>> addContacts(Collection<Contact> contacts) throws IOException;

    ServiceResult<String> addCreditAfterInvite(String amount, String currency, String code, String description, boolean isRTMP);

    /**
     * This uploads one set of key material in a single call: the identity, signed and plain public
     * keys, the signature, and the signed, pre-key and registration ids. The answer is only a
     * Boolean.
     */
    ServiceResult<Boolean> addCryptKey(String identityPublisKey, String signedPublicKey, String signedPublicKeySignature, String publicKey, int _signedId, int _preKeyId, int registrationId) throws IOException;

    ServiceResult<Boolean> balanceTransfer(String username, String amount, boolean isRTMP);

    /**
     * One call serves both blocking and unblocking, chosen by action. getBlockContactsList takes
     * the same arguments but answers with the numbers as strings.
     */
    ServiceResult<Boolean> blockOrRemoveBlockContact(List<String> contacts, String action, boolean isRTMP) throws IOException;

    ServiceResult<Boolean> buyStickerFromBalance(String stickerPackageId, boolean isRTMP);

    /**
     * This declares IOException, so a network fault reaches the caller as an exception rather than
     * in the result.
     */
    ServiceResult<String> callBack(String callee, boolean isRTMP) throws IOException;

    ServiceResult<String> checkNumber(String username, String countryCode, boolean isRTMP);

    /**
     * Unlike checkNumber, this takes an email and has no isRTMP flag.
     */
    ServiceResult<String> checkNumberV3(String number, String email, String countryCode);

    /**
     * This takes phone numbers and answers with strings. checkUserIsZangi takes emails and numbers
     * together and answers with ResultBody items.
     */
    ServiceResult<List<String>> checkNumbersIsZangi(List<String> phones, boolean isRTMP);

    ServiceResult<Boolean> checkPurchasesLimit() throws IOException;

    ServiceResult<List<ResultBody>> checkUserIsZangi(List<String> emailsList, List<String> numbersList, boolean isRTMP);

    ServiceResult<String> deleteAccount(String phone);

    ServiceResult<Boolean> deleteContacts(Collection<Long> contactsList, boolean isRtmp) throws IOException;

    ServiceResult<String> deleteRoamingNumberByIso(String iso, boolean isRTMP);

    /**
     * timestamp bounds the changes that are asked for. The answer has the same ZangiContactsSet
     * shape as importContacts.
     */
    ServiceResult<ZangiContactsSet> diffContacts(long timestamp, boolean isRTMP) throws IOException;

    /**
     * This is the only method that returns bytes instead of a ServiceResult.
     * ZangiProfileServiceImpl treats null as failure and decodes any other answer as a bitmap.
     */
    byte[] downloadImage(String url);

    ServiceResult<String> editRoamingNumberByIso(ZangiRoamingNumber roamingNumber, boolean isRTMP) throws IOException;

    /**
     * ZangiProfileServiceImpl passes empty strings, not null, for names it leaves unset, and
     * passes false as isRTMP.
     */
    ServiceResult<Boolean> editUserProfile(String _fName, String _lName, String _img, boolean isRTMP);

    ServiceResult<Boolean> enterPromoCode(String code, boolean isRTMP) throws IOException;

    ServiceResult<String> enterReferralCode(String code, boolean isRTMP) throws IOException;

    /**
     * apiType selects which address the server returns.
     */
    ServiceResult<String> getApiUrl(String apiType, boolean isRTMP);

    ServiceResult<ZangiUserBalance> getBalance(boolean isRTMP);

    ServiceResult<String> getBalanceUrl(boolean isRTMP);

    ServiceResult<List<String>> getBlockContactsList(List<String> contacts, String action, boolean isRTMP) throws IOException;

    ServiceResult<RatesListItem> getChooseCountryInfo(String currency, String countryCode, boolean isRTMP) throws IOException;

    ServiceResult<RateResponse> getCountrysList(String currency, String countryCode, boolean isRTMP) throws IOException;

    /**
     * This is the read side of addCryptKey: the keys kept for userId, returned as SendKeysJson. It
     * takes no isRTMP flag.
     */
    ServiceResult<SendKeysJson> getCryptKey(String userId);

    ServiceResult<String> getDeepLink(boolean isRTMP);

    /**
     * The answer is a map of strings.
     */
    ServiceResult<Map<String, String>> getFBShareTextLin(String textId, String language, boolean isRTMP) throws IOException;

    ServiceResult<Map<String, String>> getLocation(boolean isRTMP) throws IOException;

    ServiceResult<CallBackCallOutPriceName> getNumberPriceForCallOutCallBack(String numberPrice, boolean isRTMP) throws IOException;

    ServiceResult<List<Integer>> getPurchasedStickersList(boolean isRTMP);

    ServiceResult<Set<ZangiRoamingNumber>> getRoamingNumberListByIso(boolean isRTMP) throws IOException;

    /**
     * version is sent along, and the settings come back as a string map.
     */
    ServiceResult<Map<String, String>> getSettings(String version, boolean isRTMP) throws IOException;

    /**
     * This asks the server for a signed address for one bucket key, with method naming the
     * operation.
     */
    ServiceResult<String> getSignedUrl(String bucket, String method, String key, boolean isRTMP);

    /**
     * This has no isRTMP flag, and safePackage is sent as text.
     */
    ServiceResult<StickerListItem> getStickerPackage(String packageId, String language, boolean mobile, String safePackage);

    ServiceResult<List<String>> getStickersCountry(boolean isRTMP);

    ServiceResult<StickersServiceResultItem> getStickersList(String language, String country, String android, boolean isRTMP);

    ServiceResult<StickersServiceResultItem> getStickersTabList(String tab, String android, String language, String country, boolean isRTMP);

    ServiceResult<String> getStripeKey();

    ServiceResult<String> getUserMining(boolean isRTMP);

    /**
     * ZangiProfileServiceImpl calls this with false and treats a null result or a null body as no
     * profile.
     */
    ServiceResult<UserProfileObject> getUserProfile(String phone, boolean isRTMP);

    /**
     * The request fields are passed as a map instead of separate parameters.
     */
    ServiceResult<UserRegistrationStatus> getUserRegistrationStatus(Map<String, String> data, boolean isRtmp);

    ServiceResult<ZangiContactsSet> importContacts(Collection<Contact> contacts) throws IOException;

    ServiceResult<Boolean> isZangiNumber(String number, boolean isRTMP);

    /**
     * loginByPassword, signInByPassword, signInByEmailPassword and requestSignIn share the device
     * parameters: token, name, platform and app versions, engine version, language, platform and
     * push token. All of them answer with a SignInResponse, and only this one adds isDev.
     */
    ServiceResult<SignInResponse> loginByPassword(String username, String password, String deviceToken, String deviceName, String platformVersion, String appVersion, String engineVersion, String language, String platform, String pushToken, boolean isDev, boolean isRtmp);

    /**
     * This method and getStripeKey take no isRTMP flag. payment is a long whose unit this
     * interface does not fix.
     */
    ServiceResult<String> makeStripePayment(String stripeToken, long payment);

    ServiceResult<Boolean> rateUserPromotions(boolean isRTMP);

    /**
     * This needs only the phone, the verify code and the engine version.
     */
    ServiceResult<SignInResponse> registerLoginUser(String phone, String verifyCode, String engineVersion);

    /**
     * This declares IOException, while unRegisterPushNotification does not.
     */
    ServiceResult<String> registerPushNotification(String deviceId, String version, String osVersion, String appVersion, String uniqueKeyDeviceId) throws IOException;

    ServiceResult<VirtualNetwork> requestGetVirtualNetwork(String token, boolean isRTMP);

    ServiceResult<VirtualNetwork> requestJoinVirtualNetwork(String invitationToken, boolean isRTMP);

    ServiceResult<LeaveVirtualNetwork> requestLeaveVirtualNetwork(Long networkId, boolean isRTMP);

    ServiceResult<String> requestPinEmail(String email, boolean isRTMP);

    /**
     * This differs from signInByPassword by taking a phone number, verify code, country code and
     * region code instead of a password.
     */
    ServiceResult<SignInResponse> requestSignIn(String phoneNumber, String verifyCode, String deviceToken, String deviceName, String platformVersion, String appVersion, String engineVersion, String language, String platform, String pushToken, String countryCode, String regionCode, boolean isRtmp);

    /**
     * This is a sign-in by email pin, and it answers with an EmailRegistrationResponse instead of
     * a SignInResponse.
     */
    ServiceResult<EmailRegistrationResponse> requestSignInByEmail(String iso, String modelName, String systemVersion, String appVersion, String platform, String deviceToken, String pin, String email, String engineVersion, String language, boolean isRTMP);

    /**
     * This uses the same device parameters as the password sign-ins, written in snake case, with
     * no isRTMP flag, and it answers with its own response type.
     */
    ServiceResult<RegistrationResponseWithGoogleAccount> requestSignInByGoogleAccount(String idToken, String regionCode, String device_token, String device_name, String platform_version, String app_version, String engine_version, String language, String platform, String pushToken);

    ServiceResult<String> requestValidateByEmail(String email, String regionCode, boolean isRtmp);

    ServiceResult<String> sendQR(String qr, String u_name, String pass, boolean isRTMP) throws IOException;

    ServiceResult<String> sendSms(String to, String message, boolean isRtmp);

    /**
     * This sends friends as ListItem objects together with the sender's own ListItem.
     */
    ServiceResult<Boolean> sendUserFrend(List<ListItem> friends, ListItem user, String promotionId, boolean isRTMP) throws IOException;

    ServiceResult<String> setActiveRoamingNumberByIso(String iso, boolean isRTMP) throws IOException;

    ServiceResult<Boolean> setJoinSettings(boolean joinCount) throws IOException;

    /**
     * This takes only the verify code.
     */
    ServiceResult<SignInResponse> setPassword(String verifyCode);

    ServiceResult<SignInResponse> setVerifyCall(String username, String password, String verifyCode, boolean isRTMP);

    ServiceResult<Boolean> shareAndGetFreeSticker(String username, String action, String stId, String facebookId, boolean isRTMP) throws IOException;

    ServiceResult<SignInResponse> signInByEmailPassword(String email, String password, String deviceToken, String deviceName, String platformVersion, String appVersion, String engineVersion, String language, String platform, String pushToken, boolean isRtmp);

    ServiceResult<SignInResponse> signInByPassword(String username, String password, String deviceToken, String deviceName, String platformVersion, String appVersion, String engineVersion, String language, String platform, String pushToken, boolean isRtmp);

    ServiceResult<String> unRegisterPushNotification(String deviceId, boolean isRTMP);

    ServiceResult<List<Contact>> updateContacts(Collection<Contact> contacts) throws IOException;

    /**
     * This has no isRTMP flag and declares IOException.
     */
    ServiceResult<Boolean> uploadSubscriptionData(String _packName, String _prodId, String _token, String _amount, String _curr) throws IOException;

    /**
     * This has an audio variant and an SMS variant of number verification; only this one takes the
     * audio argument.
     */
    ServiceResult<String> verifyNumberNewAudio(String username, String language, String countryCode, String audio, boolean isRTMP);

    ServiceResult<String> verifyNumberNewSMS(String phone, String countryCode, String language, String regionCode, boolean isRTMP);
}
