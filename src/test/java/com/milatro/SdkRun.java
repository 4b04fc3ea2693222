package com.milatro;

import static org.junit.Assert.assertTrue;

import app.chat.db.ChatDatabase;
import app.core.PrefsStore;
import app.core.ServerAddresses;
import backend.Backend;
import backend.SignalServer;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.Collection;
import java.util.function.BooleanSupplier;

/** Steps the SDK tests share: fresh SDK statics, the stand-in backend, a client's executor, polling. */
final class SdkRun {

    /** Static state of the SDK outlives a test; each test starts from the defaults. */
    static void reset() {
        ServerAddresses.servers.clear();
        ServerAddresses.activeServer = null;
        PrefsStore.instance = null;
        ChatDatabase.instance = null;
    }

    static Backend backend(int apiPort) throws Exception {
        return new Backend(SignalServer.DEFAULT_PORT, apiPort, SignalServer.DEFAULT_PING_INTERVAL_MS).start();
    }

    /** Runs what is queued on the client's executor so far. */
    static void drain(MilatroClient client) throws Exception {
        client.getExecutor().submit(() -> { }).get();
    }

    /** disconnect() runs on the client executor; a server stopped before it ran would see the client reconnect. */
    static void disconnect(MilatroClient client) throws Exception {
        client.disconnect();
        drain(client);
    }

    static void until(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Connects the client and waits until it is authenticated. */
    static void connect(MilatroClient client, String token, String what) throws InterruptedException {
        client.connect(token);
        until(what, 20000, client::isAuthenticated);
    }

    /** A listener that adds "name ok" or "name error code" to the events. */
    static StatusListener status(Collection<String> events, String name) {
        return new StatusListener() {
            public void onSuccess() {
                events.add(name + " ok");
            }

            public void onError(MilatroError error) {
                events.add(name + " error " + error.getCode());
            }
        };
    }
}
