/*
 * Tests the PIN step of registration against the backend that AppStart.backend() returns, reading
 * the PIN that backend last sent for a number. pinScreenFor puts the country code, ISO and number
 * on a fresh RegistrationActivity and then shows the PIN step. Each test then polls with
 * RegistrationJobsTest.await until the PIN exists before acting on the screen. One test checks
 * that a wrong PIN leaves no access token and that the right one leads on to the password step.
 * The other checks that changing the number during the countdown returns to the number screen for
 * good.
 */
package com.zalrebex.project.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.screens.sms.ChatMediaJobsTest;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The PIN screen requests a PIN for the number and signs in with it. */
@RunWith(RobolectricTestRunner.class)
public class EnterPinJobsTest {

    @Test
    public void pinScreenRequestsAPinAndSignsInWithItAfterAWrongOne() throws Exception {
        backend.Backend server = AppStart.backend();
        RegistrationActivity screen = pinScreenFor("2025550162");
        // The backend keys PINs by country code plus number, so "1" and "2025550162" give
        // "12025550162"; the PIN is sent asynchronously, hence the poll.
        RegistrationJobsTest.await(() -> server.lastPin("12025550162") != null);
        String pin = server.lastPin("12025550162");

        EditText pinField = screen.findViewById(R.id.pin_code);
        // The wrong PIN must differ from the real one: a real "0000" gets "1111", any other PIN
        // gets "0000".
        pinField.setText(pin.equals("0000") ? "1111" : "0000");
        ((AlertDialog) RegistrationJobsTest.newDialogAfter(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The configuration entry that a sign-in fills with the access token stays empty, so the
        // wrong PIN signed nobody in.
        assertEquals("", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));

        // Only the text is set and no button is pressed, so typing the full PIN by itself submits
        // it.
        pinField.setText(pin);
        RegistrationJobsTest.await(() -> screen.getSupportFragmentManager().findFragmentByTag(RegistrationActivity.StackEnum.CREATE_PASSWORD_SCREEN.name()) != null);
        assertTrue(ZangiEngine.getInstance().getConfigurationService()
                .getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "").length() > 0);
    }

    @Test
    public void changingTheNumberWhileThePinCountdownRunsGoesBackToTheNumberScreen() throws Exception {
        backend.Backend server = AppStart.backend();
        RegistrationActivity screen = pinScreenFor("2025550165");
        // Waiting for "90" on the timer means the countdown has started, so the tap below happens
        // while it runs.
        RegistrationJobsTest.await(() -> server.lastPin("12025550165") != null
                && "90".equals(((TextView) screen.findViewById(R.id.timer_text)).getText().toString()));

        View changeNumber = screen.findViewById(R.id.change_number_textview);
        // The tap is dispatched by position on the decor view, so the view must be laid out with a
        // real size or the touch would miss it.
        assertTrue(changeNumber.isShown() && changeNumber.getWidth() > 0 && changeNumber.getHeight() > 0);
        ChatMediaJobsTest.fingerTap(screen.getWindow().getDecorView(), changeNumber);
        // Idling lets countdown ticks that fire after the switch run before the assertions, so a
        // tick that reopened or touched the PIN step would show up here.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the countdown's next ticks
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag(RegistrationActivity.StackEnum.ENTER_USER_ID.name()).isResumed());
        // The PIN step must be removed, not just hidden under the number screen.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(RegistrationActivity.StackEnum.PIN_CODE.name()));
    }

    /** The number as EnterUserIDFragment.endWork hands it on (US), then the PIN screen. */
    private static RegistrationActivity pinScreenFor(String number) {
        RegistrationActivity screen = RegistrationJobsTest.openRegistration();
        // The values are set before show, so the PIN step starts with a complete US number.
        screen.setCountryCode("1");
        screen.setCountryIso("US");
        screen.setUserNumber(number);
        screen.show(RegistrationActivity.StackEnum.PIN_CODE);
        return screen;
    }
}
