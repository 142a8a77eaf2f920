/*
 * Tests number registration through the registration service: getVerify asks the backend to issue
 * a pin, and checkPinCode accepts only that pin. The await helper hands each request a callback
 * and pumps the main looper until onPostExecute stores the result, waiting at most 20 seconds. The
 * backend's lastPin reads the pin it issued for the full number, country code followed by number,
 * so the test needs no SMS.
 */
package com.zalrebex.project.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.SignInResponse;
import com.zalrebex.project.core.services.IHttpRegistrationService;
import com.zalrebex.project.core.utils.Constants;
import java.util.function.Consumer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A new number registers against the backend stand-in as EnterPinFragment does it. */
@RunWith(RobolectricTestRunner.class)
public class HttpRegistrationServiceImplTest {

    /**
     * Runs once before any test, so the registration calls have a backend to reach.
     */
    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    /** Runs a request and waits (bounded) for its result, posted to the main looper. */
    private static ServiceResult<?> await(Consumer<IRegistrationRequestsCallBack> request) throws Exception {
        // One-slot arrays let the anonymous callback hand back its result and a done flag, since
        // it may only capture effectively final locals.
        ServiceResult<?>[] result = new ServiceResult<?>[1];
        boolean[] done = new boolean[1];
        request.accept(new IRegistrationRequestsCallBack() {
            @Override
            public Object onPreExecute() {
                // Nothing is needed before the request, so onPreExecute returns null.
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> r) {
                result[0] = r;
                done[0] = true;
                return null;
            }
        });
        // Tasks posted to Robolectric's main looper run only when the test idles it, so each round
        // runs them and then sleeps 10 ms, until the callback has fired or 20 seconds have passed.
        for (long end = System.currentTimeMillis() + 20_000; !done[0] && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails here on a timeout, rather than returning a null result to the caller.
        assertTrue("no answer in time", done[0]);
        return result[0];
    }

    private static ServiceResult<?> checkPin(String userId, String pin) throws Exception {
        IHttpRegistrationService service = Engine.getInstance().getRegistrationService();
        // The same device and app arguments are used for every call; only the user id and pin
        // change between calls.
        return await(cb -> service.checkPinCode(userId, pin, "device-1", "robolectric", "15", "1.6.9", "1.0", "en",
                "2", "35", "", false, null, "374", "AM", Constants.IS_DEBUG, cb));
    }

    @Test
    public void newNumberRegistersWithTheIssuedPinOnly() throws Exception {
        IHttpRegistrationService service = Engine.getInstance().getRegistrationService();
        // Number "91234567" with country code "374" gives the full number "37491234567" used
        // below.
        ServiceResult<?> verify = await(cb -> service.getVerify("91234567", "374", "en", "AM", false, cb));
        assertTrue(verify.isOk());
        String pin = AppStart.backend().lastPin("37491234567");
        assertNotNull(pin);

        // Picks a pin that differs from the issued one: "1111" if the issued pin is "0000",
        // otherwise "0000".
        String wrong = pin.equals("0000") ? "1111" : "0000";
        ServiceResult<?> refused = checkPin("37491234567", wrong);
        assertFalse(refused.isOk());
        // The refusal carries this exact message.
        assertEquals("Pin code is not valid", refused.getMessage());

        // The issued pin still works after the wrong attempt.
        ServiceResult<?> signedIn = checkPin("37491234567", pin);
        assertTrue(signedIn.isOk());
        // A successful check returns a SignInResponse with a non-empty access token.
        String token = ((SignInResponse) signedIn.getBody()).getAccessToken();
        assertNotNull(token);
        assertNotEquals("", token);
    }
}
