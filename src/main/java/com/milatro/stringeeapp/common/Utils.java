/*
 * Static helpers used across the app for keyboard and network checks, posting to the main thread,
 * classifying and formatting phone numbers, names and times, drawing initials avatars, fading an
 * overlay, and connecting or signing out portals. For avatars, displayAvatar gets initials from
 * getCharacterOfContact, turns them into a round bitmap with createBitmapByCharacter and
 * drawableToBitmap, and hands a remote image to the image loader with that bitmap as the failure
 * image. The portal methods share Common.milatroClientMap, keyed by portal id, and the stored
 * current portal id. connectMilatro adds clients to that map; disconnect counts logout callbacks
 * in Common.count before signedOut runs. blurBackground makes Common.vFragment visible and
 * clarityBackground hides it again.
 */
package com.milatro.stringeeapp.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.milatro.MilatroClient;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.activity.AlertActivity;
import com.milatro.stringeeapp.activity.MainActivity;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.Portal;
import com.milatro.stringeeapp.view.TextDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Has no fields and every method is static, so all shared state lives in Common and in the
 * preferences.
 */
public class Utils {

    /**
     * The window token comes from the focused view, so with no focused view there is no token and
     * nothing happens.
     */
    public static void hideSoftInputKeyboard(Activity activity) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Returns false when there is no active network, and true only when the active network reports
     * that it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A new Handler on the main looper is made on each call. The runnable is queued, not run
     * inline, even when the caller is already on the main thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    /**
     * Delay is in milliseconds. Each call queues one runnable on the main looper, which
     * clarityBackground and blurBackground chain to make their step timers.
     */
    public static void postDelayed(Runnable runnable, int delay) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(runnable, delay);
    }

    /**
     * Returns up to two uppercase letters. With several words it takes the first letter of the
     * first and last words, so "Nguyen Van An" gives "NA". A single word gives its first two
     * characters, so "an" gives "AN". Leading and trailing whitespace is ignored. Null or "" gives
     * "".
     */
    public static String getCharacterOfContact(String name) {
        String character = "";
        if (name != null) {
            name = name.trim();
            // The split is on runs of whitespace, so "Nguyen   An" still gives two words, and the
            // trim before it keeps a leading space from making an empty first word.
            String[] handleName = name.split("\\s+");
            if (handleName.length > 1) {
                character = handleName[0].substring(0, 1) + handleName[handleName.length - 1].substring(0, 1);
            } else {
                if (name.length() >= 2) {
                    character = name.substring(0, 2);
                } else if (name.length() >= 1) {
                    character = name.substring(0, 1);
                }
            }
        }
        // Uppercasing uses the default locale, so the result can differ by device language for
        // some letters.
        return character.toUpperCase();
    }

    /**
     * Both arguments are unboxed, so a null throws NullPointerException. Day and year come from
     * calendars in the device's default time zone, so 23:59 and 00:01 of the next local day are
     * different days.
     */
    public static boolean isSameDay(Long time1, Long time2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(new Date(time1));
        calendar2.setTime(new Date(time2));
        int day1 = calendar1.get(Calendar.DAY_OF_YEAR);
        int day2 = calendar2.get(Calendar.DAY_OF_YEAR);
        int year1 = calendar1.get(Calendar.YEAR);
        int year2 = calendar2.get(Calendar.YEAR);
        return day1 == day2 && year1 == year2;
    }

    /**
     * The scale is the display's horizontal dots per inch divided by 160, rounded to the nearest
     * pixel. For example, xdpi 320 and dp 10 give 10 × 2 = 20 px.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().xdpi;
        return Math.round(dp * (density / 160));
    }

    /**
     * Nothing happens without a focused view. The keyboard is toggled with the forced-show flag
     * and is not tied to the focused view itself.
     */
    public static void showSoftInputKeyboard(Activity activity) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * All whitespace is removed first, so "090 123 4567" becomes "0901234567" and gives "phone". A
     * leading "+" is not a digit, so "+84901" gives null. An empty string or blank text matches
     * neither check and gives null, and null input throws.
     */
    public static String checkEmailAndPhoneNumber(String textSearch) {
        String text = textSearch.replaceAll("\\s+", "");
        if (text.matches("[0-9]+")) {
            return "phone";
        } else if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            return "email";
        }
        return null;
    }

    /**
     * Uses the same steps and returns the same result as checkEmailAndPhoneNumber for every input.
     */
    public static String checkEmailAndPhoneNumberType(String textSearch) {
        String text = textSearch.replaceAll("\\s+", "");
        if (text.matches("[0-9]+")) {
            return "phone";
        } else if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            return "email";
        }
        return null;
    }

    /**
     * True up to and including 320 characters, counted as Java chars, so a character outside the
     * basic plane counts as two.
     */
    public static boolean checkLength(String textSearch) {
        return textSearch.length() <= 320;
    }

    public static void reportMessage(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // A text toast has no view of its own from Android 11 (target SDK 30) on, and the
        // message TextView may be absent from the toast view, so it is centered only when found.
        TextView  toastText = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        if (toastText != null) {
            toastText.setGravity(Gravity.CENTER);
        }
        toast.show();
    }


    /**
     * A zero timestamp means no time and gives an empty string. Otherwise the result is hour and
     * minute on a 24-hour clock in the device's default zone, such as "14:05".
     */
    public static String genTime(long timestamp) {
        if (timestamp == 0) {
            return "";
        }
        Date date = new Date(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(date);
    }

    /**
     * The argument is a length in milliseconds, so 75,000 gives "01:15". There is no hour field,
     * so 3,661,000 ms gives "01:01".
     */
    public static String genDuration(long timestamp) {
        if (timestamp == 0) {
            return "";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        // A duration, not a time of day: no zone offset is added.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(timestamp);
    }

    /**
     * Zero gives an empty string. Otherwise the date is day/month/year in the device's default
     * zone.
     */
    public static String genDateTime(long timestamp) {
        if (timestamp == 0) {
            return "";
        }
        Date date = new Date(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return simpleDateFormat.format(date);
    }

    /**
     * Formats the difference endTime − startTime as minutes and seconds in GMT, so 125,000 ms
     * gives "02:05". Unlike genDuration there is no zero check, so equal times give "00:00".
     */
    public static String getCallTime(long endTime, long startTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(endTime - startTime);
    }

    /**
     * The circle colour comes from ColorGenerator.DEFAULT by index, so the same index gives the
     * same colour. The text is white at font size 40. The drawable is rasterised by
     * drawableToBitmap into an 80×80 bitmap unless it is already a BitmapDrawable.
     */
    public static Bitmap createBitmapByCharacter(Context context, String character, int index) {
        ColorGenerator colorGenerator = ColorGenerator.DEFAULT;
        return drawableToBitmap(TextDrawable.builder().beginConfig().fontSize(40).textColor(context.getResources().getColor(R.color.white)).
                endConfig().buildRound(character, colorGenerator.getColorByIndex(index)));
    }

    /**
     * With a null name the method returns before touching imageView, so the view keeps whatever
     * image it had.
     */
    public static void displayAvatar(Context context, String avatar, String name, ImageView imageView, int index) {
        if (name == null) {
            return;
        }
        // The initials bitmap is always built. It is shown directly when there is no avatar URL
        // and serves as the failure image otherwise.
        String firstCharacter = Utils.getCharacterOfContact(name);
        Bitmap defaultAvatar = Utils.createBitmapByCharacter(context, firstCharacter, index);
        // The literal text "null" is treated the same as a missing avatar.
        if (avatar == null || avatar.equals("") || avatar.equalsIgnoreCase("null")) {
            imageView.setImageBitmap(defaultAvatar);
        } else {
            Drawable drawable = new BitmapDrawable(context.getResources(), defaultAvatar);
            // The image loader caches the image in memory, clears the view before loading, decodes
            // to RGB_565 (no alpha channel), and applies EXIF orientation.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnFail(drawable)
                    .cacheInMemory(true)
                    .resetViewBeforeLoading()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .build();
            ImageLoader.getInstance().displayImage(avatar, imageView, options);
        }
    }

    /**
     * Produces the international "84…" form. Whitespace is removed, then "+840" is replaced before
     * "+84"; the other order would turn "+840912" into "840912" instead of "84912". replace acts
     * on every occurrence, not just the prefix. A leading 0 becomes 84, so "0901 234 567" gives
     * "84901234567". Null is returned as null.
     */
    public static String formatPhone(String phone) {
        if (phone != null) {
            phone = phone.replaceAll("\\s+", "").replace("+840", "84").replace("+84", "84");
            if (phone.startsWith("0")) {
                phone = "84" + phone.substring(1, phone.length());
            }
        }
        return phone;
    }

    /**
     * Produces the local "0…" form. "+84 901…" and "84901…" both give "0901…". Any other leading
     * "+" is just dropped, so "+1800" gives "1800". "+840" is handled before "+84" so that
     * "+840901" gives "0901", not "00901".
     */
    public static String formatHotline(String phone) {
        if (phone != null) {
            phone = phone.replaceAll("\\s+", "").replace("+840", "0").replace("+84", "0");
            if (phone.startsWith("84")) {
                phone = "0" + phone.substring(2, phone.length());
            } else if (phone.startsWith("+")) {
                phone = "" + phone.substring(1, phone.length());
            }

        }
        return phone;
    }

    /**
     * Strips leading and trailing whitespace with regexes and keeps inner spacing unchanged. A
     * null name throws.
     */
    public static String formatName(String name) {
        name = name.replaceFirst("^\\s+", "");
        name = name.replaceAll("\\s+$", "");
        return name;
    }

    /**
     * Acts only when the map has no client for this id, so an id that is already present,
     * connected or not, is left alone. The client is put in the map and the id is saved as the
     * current portal before connecting, so lookups during the connect find them.
     */
    public static void connectMilatro(Context context, String token, String id, boolean autoLogin) {
        // Connect Milatro
        if (Common.milatroClientMap.get(id) == null) {
            MilatroConnection milatroConnection = new MilatroConnection();
            MilatroClient client = milatroConnection.newMilatroClient(context);
            Common.milatroClientMap.put(id, client);
            PrefUtils.getInstance(context).putString("com.milatro.milatro_app.current.portal_id", id);
            milatroConnection.connectMilatro(context, token, id, autoLogin);
        }
    }

    /**
     * Without camera permission it only asks for it with Constant.REQUEST_PERMISSION_CAMERA and
     * returns; the answer arrives in that activity's onRequestPermissionsResult. With permission
     * it starts MainActivity with the action "scanned_qr_code", clearing the existing task so the
     * back button does not return to earlier screens.
     */
    public static void normalLogin(final Context context, final Activity activity) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, Constant.REQUEST_PERMISSION_CAMERA);
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("scanned_qr_code");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * A BitmapDrawable gives back its own bitmap. Any other drawable is drawn into a fixed 80×80
     * ARGB_4444 bitmap, whatever its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Each step schedules the next, so the alpha goes from 0.35 down to 0 in eight steps about 10
     * ms apart. After the last step Common.vFragment is set to GONE, and that view may differ from
     * the one being faded. The fade starts at 0.35 whatever the view's current alpha is.
     */
    public static void clarityBackground(final View view) {
        Utils.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha((float) 0.35);
                Utils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha((float) 0.3);
                        Utils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setAlpha((float) 0.25);
                                Utils.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setAlpha((float) 0.2);
                                        Utils.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setAlpha((float) 0.15);
                                                Utils.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        view.setAlpha((float) 0.1);
                                                        Utils.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                view.setAlpha((float) 0.05);
                                                                Utils.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        view.setAlpha((float) 0);
                                                                        Common.vFragment.setVisibility(View.GONE);
                                                                    }
                                                                }, 10);
                                                            }
                                                        }, 10);
                                                    }
                                                }, 10);
                                            }
                                        }, 10);
                                    }
                                }, 10);
                            }
                        }, 10);
                    }
                }, 10);
            }
        }, 10);
    }

    /**
     * Common.vFragment is shown at once, before any fade step. The view's alpha then rises from
     * 0.05 to 0.4 in eight chained steps about 10 ms apart.
     */
    public static void blurBackground(final View view) {
        Common.vFragment.setVisibility(View.VISIBLE);
        Utils.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha((float) 0.05);
                Utils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha((float) 0.1);
                        Utils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setAlpha((float) 0.15);
                                Utils.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setAlpha((float) 0.2);
                                        Utils.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setAlpha((float) 0.25);
                                                Utils.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        view.setAlpha((float) 0.3);
                                                        Utils.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                view.setAlpha((float) 0.35);
                                                                Utils.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        view.setAlpha((float) 0.4);
                                                                    }
                                                                }, 10);
                                                            }
                                                        }, 10);
                                                    }
                                                }, 10);
                                            }
                                        }, 10);
                                    }
                                }, 10);
                            }
                        }, 10);
                    }
                }, 10);
            }
        }, 10);
    }

    /**
     * Logout finishes when the listener has fired once for every portal of the user. Common.count
     * starts at 0 for each sign-out and is compared with the portal count read here. Prefs are
     * cleared and AlertActivity starts when the two are equal, or at once with no portal.
     */
    public static void disconnect(final Context context) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        final MilatroConnection milatroConnection = new MilatroConnection();
        String userId = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.user_id", "");
        String portalId = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.current.portal_id", "");
        // The empty list is replaced at once by the database result.
        List<Portal> portals = new ArrayList<>();
        portals = databaseHandler.getAllPortal(userId);
        // Copied into a final local so the listener can compare against the portal count from the
        // moment of sign-out.
        final int number = portals.size();

        // Disconnect Milatro
        MilatroConnection.LogoutListener logoutListener = new MilatroConnection.LogoutListener() {
            @Override
            public void onLogoutSuccess() {
                // Sign-out fires only on an exact match, so callbacks after count passes number do
                // nothing more.
                Common.count++;
                if (Common.count == number) {
                    signedOut(context);
                }
            }
        };
        // Reset before any disconnect call, so every callback from this sign-out counts from zero.
        Common.count = 0;
        milatroConnection.setOnLogoutListener(logoutListener);
        // The current portal is disconnected first, through whatever client the map holds for its
        // id.
        milatroConnection.disconnect(context, Common.milatroClientMap.get(portalId), portalId);

        // Portals other than the current one that have no client yet get a new client and a
        // connect on the same MilatroConnection. Each of these writes its id as the current
        // portal, so after the loop the last such portal is the one recorded. The others are
        // disconnected through the client they have.
        if (portals.size() > 0) {
            for (int i = 0; i < portals.size(); i++) {
                Portal portal = portals.get(i);
                if (!portal.getId().equals(portalId) && Common.milatroClientMap.get(portal.getId()) == null) {
                    MilatroClient client = milatroConnection.newMilatroClient(context);
                    Common.milatroClientMap.put(portal.getId(), client);
                    PrefUtils.getInstance(context).putString("com.milatro.milatro_app.current.portal_id", portal.getId());
                    milatroConnection.connectMilatro(context, portal.getCallToken(), portal.getId(), true);
                } else if (!portal.getId().equals(portalId)) {
                    milatroConnection.disconnect(context, Common.milatroClientMap.get(portal.getId()), portal.getId());
                }
            }
        }
        // With no portals, count is at least 1 once it is incremented and so never equals 0.
        // Because the listener can never trigger sign-out, it is done here directly.
        if (number == 0) {
            signedOut(context);
        }
    }

    /**
     * AlertActivity starts in a new task, as the context may be a service.
     */
    private static void signedOut(Context context) {
        // Stored preferences are cleared before AlertActivity starts.
        PrefUtils.getInstance(context).clearData();
        Intent intent = new Intent(context, AlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Nothing happens when no current portal is stored (empty string). The old client is
     * disconnected only when the portal actually changes and the client is connected. Its key is
     * kept with a null value, so connectMilatro treats it as missing and will create a new client
     * later. The new id is saved even when it equals the old one.
     */
    public static void disconnectCurrentPortal(Context context, String newPortalId) {
        String portalId = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.current.portal_id", "");
        if (!portalId.equals("")) {
            // newPortalId is read only when a current portal is stored, so a null newPortalId
            // throws only in that case.
            if (!newPortalId.equals(portalId)) {
                MilatroClient client = Common.milatroClientMap.get(portalId);
                // A client that is present but not connected stays in the map unchanged.
                if (client != null && client.isConnected()) {
                    client.disconnect();
                    Common.milatroClientMap.put(portalId, null);
                }
            }
            PrefUtils.getInstance(context).putString("com.milatro.milatro_app.current.portal_id", newPortalId);
        }
    }
}
