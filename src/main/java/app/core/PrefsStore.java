/*
 * Wraps one private SharedPreferences file behind a lazily created singleton. getInstance must run
 * before any other use, because it fills the static prefs and editor that the instance methods,
 * and other code, use directly. The context only matters on that first call. Every write commits
 * at once through the one shared editor.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsStore {

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    public static PrefsStore instance;
    public static Object lock = new Object();

    public static PrefsStore getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new PrefsStore();
                prefs = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
                editor = prefs.edit();
            }
            return instance;
        }
    }

    public String getString(String key) {
        // Returns null when the key is missing.
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public void saveStatus(String statusKey, String userId, String status) {
        // If building the JSON fails, jsonStatus stays null and null is what gets stored under
        // statusKey.
        String jsonStatus = null;
        JSONObject jo = new JSONObject();
        try {
            jo.put("token", userId);
            jo.put("status", status);
            jsonStatus = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString(statusKey, jsonStatus);
        editor.commit();
    }

    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }
}
