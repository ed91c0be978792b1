/*
 * Builds AdFox request URLs and keeps the lpdid identifier in the app's private SharedPreferences.
 * buildLpdidUrl gives the URL used to fetch an lpdid. The value is saved with putLpdidToStorage
 * and read back with getLpdidFromStorage, which returns null if nothing was saved yet.
 * buildFullAdUrl then adds that lpdid, together with fresh random pr and eid1 values, to a base ad
 * URL.
 */
package ru.welsavia.admodule.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdFoxUtils {
    public static final String PREFS_KEY_LPDID = "lpdid";
    /**
     * The system property admodule.lpdid.url points it at another server.
     */
    private static final String LPDID_URL = System.getProperty("admodule.lpdid.url", "http://ads.adfox.ru/getid?t=xml");
    private static final String PARAMETER_START_PR = "&pr=";
    private static final String PARAMETER_START_EID1 = "&eid1=";
    private static final String PARAMETER_START_EID3 = "&eid3=";
    private static final String PARAMETER_START_LPDID = "&lpdid=";
    private static final String PARAMETER_START_DL = "&dl=";
    private static final String PREFS_NAME = "adfox_prefs";
    /**
     * Group 1 takes the word characters after puid30=, and it may be empty if none follow.
     */
    private static final Pattern sPlacementIdPattern = Pattern.compile("puid30=([\\w]*)&?");
    private static final Random sRandom = new Random();

    private AdFoxUtils() {
    }

    /**
     * The base URL must contain &dl=, or indexOf returns -1 and substring throws; everything from
     * &dl= to the end is moved to the tail. Example: "h?puid30=ab&x=1&dl=d" gives
     * "h?puid30=ab&x=1&pr=P&eid1=ab:S:P&eid3=ID&lpdid=L&dl=d". A null adId leaves &eid3= with no
     * value.
     */
    public static String buildFullAdUrl(String baseUrlString, String lpdid, String adId) {
        int dlPartStart = baseUrlString.indexOf(PARAMETER_START_DL);
        String dlPart = baseUrlString.substring(dlPartStart);
        String baseUrlWithoutDl = baseUrlString.substring(0, dlPartStart);
        Matcher matcher = sPlacementIdPattern.matcher(baseUrlWithoutDl);
        if (!matcher.find()) {
            throw new RuntimeException("No placement id match found in the base uri");
        }
        String placementId = matcher.group(1);
        String pr = generatePr();
        String sessionId = generateSessionId();
        // The same pr value is used both as its own parameter and inside eid1.
        String eid1 = composeEid1(placementId, sessionId, pr);
        return baseUrlWithoutDl + PARAMETER_START_PR + pr + PARAMETER_START_EID1 + eid1 + (adId != null ? PARAMETER_START_EID3 + adId : PARAMETER_START_EID3) + PARAMETER_START_LPDID + lpdid + dlPart;
    }

    private static String composeEid1(String placementId, String sessionId, String pr) {
        return placementId + ':' + sessionId + ':' + pr;
    }

    private static String generateSessionId() {
        // The two parts are joined as text, not added: seconds 1000 and random 42 give "100042".
        return "" + currentSystemTimeSeconds() + getRandomUnsignedInt();
    }

    private static String generatePr() {
        // Unlike the session id, this adds the two numbers: 1000 + 42 gives "1042".
        return String.valueOf(currentSystemTimeSeconds() + getRandomUnsignedInt());
    }

    private static int getRandomUnsignedInt() {
        // Gives a value from 0 to Integer.MAX_VALUE - 1, so it is never negative.
        return sRandom.nextInt(Integer.MAX_VALUE);
    }

    private static long currentSystemTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static String buildLpdidUrl() {
        return LPDID_URL + PARAMETER_START_PR + getRandomUnsignedInt();
    }

    public static void putLpdidToStorage(Context context, String lpdid) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background; the new value can be read back from the same
        // preferences at once.
        prefs.edit().putString(PREFS_KEY_LPDID, lpdid).apply();
    }

    public static String getLpdidFromStorage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_KEY_LPDID, null);
    }
}
