/*
 * A Volley response listener that, when the server answers with r equal to 0, prunes one group of
 * locally stored stats. The "stats" preference holds a JSON array of single-key objects; each maps
 * a group key to an array of single-key objects keyed by time. Entries of the statsKey group whose
 * times fall from oldestAllowed to newestAllowed inclusive are dropped. The group is removed once
 * it is empty, and the preference itself once no groups remain. Any other reply leaves storage
 * unchanged.
 */
package app.core;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsCleaner implements Response.Listener<JSONObject> {

    public final Context context;
    public final String statsKey;
    public final long newestAllowed;
    public final long oldestAllowed;

    public StatsCleaner(final Context context, final String statsKey, final long newestAllowed, final long oldestAllowed) {
        this.context = context;
        this.statsKey = statsKey;
        this.newestAllowed = newestAllowed;
        this.oldestAllowed = oldestAllowed;
    }

    @Override
    public void onResponse(JSONObject response) {
        response.toString();
        try {
            int r = response.getInt("r");
            if (r == 0) {
                String statsTmp = PrefsStore.getInstance(context).getString("stats");
                if (statsTmp != null && statsTmp.length() > 0) {
                    JSONArray allStats = new JSONArray(statsTmp);
                    JSONObject moreStats = null;
                    int entryIndex = 0;
                    for (int i = 0; i < allStats.length(); i++) {
                        JSONObject tmp = allStats.getJSONObject(i);
                        // Only the first key of each object is compared, so each entry is expected
                        // to hold a single key; the first match wins.
                        String key = tmp.keys().next();
                        if (key.equals(statsKey)) {
                            // entryIndex stays 0 when no group matches, but it is only used once
                            // moreStats is set.
                            entryIndex = i;
                            moreStats = tmp;
                            break;
                        }
                    }
                    if (moreStats != null) {
                        JSONArray stats = moreStats.getJSONArray(statsKey);
                        if (stats != null && stats.length() > 0) {
                            // Keep only the entries outside the reported time range
                            JSONArray newStats = new JSONArray();
                            for (int i = 0; i < stats.length(); i++) {
                                JSONObject tmp = stats.getJSONObject(i);
                                String key = tmp.keys().next();
                                // Keys are times stored as decimal strings and parsed as longs.
                                long time = Long.parseLong(key);
                                // Example: with oldestAllowed 100 and newestAllowed 200, times 50,
                                // 150 and 250 leave 50 and 250; the bounds are inclusive, so 100
                                // and 200 would be dropped too.
                                if (time > newestAllowed || time < oldestAllowed) {
                                    newStats.put(tmp);
                                }
                            }
                            // Every entry fell in the range, so the whole group is dropped by
                            // rebuilding the outer array without it.
                            if (newStats.length() == 0) {
                                newStats = new JSONArray();
                                for (int i = 0; i < allStats.length(); i++) {
                                    if (i != entryIndex) {
                                        JSONObject tmp = allStats.getJSONObject(i);
                                        newStats.put(tmp);
                                    }
                                }
                                if (newStats.length() <= 0) {
                                    // Called only for its side effect: it makes sure the static
                                    // editor exists before it is used directly below.
                                    PrefsStore.getInstance(context);
                                    PrefsStore.editor.remove("stats");
                                    PrefsStore.editor.commit();
                                } else {
                                    PrefsStore.getInstance(context).putString("stats", newStats.toString());
                                }
                            } else {
                                moreStats.put(statsKey, newStats);
                                // The group is written back at its original index, so the order of
                                // groups is kept.
                                allStats.put(entryIndex, moreStats);
                                PrefsStore.getInstance(context).putString("stats", allStats.toString());
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
