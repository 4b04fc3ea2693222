/*
 * Each test goes through launchAndFollow, which resolves the package's launcher intent, builds
 * SplashActivity with it, advances the main looper one second and then builds whatever activity
 * Splash asked to start, asserting it is the expected class. The one Backend is created before the
 * first test and stopped after the last, so both tests talk to the same server. The signed-in test
 * differs only in setting the login flag in PrefUtils before launching. viewIds and collectIds
 * walk the resulting view tree so the printed output lists each screen's ids.
 */
package com.milatro.stringeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import backend.Backend;
import backend.SignalServer;

import com.google.android.material.tabs.TabLayout;
import com.milatro.stringeeapp.activity.MainActivity;
import com.milatro.stringeeapp.activity.SplashActivity;
import com.milatro.stringeeapp.activity.StartActivity;
import com.milatro.stringeeapp.adapter.ViewPagerAdapter;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.fragment.HistoryFragment;
import com.milatro.stringeeapp.fragment.HotlineFragment;
import com.milatro.stringeeapp.fragment.SettingFragment;
import com.milatro.stringeeapp.service.LifecycleService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its launcher under Robolectric, with the stand-in backend running:
 * SplashActivity routes to StartActivity when nobody is signed in and to MainActivity (three tabs)
 * when signed in. Prints each started activity and the ids of its laid-out views.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // start() hands back the Backend itself, so the chained call both starts the servers and
        // keeps the reference that stopBackend needs.
        backend = new Backend(SignalServer.DEFAULT_PORT, 0, SignalServer.DEFAULT_PING_INTERVAL_MS).start();
        System.out.println("Stand-in backend: signalling on port " + backend.signal.getPort()
                + ", HTTPS API on port " + backend.api.getPort());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void signedOutRoutesToStartActivity() {
        Activity start = launchAndFollow(StartActivity.class);
        assertNotNull(start.findViewById(R.id.et_phone));
        assertNotNull(start.findViewById(R.id.btn_login));
        assertNotNull(start.findViewById(R.id.ccp));
    }

    @Test
    public void signedInRoutesToMainActivityWithThreeTabs() {
        // The flag is written before launchAndFollow because Splash reads it at startup; setting
        // it afterwards would still route to StartActivity.
        PrefUtils.getInstance(RuntimeEnvironment.getApplication()).putBoolean("com.milatro.milatro_app.logined", true);
        Activity main = launchAndFollow(MainActivity.class);
        TabLayout tabs = main.findViewById(R.id.tabs);
        ViewPager pager = main.findViewById(R.id.v_pager);
        assertNotNull(tabs.getTabAt(2));
        assertNull(tabs.getTabAt(3));
        // Item 1 is the hotline page, so MainActivity opens on the middle of the three tabs, not
        // the first.
        assertEquals(1, pager.getCurrentItem());
        ViewPagerAdapter adapter = (ViewPagerAdapter) pager.getAdapter();
        // Three children means every page is laid out: with ViewPager's default offscreen limit of
        // one, a current item of 1 keeps pages 0 and 2 alive next to it.
        assertEquals(3, pager.getChildCount());
        List<Class<?>> fragments = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment fragment = adapter.getItem(i);
            // Ties child index i to adapter position i, so the visibility checks below can address
            // pages by child index.
            assertTrue(adapter.isViewFromObject(pager.getChildAt(i), fragment));
            fragments.add(fragment.getClass());
        }
        assertEquals(List.of(HistoryFragment.class, HotlineFragment.class, SettingFragment.class), fragments);
        // The hotline page shows; with no portal stored it shows "no hotline" and dials nothing.
        assertEquals(View.VISIBLE, pager.getChildAt(1).getVisibility());
        assertEquals(View.GONE, pager.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_hotline).getVisibility());
        assertNotNull(main.findViewById(R.id.rv_call_log));
        assertNotNull(main.findViewById(R.id.tv_username));
        System.out.println("  fragments: " + fragments);
    }

    /** Launches SplashActivity, lets its 1 s delay pass, then builds the activity it started. */
    private static Activity launchAndFollow(Class<? extends Activity> expected) {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class named in the manifest, so this checks the
        // manifest declares LifecycleService as the application.
        assertTrue(context instanceof LifecycleService);
        // Going through the package manager tests the manifest's launcher entry rather than naming
        // SplashActivity directly.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        System.out.println("Started " + splash.getClass().getSimpleName() + ": " + viewIds(splash));
        // idleFor advances the paused main looper's clock by exactly the splash delay; with less,
        // the routing task would not run and getNextStartedActivity would be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The started intent is passed on so the next activity receives whatever data and extras
        // Splash put in it.
        Activity activity = Robolectric.buildActivity(expected, next).setup().get();
        // Runs work the new activity posted to the main looper during setup, so the printed tree
        // and the caller's checks see it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + activity.getClass().getSimpleName() + ": " + viewIds(activity));
        return activity;
    }

    /** The resource names of the ids in the activity's view tree, in layout order. */
    private static List<String> viewIds(Activity activity) {
        List<String> ids = new ArrayList<>();
        // Starting at android.R.id.content walks only the activity's own layout, not the window
        // decor around it.
        collectIds(activity.findViewById(android.R.id.content), ids);
        return ids;
    }

    private static void collectIds(View view, List<String> ids) {
        // Views with no id are skipped and the content root itself is left out, but their children
        // are still visited; a plain LinearLayout holding an EditText with id et_phone yields just
        // [et_phone].
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            ids.add(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, a parent before its children, which gives the order the views appear in
            // the layout file.
            for (int i = 0; i < group.getChildCount(); i++) {
                collectIds(group.getChildAt(i), ids);
            }
        }
    }
}
