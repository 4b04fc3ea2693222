package com.milatro.stringeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import backend.Portals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.milatro.MilatroClient;
import com.milatro.stringeeapp.activity.LoginActivity;
import com.milatro.stringeeapp.activity.MainActivity;
import com.milatro.stringeeapp.activity.QRCodeActivity;
import com.milatro.stringeeapp.activity.StartActivity;
import com.milatro.stringeeapp.common.Common;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Runs the app's screens as a user does, against the stand-in backend. */
final class AppRun {

    private AppRun() {
    }

    /** Runs the main looper until the condition holds (Volley and the SDK answer on other threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the given class and builds it. */
    static <T extends Activity> T follow(Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> (next[0] = nextStarted()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static <T extends View> T view(Activity activity, int id) {
        T view = activity.findViewById(id);
        assertNotNull(view);
        return view;
    }

    static void type(Activity activity, int id, String text) {
        AppRun.<TextView>view(activity, id).setText(text);
    }

    static void click(Activity activity, int id) {
        assertTrue(view(activity, id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return AppRun.<TextView>view(activity, id).getText().toString();
    }

    /** The row views of a list (RecyclerView) on screen. */
    static ViewGroup rows(Activity activity, int id) {
        return (ViewGroup) AppRun.<ViewGroup>view(activity, id).getChildAt(0);
    }

    static String hotlineRow(Activity activity, int i) {
        return ((TextView) rows(activity, R.id.rv_hotline).getChildAt(i).findViewById(R.id.tv_hotline)).getText().toString();
    }

    /** Enters the phone (or e-mail) on the start screen and waits for the code screen. */
    static StartActivity requestCode(String phone) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        type(start, R.id.et_phone, phone);
        click(start, R.id.btn_login);
        waitFor("code screen", () -> start.getSupportFragmentManager().findFragmentByTag("AUTHENTICATION") != null);
        return start;
    }

    /** Types the code the stand-in sent, as the user reads it from the SMS. */
    static void enterCode(StartActivity start, String code) {
        type(start, R.id.v_code, code);
    }

    /**
     * Signs a new user in (phone, code, name) with the camera allowed; MainActivity opens with
     * the QR scanner started over it.
     */
    static MainActivity signIn(String phone, String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StartActivity start = requestCode(phone);
        enterCode(start, Portals.sentCode(phone));
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.et_name, name);
        click(login, R.id.btn_next);
        return follow(MainActivity.class);
    }

    /** Builds the QR screen MainActivity started, hands it a scanned text and returns its result. */
    static QRCodeActivity scan(FragmentActivity main, String text) {
        QRCodeActivity qr = follow(QRCodeActivity.class);
        qr.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return qr;
    }

    /** Scans a portal's QR code and hands the scanner's result back to MainActivity. */
    static void addPortal(FragmentActivity main, String id, String name, String domain) {
        QRCodeActivity qr = scan(main, "{\"portal_id\":\"" + id + "\",\"portal_name\":\"" + name
                + "\",\"portal_domain\":\"" + domain + "\"}");
        waitFor("scanner result", qr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        shadowOf(main).receiveResult(qr.getIntent(), Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        waitFor("portal " + id + " connected", () -> connected(id));
    }

    static boolean connected(String portalId) {
        MilatroClient client = Common.milatroClientMap.get(portalId);
        return client != null && client.isConnected();
    }

    /** Disconnects what a test left connected; the maps are process-wide. */
    static void reset() {
        for (MilatroClient client : Common.milatroClientMap.values()) {
            if (client != null) {
                client.disconnect();
            }
        }
        Common.milatroClientMap.clear();
        Common.milatroCallmap.clear();
        Common.count = 0;
        Common.portalFragmentIsShow = false;
    }
}
