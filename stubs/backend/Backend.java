/*
 * Stand-in backend (for running and testing on this machine): starts the stand-in signalling
 * server (SignalServer, port 9879) and the stand-in HTTPS API (ApiServer, port 443) together, in
 * a test or from main. main prints a valid access token for each user named on the command line
 * (default "alice") and runs until killed. Settings are system properties: backend.signalPort,
 * backend.apiPort, backend.pingIntervalMs, backend.tokenSecret, backend.keyStore,
 * backend.keyStorePassword, backend.iceUrl, backend.verbose, backend.tokenValidSeconds.
 */
package backend;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class Backend {

    public final SignalServer signal;
    public final ApiServer api;
    public final Conversations conversations;
    public final LiveChats liveChats;

    /** Ports and PING interval from the system properties. */
    public Backend() {
        this(new SignalServer(), new ApiServer());
    }

    public Backend(int signalPort, int apiPort, long pingIntervalMs) {
        this(new SignalServer(signalPort, pingIntervalMs), new ApiServer(apiPort));
    }

    public Backend(SignalServer signal, ApiServer api) {
        this.signal = signal;
        this.api = api;
        new Rooms(signal);
        this.conversations = new Conversations(signal, api);
        this.liveChats = new LiveChats(signal, api, conversations);
        new AppCalls(signal, new Calls(signal, api));
        Portals.install(api);
    }

    public Backend start() throws IOException, GeneralSecurityException {
        signal.start();
        try {
            api.start();
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            signal.stop();
            throw e;
        }
        return this;
    }

    public void stop() {
        api.stop();
        signal.stop();
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("backend.verbose") == null) {
            System.setProperty("backend.verbose", "true");
        }
        Backend backend = new Backend().start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("Stand-in signalling server: 127.0.0.1:" + backend.signal.getPort()
                + " (TLS), stand-in HTTPS API: https://127.0.0.1:" + backend.api.getPort());
        long validFor = Long.getLong("backend.tokenValidSeconds", 86400);
        String[] users = args.length > 0 ? args : new String[] {"alice"};
        for (String user : users) {
            System.out.println("Access token for " + user + " (valid " + validFor + " s): "
                    + Tokens.issueValidFor(user, validFor));
        }
        Thread.currentThread().join();
    }
}
