/*
 * Process-wide mutable static state that any class reads and overwrites directly: string-keyed
 * maps of calls, clients and portal ids, plus audio, ringtone, view and flag fields.
 */
package com.milatro.stringeeapp.common;

import android.media.Ringtone;
import android.view.View;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.stringeeapp.audio.MilatroAudioManager;

import java.util.HashMap;
import java.util.Map;

public class Common {
    public static boolean isInForeground = false;
    /**
     * Each map starts empty; an absent key yields null, and putting a key again replaces its
     * earlier value.
     */
    public static Map<String, MilatroCall> milatroCallmap = new HashMap<>();
    public static Map<String, MilatroCall2> milatroCall2map = new HashMap<>();
    public static Map<String, MilatroClient> milatroClientMap = new HashMap<>();
    public static Map<String, String> portalIdMap = new HashMap<>();
    public static MilatroAudioManager audioManager;

    public static String previousNumber = "";
    public static int count = 0;
    public static boolean isInCall = false;
    public static Ringtone ringtone;
    public static View vFragment;
    public static boolean portalFragmentIsShow = false;

}
