/*
 * Sends the app's account, contact, sticker, payment, roaming and network requests to the server
 * and decodes each reply into a ServiceResult with Jackson. Each public method packs its arguments
 * into a string map or a JSON body and passes it to getResponse or getResponseByteData.
 * getResponse chooses the transport for each call: over HTTP it sends a form POST, a GET with a
 * query string when the calling thread set transferRequest, or a DELETE when isDeleteRequest is
 * set; otherwise it passes a JSON copy of the map to ProjectWrapper and blocks on a RequestMonitor
 * until the reply arrives. The single shared instance holds the one-shot flags, and its
 * synchronized send methods run one HTTP exchange at a time. Errors while sending or parsing come
 * back as null, not as exceptions.
 */
package com.zalrebex.project.core.services.impl;

import android.text.TextUtils;
import android.util.Base64;
import com.google.gson.internal.LinkedTreeMap;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.configfile.UrlConfigType;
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
import com.zalrebex.project.core.services.IZangiHTTPService;
import com.zalrebex.project.core.utils.CreditListInoItem;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.PaidListInfoItem;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import static com.zalrebex.project.core.utils.Constants.IS_DEBUG;
import static com.zalrebex.project.core.utils.Constants.IS_NEW_SERVER_ENABLED;
import static com.zalrebex.project.core.utils.Constants.IS_SERVER_HTTPS;
import static com.zalrebex.project.core.utils.Constants.SEND_REQUEST_BY_ZANGI_PATH;
import static com.zalrebex.project.core.utils.Constants.SYNC_CONTACT;

/**
 * The shared instance is reached through getInstance; its constructor registers the reply callback
 * that the non-HTTP transport in getResponse relies on.
 */
public class ZangiHTTPServices implements IZangiHTTPService {

    private static final String TAG = ZangiHTTPServices.class.getCanonicalName();
    /**
     * 20 * 1000 = 20000 ms, or 20 seconds; sendPost uses it as both the connect timeout and the
     * read timeout.
     */
    private static final int DEFAULT_CONNECTION_TIME_OUT = 20 * 1000;
    /**
     * 10 * 1000 = 10000 ms, or 10 seconds.
     */
    private static final int SHORT_CONNECTION_TIME_OUT = 10 * 1000;
    /**
     * 4 * 60 * 1000 = 240000 ms, or four minutes.
     */
    private static final int IMPORT_CONTACTS_REQUEST_CONNECTION_TIME_OUT = 4 * 60 * 1000;
    /**
     * 20 * 1000 = 20000 ms, held as a long.
     */
    private static final long RTMP_REQUEST_WAIT_TIME = 20 * 1000;
    /**
     * 20 * 1000 = 20000 ms, or 20 seconds.
     */
    private static final int LOCATION_REQUEST_CONNECTION_TIME_OUT = 20 * 1000;

    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check of getInstance also
     * sees a fully built object.
     */
    private static volatile ZangiHTTPServices sInstance = null;

    /**
     * Maps a request reference from nextRequestRef to the RequestMonitor waiting on that reply. It
     * is static and wrapped in a synchronized map because entries are added and removed by
     * whichever threads call getResponse at the same time.
     */
    static Map<String, RequestMonitor> requestMap = Collections
            .synchronizedMap(new HashMap<String, RequestMonitor>());

    /**
     * Holds the last reference handed out, so references stay unique and strictly increasing
     * across threads.
     */
    private static final AtomicLong sLastRequestRef = new AtomicLong();

    // One-shot flags consumed by the next HTTP request: transferRequest (per thread) sends it as GET,
    // isDeleteRequest as DELETE, isAccsesPrefix adds the x-access-prefix header to a POST.
    private boolean isTransfer = false;
    private boolean isDeleteRequest = false;
    private boolean isAccsesPrefix = false;
    /**
     * getResponse reads and removes this value as its first step, on both transport paths. A flag
     * set by one of the request methods therefore affects only the next getResponse call on the
     * same thread and never leaks into a later request.
     */
    private final ThreadLocal<Boolean> transferRequest = new ThreadLocal<>();

    /**
     * Each construction registers a new RequestServiceCallBack with ProjectWrapper; getInstance
     * makes sure this happens once for the shared instance.
     */
    protected ZangiHTTPServices() {
        ProjectWrapper.setRequestCallBack(new RequestServiceCallBack());
    }


    /**
     * Double-checked locking: the first null test avoids taking the class lock once the instance
     * exists, and the second test, inside the lock, stops two racing threads from each creating an
     * instance.
     */
    public static ZangiHTTPServices getInstance() {
        if (sInstance == null) {
            synchronized (ZangiHTTPServices.class) {
                if (sInstance == null) {
                    sInstance = new ZangiHTTPServices();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the current time in milliseconds, bumped so that it is always greater than the last
     * value returned. For example, with now = 5000 and last = 5000 the result is 5001; if the
     * clock reads 4990 while last is 5001, the result is 5002. If the compare-and-set loses a race
     * with another thread, the loop retries against the new last value but keeps the same now.
     */
    private static String nextRequestRef() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = sLastRequestRef.get();
            long next = Math.max(now, last + 1);
            if (sLastRequestRef.compareAndSet(last, next)) {
                return String.valueOf(next);
            }
        }
    }

    /**
     * Adds an HTTP Basic Authorization header built from the stored identity username and
     * password. If either one is missing or empty, it returns and adds no header.
     */
    private static void setAuthorizationOnRequest(HttpURLConnection conn) {
        ZangiEngine im = ZangiEngine.getInstance();
        String username = im.getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String password = im.getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);

        if (ZangiStringUtils.isNullOrEmpty(username) || ZangiStringUtils
                .isNullOrEmpty(password)) {
            return;
        }
        String authText = null;
        try {
            // When SEND_REQUEST_BY_ZANGI_PATH is true the plain "user:pass" pair is encoded;
            // otherwise the PREFIX URL is put in front of the username first. For example,
            // username "u" and password "p" give "u:p", which encodes to "dTpw".
            if (SEND_REQUEST_BY_ZANGI_PATH) {
                String strUsernameAndPassword = String.format("%s:%s", username, password);
                // Flag 2 is Android's Base64.NO_WRAP, which leaves out line breaks that would
                // otherwise corrupt the header value.
                authText = Base64.encodeToString(strUsernameAndPassword.getBytes("UTF-8"), 2);
            } else {
                String strUsernameAndPassword = String.format("%s:%s", ProjectWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal()) + username, password);
                authText = Base64.encodeToString(strUsernameAndPassword.getBytes("UTF-8"), 2);
            }
            conn.setRequestProperty("Authorization", "Basic " + authText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the whole collection as one JSON array and posts it as the raw body through
     * getResponseByteData, so this call never uses the non-HTTP transport. A serialization error
     * is thrown to the caller as an IOException, because JsonProcessingException extends it. Send
     * and parse errors return null.
     */
    @Override
    public ServiceResult<List<Contact>> addContacts(Collection<Contact> contacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String jsonBody = mapper.writeValueAsString(contacts);

        ServiceResult<List<Contact>> response = getResponseByteData(ProjectWrapper.getUrlByType(UrlConfigType.ADD_CONTACTS.ordinal()), jsonBody, new TypeReference<ServiceResult<List<Contact>>>() {
        });

        return response;
    }

    /**
     * Sends four form fields over the transport that isRTMP selects. A null argument makes the
     * HTTP path fail while encoding the fields, and the method then returns null.
     */
    @Override
    public ServiceResult<String> addCreditAfterInvite(String amount, String currency, String code, String description, boolean isRTMP) {
        Log.i(TAG, "addCreditAfterInvite");

        Map<String, String> data = new HashMap<>();
        data.put("amount", amount);
        data.put("currency", currency);
        data.put("code", code);
        data.put("description", description);
        ServiceResult<String> response = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.ADD_CREDIT.ordinal()), data, new
                TypeReference<ServiceResult<String>>() {
                }, isRTMP);
        return response;
    }

    /**
     * Sends the key material as seven string fields, with the three ints as decimal text. It
     * always goes over HTTP, because the last argument to getResponse is false.
     */
    @Override
    public ServiceResult<Boolean> addCryptKey(String identityPublisKey, String signedPublicKey, String signedPublicKeySignature, String publicKey, int _signedId, int _preKeyId, int registrationId) throws IOException {

        Map<String, String> data = new HashMap<>();
        data.put("identityKeyPublic", identityPublisKey);
        data.put("signedKeyPublic", signedPublicKey);
        data.put("signedPreKeySignature", signedPublicKeySignature);
        data.put("sessionKeyPublic", publicKey);
        data.put("signedPreKeyId", String.valueOf(_signedId));
        data.put("sessionPreKeyId", String.valueOf(_preKeyId));
        data.put("registrationId", String.valueOf(registrationId));

        for (String key : data.keySet()) {
            Log.d(TAG, "addCryptKey = " + key + " value = " + data.get(key));
        }

        ServiceResult<Boolean> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.ADD_CRYPT_KEY.ordinal()), data, new TypeReference<ServiceResult<Boolean>>() {
        }, false);

