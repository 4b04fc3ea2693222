/*
 * Runs the app's screens under Robolectric the way a user would, against one backend that serves
 * every test in the class and is started and stopped once. The helpers type into views, click,
 * wait for the next started activity and build it, and idle the main looper while network and SDK
 * replies arrive on other threads; the backend's sentCode supplies the code a user would read from
 * the message. Preferences are read by key, and a portal counts as connected when its SDK client
 * is connected with a user id. After each test every client is disconnected and the process-wide
 * maps are cleared, so tests do not share a connection.
 */
package com.milatro.stringeeapp;

import static com.milatro.stringeeapp.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import backend.Backend;
import backend.Portals;

import com.milatro.stringeeapp.activity.AlertActivity;
import com.milatro.stringeeapp.activity.LoginActivity;
import com.milatro.stringeeapp.activity.MainActivity;
import com.milatro.stringeeapp.activity.SplashActivity;
import com.milatro.stringeeapp.activity.StartActivity;
import com.milatro.stringeeapp.activity.UpdateUserActivity;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Sign in, profile, log out and forced sign-out from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Static so the one backend is shared by all tests; each test uses its own phone number so the
     * users do not clash.
     */
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new Backend().start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Needed because the client and call maps are static and would carry connections into the next
     * test.
     */
    @After
    public void disconnect() {
        reset();
    }

    @Test
    public void startScreenChecksTheInputAndSignsInByEmail() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Submitting an empty field shows the empty-input message.
        click(start, R.id.btn_login);
        assertEquals(start.getString(R.string.empty_phone), text(start, R.id.tv_wrong));
        // 321 characters is one over the limit named by the message.
        type(start, R.id.et_phone, "0".repeat(321));
        click(start, R.id.btn_login);
        assertEquals(start.getString(R.string.no_more_than_320), text(start, R.id.tv_wrong));
        // The button is still clickable after a refusal, so the loop can submit again.
        assertTrue(view(start, R.id.btn_login).isClickable());
        // A bare word, a number in international form and an address without a domain suffix are
        // each refused with the same message; the input is the assertion message, so a failure
        // names it.
        for (String bad : new String[] {"lan", "+84912000010", "lan@example"}) {
            type(start, R.id.et_phone, bad);
            click(start, R.id.btn_login);
            assertEquals(bad, start.getString(R.string.wrong_phone), text(start, R.id.tv_wrong));
        }
        // Spaces are dropped: the stand-in gets the plain number and sends it a code.
        submit(start, "0912 000 011");
        assertTrue(Portals.sentCode("0912000011") != null);
        // Back plus an idle looper removes the code screen fragment.
        start.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(start.getSupportFragmentManager().findFragmentByTag("AUTHENTICATION"));

        // The camera is allowed so that the QR scanner opened over the main screen can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        submit(start, "lan@example.com");
        enterCode(start, Portals.sentCode("lan@example.com"));
        LoginActivity login = follow(LoginActivity.class);
        // A name of spaces only counts as empty and keeps the user on this screen.
        type(login, R.id.et_name, "   ");
        click(login, R.id.btn_next);
        assertEquals(View.VISIBLE, view(login, R.id.tv_empty_name).getVisibility());
        // Surrounding spaces are trimmed before the name is shown on the main screen.
        type(login, R.id.et_name, " Lan Pham ");
        click(login, R.id.btn_next);
        MainActivity main = follow(MainActivity.class);
        assertEquals("Lan Pham", text(main, R.id.tv_username));
        assertEquals("lan@example.com", text(main, R.id.tv_email));
        assertEquals("1.0.2", text(main, R.id.tv_version));
        // Signing in stores an auth token that log-out must clear.
        assertFalse(pref("auth_token").isEmpty());
        // With no portal added there is nothing to log out of: the start screen comes back at once.
        logOut(main);
        assertEquals("", pref("auth_token"));
    }

    @Test
    public void codeScreenHandlesWrongAndExpiredCodesResendAndBack() {
        String phone = "0912000003";
        StartActivity start = requestCode(phone);
        String code = Portals.sentCode(phone);
        // Picks a code that surely differs from the one sent.
        enterCode(start, code.equals("0000") ? "1111" : "0000");
        waitFor("wrong code", () -> view(start, R.id.tv_wrong_code).getVisibility() == View.VISIBLE);
        assertEquals(start.getString(R.string.wrong_code), text(start, R.id.tv_wrong_code));
        // Two seconds after the wrong code, the entered code is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", text(start, R.id.v_code));

        // Resend opens once the minute has run out; the new code is sent already expired.
        assertFalse(view(start, R.id.v_resend).isClickable());
        // Sixty seconds of looper time open resend; the property is cleared in finally so later
        // codes are valid again even if the wait fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        System.setProperty("backend.codeValidSeconds", "-1");
        try {
            click(start, R.id.v_resend);
            waitFor("resent", () -> text(start, R.id.tv_wrong_code).equals(start.getString(R.string.resend_code_done)));
        } finally {
            System.clearProperty("backend.codeValidSeconds");
        }
        enterCode(start, Portals.sentCode(phone));
        waitFor("expired code", () -> text(start, R.id.tv_wrong_code).equals(start.getString(R.string.expired_code)));

        // Back closes the code screen without starting another activity.
        click(start, R.id.btn_back);
        assertNull(start.getSupportFragmentManager().findFragmentByTag("AUTHENTICATION"));
        assertNull(nextStarted());

        // The code is sent after the user switched away: the code screen is there on return. The
        // screen then closes during the countdown, which stops with it.
        ActivityController<StartActivity> away = Robolectric.buildActivity(StartActivity.class).setup();
        type(away.get(), R.id.et_phone, phone);
        assertTrue(view(away.get(), R.id.btn_login).performClick());
        // Instance state is saved after stop, so the code screen fragment arrives while the
        // activity is stopped; the test then checks it is there.
        away.pause().stop().saveInstanceState(new Bundle());
        waitFor("code screen", () -> away.get().getSupportFragmentManager().findFragmentByTag("AUTHENTICATION") != null);
        away.destroy();
        // The countdown keeps running on the looper after destroy; the test passes if this idle
        // raises nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void logOutUnregistersPushAndTheUserSignsInAgain() {
        String phone = "0912000004";
        MainActivity main = signIn(phone, "Minh");
        // The QR button opens the scanner again for the second portal.
        addPortal(main, "101", "Acme Support", "acme");
        click(main, R.id.btn_qr);
        addPortal(main, "102", "Globex", "globex");
        // Each portal's push token is stored under a key ending in its id.
        waitFor("push tokens registered", () -> !pref("firebase.token.101").isEmpty() && !pref("firebase.token.102").isEmpty());
        // The backend holds exactly the two tokens this user registered.
        assertEquals(2, backend.signal.pushTokens().stream().filter(t -> t.userId.equals(phone)).count());
        // Kept to show that signing in again issues a different token.
        String firstToken = pref("auth_token");

        // Every portal's client unregisters its push token and disconnects, the current one
        // (Globex) and the one connected again for it (Acme).
        logOut(main);
        assertFalse(connected("101") || connected("102"));
        waitFor("push token dropped", () -> backend.signal.pushTokens().stream().noneMatch(t -> t.userId.equals(phone)));
        waitFor("signalling closed", () -> backend.signal.connectionsOf(phone).isEmpty());
        assertEquals("", pref("user_id"));
        // Log-out starts the splash screen, which after a second starts the start screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A returning user skips the name screen; the new auth token is the one sent, so a stored
        // portal is picked, refreshed from the stand-in and connected again.
        StartActivity start = requestCode(phone);
        enterCode(start, Portals.sentCode(phone));
        MainActivity again = follow(MainActivity.class);
        assertNotEquals(firstToken, pref("auth_token"));
        // The stored current portal reconnects, and both hotlines appear, one for each portal
        // added before.
        waitFor("hotlines", () -> connected(pref("current.portal_id")) && rows(again, R.id.rv_hotline).getChildCount() == 2);
        assertEquals("Minh", text(again, R.id.tv_username));
        // Signing in again leads only to the main screen, with no scanner or other screen after
        // it.
        assertNull(nextStarted());

        // With the other portal's client connected too, both are logged out through their clients.
        String other = pref("current.portal_id").equals("101") ? "102" : "101";
        // The other portal is connected with the call token stored for it in the database under
        // this user, so both clients are live at log-out.
        Utils.connectMilatro(again, new DatabaseHandler(again).getPortal(other, pref("user_id")).getCallToken(), other, false);
        waitFor("both connected", () -> connected("101") && connected("102"));
        logOut(again);
        assertFalse(connected("101") || connected("102"));
    }

    @Test
    public void refusedAuthTokenSignsOutToTheAlert() {
        // A new user without a portal yet: the scanned portal's login is refused.
        signIn("0912000009", "Hai");
        // An auth token the backend never issued, so the portal login after the scan is refused.
        PrefUtils.getInstance(RuntimeEnvironment.getApplication()).putString("com.milatro.milatro_app.auth_token", "not-issued-here");
        scan(portalCode("101", "Acme Support", "acme"));
        // Confirming the alert leads to the start screen with the user id already cleared.
        click(follow(AlertActivity.class), R.id.btn_ok);
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("", pref("user_id"));

        // With a portal: pulling its hotlines is refused.
        String phone = "0912000005";
        MainActivity main = signIn(phone, "Hoa");
        addPortal(main, "101", "Acme Support", "acme");
        waitFor("push token registered", () -> !pref("firebase.token.101").isEmpty());
        assertTrue(backend.signal.pushTokens().stream().anyMatch(t -> t.userId.equals(phone)));
        // This time the refusal comes from the hotline refresh started by pulling the list.
        PrefUtils.getInstance(main).putString("com.milatro.milatro_app.auth_token", "not-issued-here");
        pull(main);
        AlertActivity alert = follow(AlertActivity.class);
        // The refusal disconnects the portal's client, drops its push token and clears the auth
        // token before the alert is confirmed.
        assertFalse(connected("101"));
        waitFor("push token dropped", () -> backend.signal.pushTokens().stream().noneMatch(t -> t.userId.equals(phone)));
        assertEquals("", pref("auth_token"));
        click(alert, R.id.btn_ok);
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void profileNameIsEdited() {
        MainActivity main = signIn("0912000006", "Tuan");
        assertEquals("0912000006", text(main, R.id.tv_phone));
        click(main, R.id.btn_edit);
        UpdateUserActivity update = follow(UpdateUserActivity.class);
        assertEquals("Tuan", text(update, R.id.et_name));
        // The trailing space is trimmed from the saved name.
        type(update, R.id.et_name, "Tuan Le ");
        click(update, R.id.btn_update);
        assertEquals(update.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        // Half a second after the toast the update screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(update.isFinishing());
        // The main screen shows the new name only after it is resumed.
        resume(main);
        assertEquals("Tuan Le", text(main, R.id.tv_username));
    }

    /**
     * Confirms the log-out dialog, then waits for the splash screen and checks that the main
     * screen is closing.
     */
    private static void logOut(MainActivity main) {
        click(main, R.id.v_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(SplashActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void foregroundFollowsTheActivities() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is set while an activity is started and cleared once it is paused and stopped.
        assertTrue(Common.isInForeground);
        start.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Common.isInForeground);
    }
}
