/*
 * Drives the app's real screens through helpers statically imported from AppRun, such as signIn,
 * scan, addPortal, follow and waitFor, against one Backend started for the whole class. The first
 * test feeds the QR screen a non-portal text, an unknown portal and finally a PNG built with ZXing
 * and returned as a picked image. The second refreshes hotlines, adds a second portal and switches
 * back through the portal list. The third follows a deep link from sign-out through sign-in to the
 * call type dialog, then checks history, the portal detail screen and two list adapters. reset()
 * from AppRun runs after every test.
 */
package com.milatro.stringeeapp;

import static com.milatro.stringeeapp.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import backend.Backend;
import backend.Portals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milatro.stringeeapp.activity.LoginActivity;
import com.milatro.stringeeapp.activity.MainActivity;
import com.milatro.stringeeapp.activity.PortalDetailActivity;
import com.milatro.stringeeapp.activity.QRCodeActivity;
import com.milatro.stringeeapp.activity.SplashActivity;
import com.milatro.stringeeapp.activity.StartActivity;
import com.milatro.stringeeapp.adapter.CallLogAdapter;
import com.milatro.stringeeapp.adapter.HistoryAdapter;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.AgentNumber;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/** Portals and hotlines run from the app's screens against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PortalsTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new Backend().start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void disconnect() {
        reset();
    }

    @Test
    public void portalFromAPickedQrImageIsStoredConnectedAndShown() throws Exception {
        MainActivity main = signIn("0912000001", "Lan");
        QRCodeActivity qr = scan("not a portal");
        // A text that is not a portal code shows the wrong-QR label; after two seconds of looper
        // time it becomes INVISIBLE, which keeps its space in the layout.
        assertEquals(View.VISIBLE, view(qr, R.id.tv_wrong_qr).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, view(qr, R.id.tv_wrong_qr).getVisibility());
        // A portal the stand-in does not hold: an error, and the scanner stays.
        qr.handleResult(new Result(portalCode("999", "Nobody", "nobody"), null, null, BarcodeFormat.QR_CODE));
        // The error appears as a toast only after the Backend answers, so it is checked through
        // waitFor rather than at once.
        waitFor("error", () -> qr.getString(R.string.error_occured).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(qr.isFinishing());

        // An image from the gallery, decoded by the screen's own ZXing code.
        BitMatrix matrix = new QRCodeWriter().encode(portalCode("101", "Acme Support", "acme"), BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                // A set module in the matrix becomes a black pixel, 0, and every other pixel
                // white, 0xFFFFFF, giving a plain 240 by 240 image the screen's decoder can read
                // back.
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("portal", ".png");
        // The PNG lives only for the test run; deleteOnExit removes it when the JVM ends.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        click(qr, R.id.btn_image);
        // The image button must start an ACTION_GET_CONTENT picker; the test then answers it with
        // RESULT_OK and the file's Uri, as a gallery pick would.
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(qr).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        scanned(main, qr, "101");

        View hotlines = tab(main, 1);
        assertEquals("Acme Support", text(hotlines, R.id.tv_portal_name));
        assertEquals("acme.portal.example", text(hotlines, R.id.tv_link_portal));
        assertEquals(View.GONE, hotlines.findViewById(R.id.tv_no_hotline).getVisibility());
        // Numbers are stored in their national form and listed in order.
        assertEquals(2, rows(main, R.id.rv_hotline).getChildCount());
        assertEquals("02439991012", hotlineRow(main, 0));
        assertEquals("19001001", hotlineRow(main, 1));
        // The client signed in to the signalling stand-in with the portal's call token.
        assertEquals("0912000001", Common.milatroClientMap.get("101").getUserId());
        assertTrue(backend.signal.connections().stream().anyMatch(c -> c.getProjectId() == 101));
    }

    @Test
    public void hotlinesRefreshAndThePortalListSwitchesTheCurrentPortal() {
        MainActivity main = signIn("0912000007", "Binh");
        addPortal(main, "101", "Acme Support", "acme");
        DatabaseHandler db = new DatabaseHandler(main);
        // Emptying the stored hotlines first means the wait can only end once the pull to refresh
        // has written both numbers back from the Backend.
        db.deleteHotine("101");
        pull(main);
        waitFor("refreshed hotlines", () -> db.getHotline("101").size() == 2);
        assertEquals(2, rows(main, R.id.rv_hotline).getChildCount());

        click(main, R.id.btn_qr);
        // Scanning Globex makes it the current portal and drops Acme's connection, which the
        // portal list below restores.
        addPortal(main, "102", "Globex", "globex");
        assertFalse(connected("101"));
        assertEquals("Globex", text(tab(main, 1), R.id.tv_portal_name));

        click(main, R.id.v_portal);
        ViewGroup portals = rows(main, R.id.rv_portal);
        assertEquals(2, portals.getChildCount());
        assertEquals("Acme Support", text(portals.getChildAt(0), R.id.tv_portal_name));
        assertEquals("Globex", text(portals.getChildAt(1), R.id.tv_portal_name));
        // Rows follow the order the portals were added; clicking Acme's row reconnects 101,
        // disconnects 102, stores 101 as current.portal_id and removes the list, whose fragment
        // tag is PORTAL.
        assertTrue(portals.getChildAt(0).performClick());
        waitFor("Acme connected", () -> connected("101"));
        assertFalse(connected("102"));
        assertEquals("Acme Support", text(tab(main, 1), R.id.tv_portal_name));
        assertEquals("101", pref("current.portal_id"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PORTAL"));

        // The user leaves while a refresh runs; its answer finds the screen gone.
        pull(main);
        // The layout is taken before leave(main) so the check afterwards still reads the same
        // view's refreshing state.
        SwipeRefreshLayout refresh = view(main, R.id.srl_hotline);
        leave(main);
        waitFor("refresh answered", () -> !refresh.isRefreshing());
    }

    @Test
    public void deepLinkCallsAfterSignInAndHistoryShowsTheLatestCall() {
        String phone = "0912000008";
        // The hotline holds an encoded space, so "1900 1001" arrives and the call type dialog
        // below expects it as 19001001; the extension 205 is kept apart.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.portal.example/call?portal=101&hotline=1900%201001&extension=205"));
        // Confirms the manifest sends such https links to SplashActivity, the same entry point as
        // the launcher.
        assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // Nobody is signed in yet, so Splash routes to StartActivity and the call waits until
        // sign-in finishes.
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StartActivity start = follow(StartActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        submit(start, phone);
        // The code is read from the Backend's Portals for this phone, rather than typed as a user
        // would.
        enterCode(start, Portals.sentCode(phone));
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.et_name, "Chi");
        click(login, R.id.btn_next);
        // The pending call: the hotline's portal is looked up, logged in to and connected, and
        // the call type is asked for.
        MainActivity main = follow(MainActivity.class);
        Bundle call = callType(main);
        assertEquals("19001001", call.getString("hotline"));
        assertEquals("205", call.getString("extension"));
        assertEquals("101", ((Portal) call.getSerializable("portal")).getId());
        assertTrue(connected("101"));

        // Signed in, a link without an extension goes straight to the call type.
        link.setData(Uri.parse("https://acme.portal.example/call?portal=101&hotline=19001001"));
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity again = follow(MainActivity.class);
        assertNull(callType(again).getString("extension"));

        // Two calls, the older one read last: history shows the latest.
        long now = System.currentTimeMillis();
        // Both calls are logged for portal 101: the missed one a minute old with duration "0", the
        // outgoing one an hour old with 65000.
        saveCall(main, now - 60000, "call_missed", "0");
        saveCall(main, now - 3600000, "call_outgoing", "65000");
        resume(again);
        // The first child of rv_call_log is itself a group whose children are the shown calls, so
        // its child count is the number of history rows.
        ViewGroup history = (ViewGroup) ((ViewGroup) tab(again, 0).findViewById(R.id.rv_call_log)).getChildAt(0);
        assertEquals(1, history.getChildCount());
        View latest = history.getChildAt(0);
        assertEquals("Acme Support", text(latest, R.id.tv_portal_name));
        assertEquals(Utils.genTime(now - 60000), text(latest, R.id.tv_time));
        // Only one row shows for the two calls of portal 101, carrying the newer missed call's
        // time, and its duration "0" reads as an empty string.
        assertEquals("", text(latest, R.id.tv_duration));

        assertTrue(latest.performClick());
        // Durations read the same in a zone half an hour off the hour.
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30; the default is put back in finally so the change cannot leak
        // into later tests even if follow fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        PortalDetailActivity detail;
        try {
            detail = follow(PortalDetailActivity.class);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("acme.softphone-portal.example", text(detail, R.id.tv_link_portal));
        assertEquals(2, rows(detail, R.id.rv_hotline).getChildCount());
        ViewGroup calls = rows(detail, R.id.rv_history);
        assertEquals(2, calls.getChildCount());
        // 65000 ms is 65 seconds, shown as 01:05; the outgoing call is the second row, so rows
        // here run newest first.
        assertEquals("01:05", text(calls.getChildAt(1), R.id.tv_duration));
        ViewGroup agents = rows(detail, R.id.rv_agent_number);
        assertEquals(1, agents.getChildCount());
        // 205 is the agent number stored from the first link's extension; clicking it opens the
        // call type dialog with 205 as the number to call.
        assertEquals("205", text(agents.getChildAt(0), R.id.tv_hotline));
        assertTrue(agents.getChildAt(0).performClick());
        assertEquals("205", callType(detail).getString("hotline"));

        // A row view that showed the missed call, bound again to the outgoing one, loses the red.
        List<CallLog> logs = new DatabaseHandler(detail).getCallLog("101", pref("user_id"));
        RecyclerView.Adapter[] adapters = {new HistoryAdapter(detail, logs), new CallLogAdapter(detail, logs, pref("user_id"))};
        for (RecyclerView.Adapter adapter : adapters) {
            // Each adapter creates one holder and binds it to position 0 and then position 1, so
            // the same row view goes from the missed call to the outgoing one, as a recycled row
            // would.
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(detail), 0);
            adapter.onBindViewHolder(row, 0);
            adapter.onBindViewHolder(row, 1);
            TextView number = row.itemView.findViewById(R.id.tv_hotline);
            assertNotEquals(detail.getColor(R.color.red), number.getCurrentTextColor());
        }
        // The leading space is ignored: " Acme Support" gives the initials "AS".
        assertEquals("AS", Utils.getCharacterOfContact(" Acme Support"));

        // The same agent number in a second portal is stored for that portal too.
        link.setData(Uri.parse("https://globex.portal.example/call?portal=102&hotline=19002002&extension=205"));
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        callType(follow(MainActivity.class));
        // Agent numbers are looked up by portal and user, so 205 under 102 is an entry of its own
        // next to 205 under 101.
        List<AgentNumber> globex = new DatabaseHandler(main).getAgentNumber("102", pref("user_id"));
        assertEquals(1, globex.size());
        assertEquals("205", globex.get(0).getNumber());
    }

    /** The arguments of the call type dialog once it shows. */
    private static Bundle callType(androidx.fragment.app.FragmentActivity activity) {
        // A one-element array lets the lambda hand the found fragment out, since a lambda can only
        // capture effectively final locals.
        Fragment[] dialog = new Fragment[1];
        // The dialog is found by its CALL_TYPE tag; waitFor keeps checking until the fragment
        // manager holds it.
        waitFor("call type", () -> (dialog[0] = activity.getSupportFragmentManager().findFragmentByTag("CALL_TYPE")) != null);
        return dialog[0].getArguments();
    }

    /** A call as the call screens log it. */
    private static void saveCall(Activity activity, long time, String type, String duration) {
        // Every saved call is for portal 101, hotline 19001001 and the user id in the preferences;
        // time is stored as millisecond text, and duration as text in milliseconds, which is how
        // 65000 shows as 01:05.
        CallLog log = new CallLog();
        log.setPortalId("101");
        log.setUserId(pref("user_id"));
        log.setDateTime(String.valueOf(time));
        log.setCallDuration(duration);
        log.setHotline("19001001");
        log.setType(type);
        log.setCallType("call_normal");
        new DatabaseHandler(activity).insertCallLog(log);
    }
}
