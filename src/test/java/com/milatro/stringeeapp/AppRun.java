package com.milatro.stringeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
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
import com.milatro.stringeeapp.common.PrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app's screens as a user does, against the stand-in backend. */
final class AppRun {

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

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
        ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).setup();
        CONTROLLERS.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The user comes back to an activity that was covered. */
    static void resume(Activity activity) {
        CONTROLLERS.get(activity).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user leaves an activity, which is closed. */
    static void leave(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().destroy();
    }

    static String pref(String key) {
        return PrefUtils.getInstance(RuntimeEnvironment.getApplication()).getString("com.milatro.milatro_app." + key, "");
    }

    /** Pulls the hotline list down far enough to refresh it. */
    static void pull(Activity activity) {
        View list = view(activity, R.id.srl_hotline);
        float end = 10 + 100 * list.getResources().getDisplayMetrics().density;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, end, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, end, 0));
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

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** One tab of MainActivity: 0 history, 1 hotlines, 2 settings. */
    static View tab(Activity main, int index) {
        return AppRun.<ViewGroup>view(main, R.id.v_pager).getChildAt(index);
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
        submit(start, phone);
        return start;
    }

    static void submit(StartActivity start, String phone) {
        type(start, R.id.et_phone, phone);
        click(start, R.id.btn_login);
        waitFor("code screen", () -> start.getSupportFragmentManager().findFragmentByTag("AUTHENTICATION") != null);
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

    /** The text of a portal's QR code. */
    static String portalCode(String id, String name, String domain) {
        return "{\"portal_id\":\"" + id + "\",\"portal_name\":\"" + name + "\",\"portal_domain\":\"" + domain + "\"}";
    }

    /** The camera of the QR screen MainActivity started reads a text. */
    static QRCodeActivity scan(String text) {
        QRCodeActivity qr = follow(QRCodeActivity.class);
        qr.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return qr;
    }

    /** Scans a portal's QR code and hands the scanner's result back to MainActivity. */
    static void addPortal(FragmentActivity main, String id, String name, String domain) {
        scanned(main, scan(portalCode(id, name, domain)), id);
    }

    static void scanned(FragmentActivity main, QRCodeActivity qr, String id) {
        waitFor("scanner result", qr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        shadowOf(main).receiveResult(qr.getIntent(), Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        waitFor("portal " + id + " connected", () -> connected(id));
    }

    /** The portal's client is signed in to the signalling stand-in (the SDK sets its user id last). */
    static boolean connected(String portalId) {
        MilatroClient client = Common.milatroClientMap.get(portalId);
        return client != null && client.isConnected() && client.getUserId() != null;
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
        Common.portalFragmentIsShow = false;
        CONTROLLERS.clear();
    }
}