        return result;
    }

    /**
     * Marks this thread's next request as a GET, so over HTTP the fields go in the query string.
     * The LinkedHashMap keeps the order, giving "?username=...&amount=...". The flag is consumed
     * by getResponse even when isRTMP sends the request the other way.
     */
    @Override
    public ServiceResult<Boolean> balanceTransfer(String username, String amount, boolean isRTMP) {
        transferRequest.set(Boolean.TRUE);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("username", username);
        data.put("amount", amount);
        ServiceResult<Boolean> response = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.ADD_CREDIT_TRANSFER.ordinal()), data, new TypeReference<ServiceResult<Boolean>>() {
        }, isRTMP);
        return response;
    }

    /**
     * Posts the contact list as one JSON-array field together with the action. The server's
     * integer body is then turned into a boolean result.
     */
    @Override
    public ServiceResult<Boolean> blockOrRemoveBlockContact(List<String> contacts, String action, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        String jsonBody = mapper.writeValueAsString(contacts);

        data.put("contacts", jsonBody);
        data.put("action", action);
        Log.i("BC ->", "blockOrRemoveBlockContact START");
        ServiceResult<Integer> temp = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.BLOCK_CONTACTS.ordinal()), data, new TypeReference<ServiceResult<Integer>>() {
        }, isRTMP);
        // A null reply stays null. Otherwise message and status are copied, and the body becomes
        // true only for 1; for example, 0 or 2 becomes false. A null body leaves the result's body
        // unset.
        ServiceResult<Boolean> res = null;
        if (temp != null) {
            res = new ServiceResult<>();
            res.setMessage(temp.getMessage());
            res.setStatus(temp.getStatus());
            if (temp.getBody() != null) {
                res.setBody(temp.getBody() == 1);
                Log.i("BC ->", "res.getBody() == " + (temp.getBody() == 1));
            } else {
                Log.i("BC ->", "res.getBody() == null");
            }
        } else {
            Log.i("BC ->", "res == null");
        }
        return res;
    }

    /**
     * The sticker package id is sent under the field name "bucketId".
     */
    @Override
    public ServiceResult<Boolean> buyStickerFromBalance(String stickerPackageId, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("bucketId", stickerPackageId);
        ServiceResult<Boolean> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.ANDROID_PAYMENTS.ordinal()), data, new TypeReference<ServiceResult<Boolean>>() {
        }, isRTMP);
        return result;
    }

    /**
     * getResponse catches every exception itself, so a failed call returns null and does not
     * throw, despite the throws clause.
     */
    @Override
    public ServiceResult<String> callBack(String callee, boolean isRTMP) throws IOException {

        Map<String, String> data = new HashMap<>();
        data.put("callee", callee);

        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.CALLBACK.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return result;
    }

    /**
     * Both branches send the same two fields to CHECK_NUMBER; SEND_REQUEST_BY_ZANGI_PATH does not
     * change the request.
     */
    @Override
    public ServiceResult<String> checkNumber(String username, String countryCode, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("countryCode", countryCode);
        ServiceResult<String> result = null;
        if (SEND_REQUEST_BY_ZANGI_PATH) {
            data.put("username", username);
            result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.CHECK_NUMBER.ordinal()), data, new TypeReference<ServiceResult<String>>() {
            }, isRTMP);
        } else {
            data.put("username", username);
            result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.CHECK_NUMBER.ordinal()), data, new TypeReference<ServiceResult<String>>() {
            }, isRTMP);
        }

        return result;
    }

    /**
     * Sends each contact field only when it is non-empty, and always over HTTP. If both number and
     * email are empty, an empty form is posted.
     */
    @Override
    public ServiceResult<String> checkNumberV3(String number, String email, String countryCode) {
        Map<String, String> data = new HashMap<>();
        if (!TextUtils.isEmpty(number)) {
            // Country code and number are joined with no separator; for example, "374" and "99"
            // give "37499".
            data.put("number", countryCode+number);
        }

        if (!TextUtils.isEmpty(email)) {
            data.put("email", email);
        }
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.CHECK_IS_PASSWORD_EXIST.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, false);
        return result;
    }

    /**
     * The phone list goes as a JSON array string, and "list" is the JSON form of 1, which is the
     * text "1". If serialization fails, the error is printed and the request is still sent without
     * those fields.
     */
    @Override
    public ServiceResult<List<String>> checkNumbersIsZangi(List<String> phones, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();

        ObjectMapper mapper = new ObjectMapper();

        try {
            data.put("contacts", mapper.writeValueAsString(phones));
            data.put("list", mapper.writeValueAsString(1));
        } catch (JsonProcessingException e1) {
            e1.printStackTrace();
        }

        ServiceResult<List<String>> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.CHECK_NUMBERS.ordinal()), data, new TypeReference<ServiceResult<List<String>>>() {
        }, isRTMP);
        return result;
    }

    /**
     * Posts an empty form over HTTP; the Boolean body is the server's answer.
     */
    @Override
    public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
        Map<String, String> data = new HashMap<>();
        ServiceResult<Boolean> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.CHECK_PURCHASES_LIMIT.ordinal()), data, new
                TypeReference<ServiceResult<Boolean>>() {
                }, false);
        return res;
    }

    /**
     * Both lists must be non-null, because isEmpty is called on each. An empty list is left out of
     * the request, not sent as "[]".
     */
    @Override
    public ServiceResult<List<ResultBody>> checkUserIsZangi(List<String> emailsList, List<String> numbersList, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();

        try {
            if (!emailsList.isEmpty()) {
                data.put("emailList", mapper.writeValueAsString(emailsList));
            }
            if (!numbersList.isEmpty()) {
                data.put("numberList", mapper.writeValueAsString(numbersList));
            }
        } catch (JsonProcessingException e1) {
            e1.printStackTrace();
        }

        ServiceResult<List<ResultBody>> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.CHECK_USER.ordinal()), data, new TypeReference<ServiceResult<List<ResultBody>>>() {
        }, isRTMP);
        return result;
    }

    /**
     * Sends the phone under "user" over HTTP. No method flag is set here, so it goes as an
     * ordinary POST.
     */
    @Override
    public ServiceResult<String> deleteAccount(String phone) {
        Log.i(TAG, "deleteAccount");

        Map<String, String> data = new HashMap<>();
        data.put("user", phone);
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.DELETE_USER.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, false);
        return result;
    }

    /**
     * The ids go as one JSON-array field. For example, [3,7] is posted as contacts=%5B3%2C7%5D
     * once URLEncoder has escaped the brackets and comma.
     */
    @Override
    public ServiceResult<Boolean> deleteContacts(Collection<Long> contactsList, boolean isRtmp) throws IOException {
        Map<String, String> data = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        String jsonBody = mapper.writeValueAsString(contactsList);
        data.put("contacts", jsonBody);

        ServiceResult<Boolean> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.DELETE_CONTACTS.ordinal()), data, new
                TypeReference<ServiceResult<Boolean>>() {
                }, isRtmp);
        return result;
    }

    /**
     * The ISO code is sent under the field name "country".
     */
    @Override
    public ServiceResult<String> deleteRoamingNumberByIso(String iso, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("country", iso);
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.DELETE_ROAMING_NUMBER_ISO.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return result;
    }

    /**
     * The timestamp is sent as decimal text under the key held in SYNC_CONTACT.
     */
    @Override
    public ServiceResult<ZangiContactsSet> diffContacts(long timestamp, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();

        data.put(SYNC_CONTACT, String.valueOf(timestamp));
        ServiceResult<ZangiContactsSet> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.DIFF_CONTACTS.ordinal()), data, new
                TypeReference<ServiceResult<ZangiContactsSet>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Builds url?k1=v1&k2=v2& with URL-encoded values and cuts off the last character before
     * opening the connection. It is synchronized with the other send methods, so one exchange per
     * instance runs at a time.
     */
    protected synchronized byte[] doDelete(String url, Map<String, String> dataContent) throws IOException {
        StringBuffer sb = new StringBuffer(url);
        if (dataContent != null && dataContent.size() > 0) {
            sb.append("?");
            Set<Map.Entry<String, String>> set = dataContent.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue()));
                sb.append("&");
            }
        }

        URL urlTest = new URL(sb.toString().substring(0, sb.toString().length() - 1));
        HttpURLConnection conn;
        if (IS_SERVER_HTTPS) {
            HttpsURLConnection connection = (HttpsURLConnection) urlTest.openConnection();
            conn = connection;
        } else {
            conn = (HttpURLConnection) urlTest.openConnection();
        }

        // Sends the registered user id, the stored identity password and the PREFIX URL as the
        // three x-access headers used by the newer server.
        conn.setRequestMethod("delete");
        conn.setRequestProperty("x-access-number", ZangiEngineUtils.getCurrentRegisteredUserId());
        conn.setRequestProperty("x-access-token", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
        conn.setRequestProperty("x-access-prefix", ProjectWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal()));
        conn.setRequestProperty("Content-Type", "application/json");

        // Reads the response in 16 KB chunks until end of stream and returns the bytes collected.
        // An HTTP error status makes getInputStream throw an IOException, which goes to the
        // caller.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();


        int chunk = 0;
        byte[] data = new byte[16 * 1024];
        while ((chunk = conn.getInputStream().read(data, 0, data.length)) != -1) {
            bout.write(data, 0, chunk);
        }

        bout.flush();
        return bout.toByteArray();

    }

    /**
     * Same URL building as doDelete, but it trims the trailing "&" only when parameters were
     * added. A null or empty map leaves the URL untouched.
     */
    protected synchronized byte[] doGet(String url, Map<String, String> dataContent) throws IOException {
        StringBuffer sb = new StringBuffer(url);
        boolean haveData = false;
        if (dataContent != null && dataContent.size() > 0) {
            haveData = true;
            sb.append("?");
            Set<Map.Entry<String, String>> set = dataContent.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue()));
                sb.append("&");
            }
        }

        // For example, "u" with {k: "v"} builds "u?k=v&", so endIndex is 5 and the URL becomes
        // "u?k=v". With no data the whole string is kept.
        int endIndex = -1;
        if (haveData) {
            endIndex = sb.toString().length() - 1;
        } else {
            endIndex = sb.toString().length();
        }

        URL urlTest = new URL(sb.toString().substring(0, endIndex));
        HttpURLConnection conn;
        // The cast assumes the URL scheme is https whenever IS_SERVER_HTTPS is set; an http URL
        // would make the cast fail with ClassCastException.
        if (IS_SERVER_HTTPS) {
            HttpsURLConnection connection = (HttpsURLConnection) urlTest.openConnection();
            conn = connection;
        } else {
            conn = (HttpURLConnection) urlTest.openConnection();
        }

        conn.setRequestProperty("x-access-number", ZangiEngineUtils.getCurrentRegisteredUserId());
        conn.setRequestProperty("x-access-token", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
        conn.setRequestProperty("x-access-prefix", ProjectWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal()));
        conn.setRequestProperty("Content-Type", "application/json");

        ByteArrayOutputStream bout = new ByteArrayOutputStream();


        int chunk = 0;
        byte[] data = new byte[16 * 1024];
        InputStream in = null;
        // The finally block closes the stream and disconnects even when reading throws, and the
        // exception still reaches the caller.
        try {
            in = conn.getInputStream();
            while ((chunk = in.read(data, 0, data.length)) != -1) {
                bout.write(data, 0, chunk);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            conn.disconnect();
        }

        bout.flush();
        return bout.toByteArray();
    }

    /**
     * Fetches raw bytes with a GET and no query parameters. An IOException is logged and turns
     * into a null return.
     */
    @Override
    public byte[] downloadImage(String url) {
        byte[] imageByte = null;

        try {
            imageByte = doGet(url + " ", new HashMap<String, String>());
        } catch (IOException e) {
            Log.i(TAG, "downloadImage Error message -> " + e.getMessage());
        }

        return imageByte;
    }

    /**
     * The roaming number object is serialized to JSON and sent as one form field; a serialization
     * failure is thrown to the caller.
     */
    @Override
    public ServiceResult<String> editRoamingNumberByIso(ZangiRoamingNumber roamingNumber, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(roamingNumber);
        data.put("roamingNumber", json);
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.EDIT_ROAMING_NUMBER_ISO.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return result;
    }

    /**
     * A null image becomes an empty string so the field is always present. Null first or last
     * names still make the HTTP path return null.
     */
    @Override
    public ServiceResult<Boolean> editUserProfile(String _fName, String _lName, String _img, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("fName", _fName);
        data.put("lName", _lName);
        data.put("img", _img == null ? "" : _img);
        ServiceResult<Boolean> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.PROFILE_EDIT.ordinal()), data, new TypeReference<ServiceResult<Boolean>>() {
        }, isRTMP);
        return result;
    }

    /**
     * The promo code is sent under the field name "card".
     */
    @Override
    public ServiceResult<Boolean> enterPromoCode(String code, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        data.put("card", code);
        ServiceResult<Boolean> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.CHARGING_CARD.ordinal()), data, new
                TypeReference<ServiceResult<Boolean>>() {
                }, isRTMP);
        return res;
    }

    /**
     * The referral code is sent under the field name "reseller".
     */
    @Override
    public ServiceResult<String> enterReferralCode(String code, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        data.put("reseller", code);
        ServiceResult<String> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.ADD_RESSELLER.ordinal()), data, new
                TypeReference<ServiceResult<String>>() {
                }, isRTMP);
        return res;
    }

    /**
     * Sends the API type to the VOLTA_API URL and returns the server's string body.
     */
    @Override
    public ServiceResult<String> getApiUrl(String apiType, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("apiType", apiType);
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.VOLTA_API.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return result;
    }

    /**
     * Passes false to getResponse, so the balance is fetched over HTTP whatever isRTMP is.
     */
    @Override
    public ServiceResult<ZangiUserBalance> getBalance(boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        ServiceResult<ZangiUserBalance> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_USER_BALANCE.ordinal()), data, new TypeReference<ServiceResult<ZangiUserBalance>>() {
        }, false);
        return res;
    }

    /**
     * Posts an empty form and returns the string body the server sends back.
     */
    @Override
    public ServiceResult<String> getBalanceUrl(boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        ServiceResult<String> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.ADD_BALANCE_URL.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return res;
    }

    /**
     * Uses the same endpoint and fields as blockOrRemoveBlockContact, but decodes the body as a
     * list of strings rather than an integer.
     */
    @Override
    public ServiceResult<List<String>> getBlockContactsList(List<String> contacts, String action, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        String jsonBody = mapper.writeValueAsString(contacts);

        data.put("contacts", jsonBody);
        data.put("action", action);
        ServiceResult<List<String>> res = null;
        res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.BLOCK_CONTACTS.ordinal()), data, new TypeReference<ServiceResult<List<String>>>() {
        }, isRTMP);
        return res;
    }

    /**
     * Sends currency and country code to ADDITIONAL_PRICES and decodes a single RatesListItem.
     */
    @Override
    public ServiceResult<RatesListItem> getChooseCountryInfo(String currency, String countryCode, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();

        data.put("currency", currency);
        data.put("countryCode", countryCode);

        ServiceResult<RatesListItem> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.ADDITIONAL_PRICES.ordinal()), data, new
                TypeReference<ServiceResult<RatesListItem>>() {
                }, isRTMP);

        return res;
    }

    /**
     * Same two fields as getChooseCountryInfo plus the constant nullCheck=1, sent to PRICES.
     */
    @Override
    public ServiceResult<RateResponse> getCountrysList(String currency, String countryCode, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        data.put("currency", currency);
        data.put("countryCode", countryCode);
        data.put("nullCheck","1");
        ObjectMapper mapper = new ObjectMapper();

        ServiceResult<RateResponse> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.PRICES.ordinal()), data, new TypeReference<ServiceResult<RateResponse>>() {
        }, isRTMP);
        return res;
    }

    /**
     * Always sent over HTTP; the user id goes under "number".
     */
    @Override
    public ServiceResult<SendKeysJson> getCryptKey(String userId) {
        Map<String, String> data = new HashMap<>();
        data.put("number", userId);

        ServiceResult<SendKeysJson> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_CRYPT_KEY.ordinal()), data, new TypeReference<ServiceResult<SendKeysJson>>() {
        }, false);

        return result;
    }

    /**
     * Posts an empty form and returns the link string from the body.
     */
    @Override
    public ServiceResult<String> getDeepLink(boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        ServiceResult<String> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_DEEP_LINK.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return res;
    }

    /**
     * The body is decoded as a flat string-to-string map.
     */
    @Override
    public ServiceResult<Map<String, String>> getFBShareTextLin(String textId, String language, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();

        data.put("textId", textId);
        data.put("language", language);

        ServiceResult<Map<String, String>> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.FB_TEXT.ordinal()), data, new
                TypeReference<ServiceResult<Map<String, String>>>() {
                }, isRTMP);
        return res;
    }

    /**
     * Posts an empty form to LOCATION and decodes the body as a string map.
     */
    @Override
    public ServiceResult<Map<String, String>> getLocation(boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        ServiceResult<Map<String, String>> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.LOCATION.ordinal()), data, new
                TypeReference<ServiceResult<Map<String, String>>>() {
                }, isRTMP);
        return res;
    }

    /**
     * The number is sent under "number" and the reply decodes into a CallBackCallOutPriceName.
     */
    @Override
    public ServiceResult<CallBackCallOutPriceName> getNumberPriceForCallOutCallBack(String numberPrice, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();

        data.put("number", numberPrice);
        ServiceResult<CallBackCallOutPriceName> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_CALL_PRICE.ordinal()), data, new
                TypeReference<ServiceResult<CallBackCallOutPriceName>>() {
                }, isRTMP);
        return res;
    }

    /**
     * Posts an empty form and decodes the body as a list of integer ids.
     */
    @Override
    public ServiceResult<List<Integer>> getPurchasedStickersList(boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        ServiceResult<List<Integer>> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_MY_STICKERS.ordinal()),
                data, new TypeReference<ServiceResult<List<Integer>>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Sends one request and decodes the reply into valueTypeRef. It returns null on any exception,
     * on a missing signalling registration, or when no reply JSON arrives.
     */
    protected <T> T getResponse(String url, Map<String, String> dataContent, TypeReference<T> valueTypeRef, boolean isRequestByRTMP) {
        // Read and cleared before anything else, so the flag is used up even when the request goes
        // through the non-HTTP path below.
        boolean transfer = Boolean.TRUE.equals(transferRequest.get());
        transferRequest.remove();
        if (!isRequestByRTMP) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                // Extra fields in the HTTP reply are ignored rather than failing the decode.
                objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                Log.i("HttpTrace", "!!!!!getResponse HTTP start URL=  " + url);
                Log.i("HttpTrace", "!!!!!getResponse HTTP start data=  " + (dataContent == null ? null : dataContent.keySet()));

                byte[] bytes = null;
                // GET wins over DELETE when both are set. isDeleteRequest is cleared before the
                // call, so a failing DELETE does not turn the next request into one.
                if (transfer) {
                    bytes = doGet(url, dataContent);
                } else if (isDeleteRequest) {
                    isDeleteRequest = false;
                    bytes = doDelete(url, dataContent);
                } else {
                    bytes = sendPost(url, dataContent);
                }

                Log.i("HttpTrace", "!!!!!getResponse HTTP end =  " + new String(bytes));
                String responseText = new String(bytes);
                // When the server reports a lost login, the stored credentials are sent to
                // registerLoginUser to log in again, unless IS_NEW_SERVER_ENABLED is set. The
                // present reply is still parsed and returned, so the caller sees this failed
                // answer and must retry for itself. registerLoginUser itself goes over HTTP.
                if (responseText.contains("User is not logged in")) {
                    ZangiEngine im = ZangiEngine.getInstance();
                    String username = im.getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
                    String password = im.getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
                    if (!IS_NEW_SERVER_ENABLED) {
                        registerLoginUser(username, password, ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal()));
                    }
                }
                // Error replies that don't match valueTypeRef throw here and are turned into null
                // by the catch below.
                return objectMapper.readValue(bytes, valueTypeRef);
            } catch (Exception e) {
                String exceptionmsg = e.getMessage();
                // An exception with no message is logged under the fixed text
                // "NullPointerException", whatever its real type.
                if (exceptionmsg == null) {
                    exceptionmsg = "NullPointerException";
                }
                Log.e(TAG, exceptionmsg);
                Log.i(TAG, exceptionmsg, e);
                return null;
            }
        }
        T res = null;
        RequestMonitor monitor = null;
        String ref = null;

        // A fresh, strictly increasing reference ties this request to its reply entry in
        // requestMap.
        ref = nextRequestRef();

        try {
            ZangiEngine engine = ZangiEngine.getInstance();
            // Without signalling registration the request is skipped and null is returned before
            // anything is put in requestMap.
            if (!engine.getSignallingService().isRegistered()) {
                Log.i(TAG, "!!!!!HTTP SERVICE  httpRequest engine is NOT CONNECTED skipping");
                return null;
            }

            monitor = new RequestMonitor();


            ObjectMapper mapper = new ObjectMapper();
            // The whole map is sent as one JSON object, not as form encoding; a null map becomes
            // "null".
            String json = mapper.writeValueAsString(dataContent);

            // The monitor is stored before the request goes out, so the entry already exists by
            // the time a reply for this reference can arrive.
            requestMap.put(ref, monitor);

            Log.i(TAG, "!!!!!getResponse RTMP start URL=" + url);
            ProjectWrapper.httpRequest(ref, url, json);

            // Blocks this thread until the monitor is released; the wait is governed by
            // RequestMonitor.
            monitor.waitObj();
            Log.i(TAG, "!!!!!getResponse RTMP end");
            ObjectMapper objectMapper = new ObjectMapper();
            String jsonResponse = monitor.getServerJson();
            // A released monitor with no JSON means no usable reply, and the result is null.
            if (jsonResponse == null) {
                return null;
            }
            // This mapper keeps Jackson's default of failing on unknown properties, so a reply
            // with extra fields is caught below and becomes null.
            res = objectMapper.readValue(jsonResponse, valueTypeRef);
        } catch (Exception e) {
            String exceptionmsg = e.getMessage();
            if (exceptionmsg == null) {
                exceptionmsg = "NullPointerException";
            }
            Log.e(TAG, exceptionmsg);
            Log.i(TAG, exceptionmsg, e);
            return null;
        } finally {
            // Runs on every exit after the reference is made, including the early return for no
            // registration, so no finished request stays in the shared map.
            requestMap.remove(ref);
        }
        return res;
    }

    /**
     * Posts a raw JSON string through sendPostByteData, always over HTTP and with no re-login
     * check. Unknown reply fields are ignored, and any exception gives null.
     */
    protected <T> T getResponseByteData(String url, String dataContent, TypeReference<T> valueTypeRef) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Log.i(TAG, "!!!!!getResponse HTTP start URL=" + url);
            byte[] bytes = sendPostByteData(url, dataContent);
            Log.i(TAG, "!!!!!getResponse HTTP end =" + new String(bytes));


            T result = objectMapper.readValue(bytes, valueTypeRef);

            return result;
        } catch (Exception e) {
            String exceptionmsg = e.getMessage();
            if (exceptionmsg == null) {
                exceptionmsg = "NullPointerException";
            }
            Log.e(TAG, exceptionmsg);
            Log.i(TAG, exceptionmsg, e);
            return null;
        }
    }

    /**
     * The body is decoded into a Set of roaming numbers from an empty-form request.
     */
    @Override
    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingNumberListByIso(boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        ServiceResult<Set<ZangiRoamingNumber>> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_ROAMING_LIST_ISO.ordinal()), data, new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {
        }, isRTMP);
        return result;
    }

    /**
     * Sends the client version and decodes the settings as a string map.
     */
    @Override
    public ServiceResult<Map<String, String>> getSettings(String version, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        data.put("version", version);
        ServiceResult<Map<String, String>> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SETTINGS.ordinal()), data, new
                TypeReference<ServiceResult<Map<String, String>>>() {
                }, isRTMP);
        return res;
    }

    /**
     * The object key is sent under the field name "path".
     */
    @Override
    public ServiceResult<String> getSignedUrl(String bucket, String method, String key, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("bucket", bucket);
        data.put("method", method);
        data.put("path", key);
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_SIGNED_URL.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return result;
    }

    /**
     * The mobile argument chooses the transport, just as isRTMP does elsewhere; safePackage is
     * sent as "os".
     */
    @Override
    public ServiceResult<StickerListItem> getStickerPackage(String packageId, String language, boolean mobile, String safePackage) {
        Map<String, String> data = new HashMap<>();
        data.put("stickerPackageId", packageId);
        data.put("language", language);
        data.put("os", safePackage);
        ServiceResult<StickerListItem> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_PACKAGE.ordinal()), data, new TypeReference<ServiceResult<StickerListItem>>() {
        }, mobile);
        return result;
    }

    /**
     * Posts an empty form and decodes a list of country strings.
     */
    @Override
    public ServiceResult<List<String>> getStickersCountry(boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        ServiceResult<List<String>> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_STICKERS_COUNTRY.ordinal()), data, new TypeReference<ServiceResult<List<String>>>() {
        }, isRTMP);
        return result;
    }


    /**
     * In debug builds the extra field dev=1 is added.
     */
    @Override
    public ServiceResult<StickersServiceResultItem> getStickersList(String language, String country, String android, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("language", language);
        data.put("country", country);
        data.put("os", android);
        if (IS_DEBUG) {
            data.put("dev", "1");
        }
        ServiceResult<StickersServiceResultItem> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.PACKAGE_BY_COUNTRY_VIRUS.ordinal
                ()), data, new
                TypeReference<ServiceResult<StickersServiceResultItem>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Same endpoint and fields as getStickersList, plus "tab" to pick one tab's packages.
     */
    @Override
    public ServiceResult<StickersServiceResultItem> getStickersTabList(String tab, String android, String language, String country, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("language", language);
        data.put("country", country);
        data.put("tab", tab);
        data.put("os", android);
        if (IS_DEBUG) {
            data.put("dev", "1");
        }

        ServiceResult<StickersServiceResultItem> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.PACKAGE_BY_COUNTRY_VIRUS.ordinal
                ()), data, new
                TypeReference<ServiceResult<StickersServiceResultItem>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Always sent over HTTP with an empty form; the key comes back as the string body.
     */
    @Override
    public ServiceResult<String> getStripeKey() {
        Log.i(TAG, "getStripeKey");
        Map<String, String> data = new HashMap<>();
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.STRIPE_KEY.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, false);
        return result;
    }

    /**
     * Posts an empty form and returns the string body.
     */
    @Override
    public ServiceResult<String> getUserMining(boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        ServiceResult<String> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_USER_MINING.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return res;
    }

    /**
     * The phone is sent under "username".
     */
    @Override
    public ServiceResult<UserProfileObject> getUserProfile(String phone, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("username", phone);
        ServiceResult<UserProfileObject> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.PROFILE_GET.ordinal()), data, new TypeReference<ServiceResult<UserProfileObject>>() {
        }, isRTMP);
        return result;
    }

    /**
     * The caller's map is sent unchanged. On the HTTP path it must be non-null, because sendPost
     * iterates it; a null map gives a null result.
     */
    @Override
    public ServiceResult<UserRegistrationStatus> getUserRegistrationStatus(Map<String, String> data, boolean isRtmp) {
        ServiceResult<UserRegistrationStatus> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_USER_REGISTRATION_STATUS.ordinal()),
                data, new TypeReference<ServiceResult<UserRegistrationStatus>>() {
                }, isRtmp);
        return result;
    }

    /**
     * Posts the contacts as a raw JSON array and decodes a ZangiContactsSet; like addContacts, it
     * never uses the other transport.
     */
    @Override
    public ServiceResult<ZangiContactsSet> importContacts(Collection<Contact> contacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String jsonBody = mapper.writeValueAsString(contacts);

        ServiceResult<ZangiContactsSet> response = getResponseByteData(ProjectWrapper.getUrlByType(UrlConfigType.IMPORT_CONTACTS.ordinal()), jsonBody, new
                TypeReference<ServiceResult<ZangiContactsSet>>() {
                });

        return response;
    }

    /**
     * Sends the number and decodes a Boolean body that says whether it is registered.
     */
    @Override
    public ServiceResult<Boolean> isZangiNumber(String number, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("number", number);
        ServiceResult<Boolean> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.IS_USER_REGISTERED.ordinal()), data, new TypeReference<ServiceResult<Boolean>>() {
        }, isRTMP);
        return result;
    }

    /**
     * password must be non-null, because its length is read, and an empty password is left out of
     * the form. dev is "1" or "0" from isDev, not from IS_DEBUG.
     */
    @Override
    public ServiceResult<SignInResponse> loginByPassword(String username, String password, final String deviceToken, final String deviceName, final String platformVersion, final String appVersion, final String engineVersion, final String language, final String platform, final String pushToken, boolean isDev, boolean isRtmp) {
        Map<String, String> data = new HashMap<>();
        data.put("username", username);
        if (password.length() != 0) {
            data.put("password", password);
        }
        data.put("device_token", deviceToken);
        data.put("device_name", deviceName);
        data.put("platform_version", platformVersion);
        data.put("app_version", appVersion);
        data.put("engine_version", engineVersion);
        data.put("language", language);
        data.put("platform", platform);
        data.put("pushToken", pushToken);

        if (isDev) {
            data.put("dev", "1");
        } else {
            data.put("dev", "0");
        }

        ServiceResult<SignInResponse> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.LOGIN_BY_PASSWORD.ordinal()), data, new TypeReference<ServiceResult<SignInResponse>>() {
        }, isRtmp);
        return result;
    }

    /**
     * The amount is sent as the decimal text of the long, for example 1500 becomes "1500". Always
     * sent over HTTP.
     */
    @Override
    public ServiceResult<String> makeStripePayment(String stripeToken, long payment) {
        Log.i(TAG, "makeStripePayment");

        Map<String, String> data = new HashMap<>();
        data.put("token", stripeToken);
        data.put("amount", String.valueOf(payment));
        ServiceResult<String> response = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.STRIPE_PAYMENT.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, false);
        return response;
    }

    /**
     * Posts an empty form to RATE_USER and decodes a Boolean body.
     */
    @Override
    public ServiceResult<Boolean> rateUserPromotions(boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        ServiceResult<Boolean> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.RATE_USER.ordinal()), data, new TypeReference<ServiceResult<Boolean>>() {
        }, isRTMP);
        return res;
    }

    /**
     * The verification code travels in the "password" field. Both branches send over HTTP;
     * SEND_REQUEST_BY_ZANGI_PATH picks the REGISTER3 URL with an empty reseller field, and
     * otherwise REGISTER_USER is used. getResponse also calls this to log in again.
     */
    @Override
    public ServiceResult<SignInResponse> registerLoginUser(String phone, String verifyCode, String engineVersion) {
        Map<String, String> data = new HashMap<>();
        data.put("password", verifyCode);
        data.put("version", engineVersion);
        data.put("username", phone);
        data.put("android", "1");
        if (SEND_REQUEST_BY_ZANGI_PATH) {
            data.put("reseller", "");
            ServiceResult<SignInResponse> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.REGISTER3.ordinal()), data, new TypeReference<ServiceResult<SignInResponse>>() {
            }, false);
            return result;
        } else {
            ServiceResult<SignInResponse> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.REGISTER_USER.ordinal()), data, new TypeReference<ServiceResult<SignInResponse>>() {
            }, false);
            return result;
        }
    }

    /**
     * IS_NEW_SERVER_ENABLED selects one of two field sets: the newer one uses push-token names
     * with platform "2" and sends the device key as "resource", and the older one sends deviceID
     * with android=true. Always sent over HTTP.
     */
    @Override
    public ServiceResult<String> registerPushNotification(String deviceId, String version, String osVersion, String appVersion, String uniqueKeyDeviceId) throws IOException {
        Log.i(TAG, "registerPushNotification");

        Map<String, String> data = new HashMap<>();
        if (IS_NEW_SERVER_ENABLED) {
            data.put("pushToken", deviceId);
            data.put("voipPushToken", "");
            data.put("engineVersion", version);
            data.put("appVersion", appVersion);
            data.put("platform", "2");
            data.put("platform_version", osVersion);
            data.put("resource", uniqueKeyDeviceId);
        } else {
            data.put("deviceID", deviceId);
            data.put("android", "true");
            data.put("version", version);
            data.put("osVersion", osVersion);
        }
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.REGISTER_PUSH_NOTIFICATION.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, false);
        return result;
    }

    /**
     * Marks the request as a GET, so over HTTP the payment history is fetched with no query
     * string.
     */
    ServiceResult<ArrayList<CreditListInoItem>> requestCreditData(boolean isRTMP) {
        transferRequest.set(Boolean.TRUE);
        Map<String, String> data = new HashMap<>();
        ServiceResult<ArrayList<CreditListInoItem>> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_PAYMENT_HISTORY.ordinal()),
                data, new TypeReference<ServiceResult<ArrayList<CreditListInoItem>>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Sent as a POST, since no GET flag is set, and decoded into a list of string maps.
     */
    ServiceResult<ArrayList<LinkedTreeMap<String, String>>> requestGetJoinedServiceList(boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        ServiceResult<ArrayList<LinkedTreeMap<String, String>>> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_JOINED_SERVICES.ordinal()),
                data, new TypeReference<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Sends the token as a POST field and decodes a string map.
     */
    ServiceResult<Map<String, String>> requestGetServicesByToken(String token, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("token", token);
        ServiceResult<Map<String, String>> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_SERVICES_BY_TOKEN.ordinal()),
                data, new TypeReference<ServiceResult<Map<String, String>>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Marks the request as a GET, so over HTTP the token travels in the query string.
     */
    @Override
    public ServiceResult<VirtualNetwork> requestGetVirtualNetwork(String token, boolean isRTMP) {
        transferRequest.set(Boolean.TRUE);
        Map<String, String> data = new HashMap<>();
        data.put("token", token);
        ServiceResult<VirtualNetwork> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_JOINED_NETWORK.ordinal()),
                data, new TypeReference<ServiceResult<VirtualNetwork>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Marks the request as a GET carrying serviceId in the query string.
     */
    ServiceResult<Map<String, String>> requestJoinService(String serviceInviteId, boolean isRTMP) {
        transferRequest.set(Boolean.TRUE);
        Map<String, String> data = new HashMap<>();
        data.put("serviceId", serviceInviteId);
        ServiceResult<Map<String, String>> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.JOIN_SERVICES.ordinal()),
                data, new TypeReference<ServiceResult<Map<String, String>>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Asks sendPost to add the x-access-prefix header. The flag belongs to the shared instance,
     * not to the thread, and is cleared only when sendPost reads it under IS_NEW_SERVER_ENABLED,
     * so it stays set if this call goes by the other transport.
     */
    @Override
    public ServiceResult<VirtualNetwork> requestJoinVirtualNetwork(String invitationToken, boolean isRTMP) {
        isAccsesPrefix = true;
        Map<String, String> data = new HashMap<>();
        data.put("token", invitationToken);
        ServiceResult<VirtualNetwork> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.JOIN_NETWORK.ordinal()),
                data, new TypeReference<ServiceResult<VirtualNetwork>>() {
                }, isRTMP);
        return result;
    }

    /**
     * A null networkId throws NullPointerException here, before any request is built; otherwise
     * the id goes as text in a GET query.
     */
    @Override
    public ServiceResult<LeaveVirtualNetwork> requestLeaveVirtualNetwork(Long networkId, boolean isRTMP) {
        transferRequest.set(Boolean.TRUE);
        Map<String, String> data = new HashMap<>();
        data.put("networkId", networkId.toString());
        ServiceResult<LeaveVirtualNetwork> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.LEAVE_NETWORK.ordinal()),
                data, new TypeReference<ServiceResult<LeaveVirtualNetwork>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Marks the request as a GET and sends serviceId to LEAVE_SERVICES.
     */
    ServiceResult<Object> requestLiveService(String serviceId, boolean isRTMP) {
        transferRequest.set(Boolean.TRUE);
        Map<String, String> data = new HashMap<>();
        data.put("serviceId", serviceId);
        ServiceResult<Object> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.LEAVE_SERVICES.ordinal()),
                data, new TypeReference<ServiceResult<Object>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Marks the request as a GET with no parameters and decodes the paid-call history list.
     */
    ServiceResult<ArrayList<PaidListInfoItem>> requestPaidData(boolean isRTMP) {
        transferRequest.set(Boolean.TRUE);
        Map<String, String> data = new HashMap<>();
        ServiceResult<ArrayList<PaidListInfoItem>> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_CALL_HISTORY.ordinal()),
                data, new TypeReference<ServiceResult<ArrayList<PaidListInfoItem>>>() {
                }, isRTMP);
        return result;
    }

    /**
     * The URL is the BASE_LINK value with a fixed path appended, not a URL taken from the config
     * table.
     */
    @Override
    public ServiceResult<String> requestPinEmail(String email, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.BASE_LINK.ordinal()) + "v3/auth/check/zz",
                data, new TypeReference<ServiceResult<String>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Sends the code under "verifyCode" along with device and region details; dev comes from
     * IS_DEBUG.
     */
    @Override
    public ServiceResult<SignInResponse> requestSignIn(String phoneNumber,
                                                       String verifyCode,
                                                       String deviceToken,
                                                       String deviceName,
                                                       String platformVersion,
                                                       String appVersion,
                                                       String engineVersion,
                                                       String language,
                                                       String platform,
                                                       String pushToken,
                                                       String countryCode,
                                                       String regionCode,
                                                       boolean isRtmp) {
        Map<String, String> data = new HashMap<>();
        data.put("username", phoneNumber);
        data.put("verifyCode", verifyCode);
        data.put("device_token", deviceToken);
        data.put("device_name", deviceName);
        data.put("platform_version", platformVersion);
        data.put("app_version", appVersion);
        data.put("engine_version", engineVersion);
        data.put("language", language);
        data.put("platform", platform);
        data.put("pushToken", pushToken);
        data.put("countryCode", countryCode);
        data.put("regionCode", regionCode);
        data.put("dev", IS_DEBUG ? "1" : "0");
        ServiceResult<SignInResponse> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SIGN_IN_VN.ordinal()),
                data, new TypeReference<ServiceResult<SignInResponse>>() {
                }, isRtmp);
        return result;
    }

    /**
     * The region ISO goes under "regionCode" and the pin under "verifyCode"; no dev field is sent.
     */
    @Override
    public ServiceResult<EmailRegistrationResponse> requestSignInByEmail(String iso, String modelName, String systemVersion, String appVersion, String platform, String deviceToken, String pin, String email, String engineVersion, String language, boolean isRTMP) {

        Map<String, String> data = new HashMap<>();
        data.put("regionCode", iso);
        data.put("device_name", modelName);
        data.put("platform_version", systemVersion);
        data.put("app_version", appVersion);
        data.put("platform", platform);
        data.put("device_token", deviceToken);
        data.put("verifyCode", pin);
        data.put("email", email);
        data.put("engine_version", engineVersion);
        data.put("language", language);
        ServiceResult<EmailRegistrationResponse> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SIGN_IN_BY_EMAIL.ordinal()),
                data, new TypeReference<ServiceResult<EmailRegistrationResponse>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Always sent over HTTP. dev is "1" in debug builds and "2" otherwise, unlike the "0" that the
     * other sign-in methods use.
     */
    @Override
    public ServiceResult<RegistrationResponseWithGoogleAccount> requestSignInByGoogleAccount(String idToken, String regionCode, String device_token, String device_name, String platform_version, String app_version, String engine_version, String language, String platform, String pushToken) {

        Map<String, String> data = new HashMap<>();
        data.put("idToken", idToken);
        data.put("regionCode", regionCode);
        data.put("device_token", device_token);
        data.put("device_name", device_name);
        data.put("platform_version", platform_version);
        data.put("app_version", app_version);
        data.put("engine_version", engine_version);
        data.put("language", language);
        data.put("platform", platform);
        data.put("pushToken", pushToken);
        data.put("dev", IS_DEBUG ? "1" : "2");
        ServiceResult<RegistrationResponseWithGoogleAccount> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.REGISTER_WITH_GOOGLE.ordinal()),
                data, new TypeReference<ServiceResult<RegistrationResponseWithGoogleAccount>>() {
                }, false);
        return result;
    }

    /**
     * Sends email and region code to VALIDET_BY_EMAIL and returns the string body.
     */
    @Override
    public ServiceResult<String> requestValidateByEmail(String email, String regionCode, boolean isRtmp) {

        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("regionCode", regionCode);
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.VALIDET_BY_EMAIL.ordinal()),
                data, new TypeReference<ServiceResult<String>>() {
                }, isRtmp);
        return result;
    }

    /**
     * Posts the map as an application/x-www-form-urlencoded body and returns the raw reply bytes.
     * Reply read errors are logged, not thrown.
     */
    protected synchronized byte[] sendPost(String url, Map<String, String> dataContent) throws IOException {

        // The map must be non-null, and URLEncoder.encode throws NullPointerException for a null
        // value, so any null field makes getResponse return null. HashMap callers get their fields
        // in no fixed order.
        StringBuffer sb = new StringBuffer();
        Set<Map.Entry<String, String>> set = dataContent.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue()));
            sb.append("&");
        }
        // The trailing "&" is kept; for example, {a: "x y"} becomes "a=x+y&".
        String postBody = sb.toString();

        // Content-Length is taken from the UTF-8 byte count, not the character count, so non-ASCII
        // values still get the right length.
        byte[] postData = postBody.getBytes("UTF-8");
        int postDataLength = postData.length;
        URL url1 = new URL(url);
        HttpURLConnection conn;
        if (IS_SERVER_HTTPS) {
            HttpsURLConnection connection = (HttpsURLConnection) url1.openConnection();
            conn = connection;
        } else {
            conn = (HttpURLConnection) url1.openConnection();
        }
        // The only send method here that sets timeouts: 20 seconds to connect and 20 seconds
        // between reads.
        conn.setConnectTimeout(DEFAULT_CONNECTION_TIME_OUT);
        conn.setReadTimeout(DEFAULT_CONNECTION_TIME_OUT);
        // Redirects are not followed, so a 3xx reply has no body for getInputStream and ends in
        // the logged read failure below.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        // The newer server gets the id and token headers; otherwise Basic auth is used, and it is
        // skipped when the credentials are empty.
        if (IS_NEW_SERVER_ENABLED) {
            conn.setRequestProperty("x-access-number", ZangiEngineUtils.getCurrentRegisteredUserId());
            conn.setRequestProperty("x-access-token", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
            // The one-shot prefix flag is cleared as it is used; this method is synchronized, so
            // two posts can't both take it.
            if (isAccsesPrefix) {
                isAccsesPrefix = false;
                conn.setRequestProperty("x-access-prefix", ProjectWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal()));
            }
        } else {
            setAuthorizationOnRequest(conn);
        }
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        conn.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        // Opening the output stream starts the connection; if that throws, the exception goes to
        // getResponse, which returns null.
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        InputStream in = null;
        try {
            wr.write(postData);
            wr.close();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();


            int chunk = 0;
            byte[] data = new byte[1024];
            // Any failure while reading the reply, including an error status, is only logged, so
            // whatever bytes arrived are returned, possibly none.
            try {
                in = conn.getInputStream();
                while ((chunk = in.read(data, 0, data.length)) != -1) {
                    bout.write(data, 0, chunk);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }

            bout.flush();

            // The finally block below still closes the input and disconnects after this return
            // value is computed.
            return bout.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
            conn.disconnect();
        }
    }

    /**
     * Posts dataContent as a UTF-8 body with no Content-Type header and no x-access-prefix. Unlike
     * sendPost, read errors go to the caller, and getResponseByteData turns them into null.
     */
    protected synchronized byte[] sendPostByteData(String url, String dataContent) throws IOException {

        // A null dataContent throws NullPointerException here, before any connection is opened.
        byte[] postData = dataContent.getBytes("UTF-8");
        int postDataLength = postData.length;
        URL url1 = new URL(url);
        HttpURLConnection conn;
        if (IS_SERVER_HTTPS) {
            HttpsURLConnection connection = (HttpsURLConnection) url1.openConnection();
            conn = connection;
        } else {
            conn = (HttpURLConnection) url1.openConnection();
        }
        conn.setDoOutput(true);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        // Same header choice as sendPost: id and token for the newer server, Basic auth otherwise.
        if (IS_NEW_SERVER_ENABLED) {
            conn.setRequestProperty("x-access-number", ZangiEngineUtils.getCurrentRegisteredUserId());
            conn.setRequestProperty("x-access-token", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
        } else {
            setAuthorizationOnRequest(conn);
        }
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        conn.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        conn.setUseCaches(false);

        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        InputStream in = null;
        try {
            wr.write(postData);
            wr.close();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();


            int chunk = 0;
            byte[] data = new byte[16 * 1024];
            in = conn.getInputStream();
            // Reads in 16 KB chunks until end of stream; the finally block closes the stream and
            // disconnects on every path after the write.
            while ((chunk = in.read(data, 0, data.length)) != -1) {
                bout.write(data, 0, chunk);
            }

            bout.flush();

            return bout.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
            conn.disconnect();
        }
    }

    /**
     * Sends the QR content with a username and password over the chosen transport.
     */
    @Override
    public ServiceResult<String> sendQR(String qr, String u_name, String pass, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();

        data.put("qrcode", qr);
        data.put("username", u_name);
        data.put("password", pass);
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.QR_CODE.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return result;
    }

    /**
     * Sends recipient and message text to SEND_SMS and returns the string body.
     */
    @Override
    public ServiceResult<String> sendSms(String to, String message, boolean isRtmp) {
        Map<String, String> data = new HashMap<>();
        data.put("to", to);
        data.put("message", message);
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SEND_SMS.ordinal()), data, new
                TypeReference<ServiceResult<String>>() {
                }, isRtmp);

        return result;
    }

    /**
     * friends and user are each serialized to a JSON string field; promotionId is sent as is.
     */
    @Override
    public ServiceResult<Boolean> sendUserFrend(List<ListItem> friends, ListItem user, String promotionId, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();

        data.put("friends", mapper.writeValueAsString(friends));
        data.put("user", mapper.writeValueAsString(user));
        data.put("promotionId", promotionId);
        ServiceResult<Boolean> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.FB_SHARE.ordinal()), data, new TypeReference<ServiceResult<Boolean>>() {
        }, isRTMP);
        return result;
    }

    /**
     * The ISO code is sent under "country" to mark that roaming number active.
     */
    @Override
    public ServiceResult<String> setActiveRoamingNumberByIso(String iso, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        data.put("country", iso);
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SET_ROAMING_ACTIVE_ISO.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return result;
    }

    /**
     * Always sent over the non-HTTP transport, so it needs signalling registration; the boolean is
     * sent as "1" or "0".
     */
    @Override
    public ServiceResult<Boolean> setJoinSettings(boolean joinCount) throws IOException {
        Map<String, String> data = new HashMap<>();
        data.put("join", joinCount ? "1" : "0");
        ServiceResult<Boolean> res = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SET_USER_SETTINGS.ordinal()), data, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
        return res;
    }

    /**
     * Always sent over HTTP, with the code in the "password" field.
     */
    @Override
    public ServiceResult<SignInResponse> setPassword(String verifyCode) {
        Map<String, String> data = new HashMap<>();
        data.put("password", verifyCode);

        ServiceResult<SignInResponse> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SET_PASSWORD.ordinal()), data, new TypeReference<ServiceResult<SignInResponse>>() {
        }, false);
        return result;
    }

    /**
     * password must be non-null and is left out when empty. The code goes under the lower-case
     * field "verifycode", and both branches send the same request.
     */
    @Override
    public ServiceResult<SignInResponse> setVerifyCall(String username, String password, String verifyCode, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("username", username);
        if (password.length() != 0) {
            data.put("password", password);
        }

        data.put("verifycode", verifyCode);
        ServiceResult<SignInResponse> result;
        if (SEND_REQUEST_BY_ZANGI_PATH) {
            result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SET_VERIFY_CALL.ordinal()), data, new TypeReference<ServiceResult<SignInResponse>>() {
            }, isRTMP);
            return result;
        } else {
            result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SET_VERIFY_CALL.ordinal()), data, new TypeReference<ServiceResult<SignInResponse>>() {
            }, isRTMP);
            return result;
        }
    }

    /**
     * facebookId is sent under "fbId".
     */
    @Override
    public ServiceResult<Boolean> shareAndGetFreeSticker(String username, String action, String stId, String facebookId, boolean isRTMP) throws IOException {
        Map<String, String> data = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        data.put("username", username);
        data.put("action", action);
        data.put("stId", stId);
        data.put("fbId", facebookId);
        ServiceResult<Boolean> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.FB_STSHARE.ordinal()), data, new TypeReference<ServiceResult<Boolean>>() {
        }, isRTMP);
        return result;
    }

    /**
     * Same device fields as signInByPassword, but the account is named by email.
     */
    @Override
    public ServiceResult<SignInResponse> signInByEmailPassword(final String email, final String password, final String deviceToken, final String deviceName, final String platformVersion, final String appVersion, final String engineVersion, final String language, final String platform, final String pushToken, boolean isRtmp) {
        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("password", password);
        data.put("device_token", deviceToken);
        data.put("device_name", deviceName);
        data.put("platform_version", platformVersion);
        data.put("app_version", appVersion);
        data.put("engine_version", engineVersion);
        data.put("language", language);
        data.put("platform", platform);
        data.put("pushToken", pushToken);
        data.put("dev", IS_DEBUG ? "1" : "0");
        ServiceResult<SignInResponse> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SIGN_IN_BY_EMAIL_PASSWORD.ordinal()),
                data, new TypeReference<ServiceResult<SignInResponse>>() {
                }, isRtmp);
        return result;
    }

    /**
     * Sends username and password plus device details to SIGN_IN_BY_PASSWORD; dev comes from
     * IS_DEBUG.
     */
    @Override
    public ServiceResult<SignInResponse> signInByPassword(String username, String password, final String deviceToken, final String deviceName, final String platformVersion, final String appVersion, final String engineVersion, final String language, final String platform, final String pushToken, boolean isRtmp) {
        Map<String, String> data = new HashMap<>();
        data.put("username", username);
        data.put("password", password);
        data.put("device_token", deviceToken);
        data.put("device_name", deviceName);
        data.put("platform_version", platformVersion);
        data.put("app_version", appVersion);
        data.put("engine_version", engineVersion);
        data.put("language", language);
        data.put("platform", platform);
        data.put("pushToken", pushToken);
        data.put("dev", IS_DEBUG ? "1" : "0");
        ServiceResult<SignInResponse> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SIGN_IN_BY_PASSWORD.ordinal()),
                data, new TypeReference<ServiceResult<SignInResponse>>() {
                }, isRtmp);
        return result;
    }

    /**
     * Only logs and returns false; it releases nothing.
     */
    @Override
    public boolean stop() {
        Log.i(TAG, "stop");
        return false;
    }

    /**
     * Uses the older field names, deviceID and android=true, whatever the server mode.
     */
    @Override
    public ServiceResult<String> unRegisterPushNotification(String deviceId, boolean isRTMP) {
        Log.i(TAG, "unRegisterPushNotification");

        Map<String, String> data = new HashMap<>();
        data.put("deviceID", deviceId);
        data.put("android", "true");
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.UNREGISTER_PUSH_NOTIFICATION.ordinal()), data, new
                TypeReference<ServiceResult<String>>() {
                }, isRTMP);
        return result;
    }

    /**
     * Posts the contacts as a raw JSON array through getResponseByteData and logs the full body
     * first.
     */
    @Override
    public ServiceResult<List<Contact>> updateContacts(Collection<Contact> contacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String jsonBody = mapper.writeValueAsString(contacts);
        Log.i(TAG, "sxal -> " + jsonBody);
        ServiceResult<List<Contact>> response = getResponseByteData(ProjectWrapper.getUrlByType(UrlConfigType.UPDATE_CONTACTS.ordinal()), jsonBody, new TypeReference<ServiceResult<List<Contact>>>() {
        });

        return response;
    }

    /**
     * amount and currency are added only when both are non-null; if either is missing, both are
     * left out. Always sent over HTTP.
     */
    @Override
    public ServiceResult<Boolean> uploadSubscriptionData(String _packName, String _prodId, String _token, String _amount, String _curr) throws IOException {
        Map<String, String> data = new HashMap<>();
        data.put("packageName", _packName);
        data.put("productId", _prodId);
        data.put("token", _token);
        if ((_amount != null) && (_curr != null)) {
            data.put("amount", _amount);
            data.put("currency", _curr);
        }
        ServiceResult<Boolean> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.SUBSCRIPTION.ordinal()), data, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
        return result;
    }

    /**
     * Same fields as uploadSubscriptionData, but sent to ANDROID_PURCHASES over the non-HTTP
     * transport, so it needs signalling registration.
     */
    public ServiceResult<Boolean> validatePurchase(String _packName, String _prodId, String _token, String _amount, String _curr) throws IOException {
        Map<String, String> data = new HashMap<>();
        data.put("packageName", _packName);
        data.put("productId", _prodId);
        data.put("token", _token);
        if ((_amount != null) && (_curr != null)) {
            data.put("amount", _amount);
            data.put("currency", _curr);
        }
        ServiceResult<Boolean> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.ANDROID_PURCHASES.ordinal()), data, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
        return result;
    }

    /**
     * Sends android=1 along with the user, language, audio and country fields to GET_VERIFY.
     */
    @Override
    public ServiceResult<String> verifyNumberNewAudio(String username, String language, String countryCode, String audio, boolean isRTMP) {
        Map<String, String> data = new HashMap<>();
        data.put("username", username);
        data.put("language", language);
        data.put("audio", audio);
        data.put("android", "1");
        data.put("countryCode", countryCode);
        ServiceResult<String> result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_VERIFY.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return result;
    }

    /**
     * Same GET_VERIFY URL as verifyNumberNewAudio. The newer server gets country and region codes,
     * the older one gets the language.
     */
    @Override
    public ServiceResult<String> verifyNumberNewSMS(String phone, String countryCode, String language, String regionCode, boolean isRTMP) {
        ServiceResult<String> result = null;
        Map<String, String> data = new HashMap<>();
        data.put("username", phone);
        if (IS_NEW_SERVER_ENABLED) {
            data.put("countryCode", countryCode);
            data.put("regionCode", regionCode);
        } else {
            data.put("language", language);
        }
        result = getResponse(ProjectWrapper.getUrlByType(UrlConfigType.GET_VERIFY.ordinal()), data, new TypeReference<ServiceResult<String>>() {
        }, isRTMP);
        return result;
    }

    /**
     * Does no setup and returns false.
     */
    @Override
    public boolean start() {
        return false;
    }
}
