/*
 * Process-wide shared state: a start time, a timeout, locks, and registries that map integer ids
 * to status listeners and objects. FileUploadTask finds its StatusListener in statusListeners by
 * listener id.
 */
package app.core;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.MilatroObject;

import java.util.concurrent.ConcurrentHashMap;

public class SdkState {

    /**
     * Whole seconds since a fixed offset, computed once when the class loads.
     */
    public static int startTime = (int) (System.currentTimeMillis() / 1000) - 1394583259;

    public static Integer timeoutMs = 45000;

    public static final Object lock = new Object();

    public static final Object messageLock = new Object();

    /**
     * Held while a closed connection reports itself and starts its replacement.
     */
    public static final Object connectionLock = new Object();

    public static ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<Integer, MilatroObject> milatroObjects = new ConcurrentHashMap<>();
}
