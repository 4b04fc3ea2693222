package com.milatro.stringeeapp;

import static com.milatro.stringeeapp.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import backend.Backend;

import com.milatro.stringeeapp.activity.MainActivity;
import com.milatro.stringeeapp.common.Common;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Portals and hotlines (J8-J10, J22, J23) run from the app's screens against the stand-in backend. */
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
    public void scannedPortalIsStoredConnectedAndShown() {
        MainActivity main = signIn("0912000001", "Lan");
        addPortal(main, "101", "Acme Support", "acme");
        assertEquals("Acme Support", text(main, R.id.tv_portal_name));
        assertEquals("acme.portal.example", text(main, R.id.tv_link_portal));
        assertEquals(View.GONE, view(main, R.id.tv_no_hotline).getVisibility());
        assertEquals(2, rows(main, R.id.rv_hotline).getChildCount());
        // Numbers are stored in their national form and listed in order.
        assertEquals("02439991012", hotlineRow(main, 0));
        assertEquals("19001001", hotlineRow(main, 1));
        // The client signed in to the signalling stand-in with the portal's call token.
        assertEquals("0912000001", Common.milatroClientMap.get("101").getUserId());
        assertTrue(backend.signal.connections().stream().anyMatch(c -> c.getProjectId() == 101));
    }
}
