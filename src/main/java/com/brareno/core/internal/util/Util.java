/*
 * Shared static helpers: one Gson for API JSON, map and list builders, filling of {name}
 * placeholders in request paths, detection of sensitive param names for logging, quiet closing,
 * MD5 keys (used by Cache), and device model and app id checks. The only shared state is the
 * lazily built Gson, which is guarded by the class lock.
 */
package com.brareno.core.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brareno.core.PPConfig.ApiServer;
import com.brareno.core.internal.model.LocalCd;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {

    /** The date format of every date the API sends or takes. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Ids of the apps that get the special leaderboard layouts and login rules. No such app is
     * known for this build, so no id matches.
     */
    static final long TAPSONIC_APP_ID = -1L;
    static final long SPECIAL_CASE_APP_ID = -1L;
    static final long ANONYMOUS_PURCHASE_APP_ID = -1L;

    /**
     * Captures the name between braces; a name cannot hold '}' or '/', so "{a}/{b}" gives two
     * separate matches, a and b.
     */
    private static final Pattern PATH_PARAM = Pattern.compile("\\{([^}/]+)\\}");

    private static Gson gson;

    private Util() {
    }

    /**
     * The Gson the API is read and written with: snake_case names, DATE_FORMAT dates, and no
     * fields marked {@link JsonExclude}.
     */
    public static synchronized Gson getGson() {
        // Built once under the class lock, then shared by every caller.
        if (gson == null) {
            // The naming policy maps a field such as resultMsg to the key result_msg, which
            // matches the API's envelope keys.
            gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setDateFormat(DATE_FORMAT)
                    .setExclusionStrategies(new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes f) {
                            return f.getAnnotation(JsonExclude.class) != null;
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> clazz) {
                            return false;
                        }
                    })
                    .create();
        }
        return gson;
    }

    public static <K, V> Map<K, V> newMap() {
        return new LinkedHashMap<K, V>();
    }

    /**
     * A map of the given key, value, key, value... pairs, in that order.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> newMap(Object... keyValues) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        // A trailing key without a value is dropped, so newMap("a", 1, "b") gives {a=1}, and no
        // arguments give an empty map. The casts are unchecked, so a wrong key or value type only
        // fails later, where it is read.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }

    public static <T> List<T> newList(T[] items) {
        return new ArrayList<T>(Arrays.asList(items));
    }

    /**
     * Fills each {name} of the path with the value of that param, URL-encoded. With remove set,
     * the params used in the path are taken out of the map, so that they are not sent a second
     * time. A name without a param stays as it is.
     */
    @SuppressWarnings("rawtypes")
    public static String applyPathParam(String url, Map params, boolean remove) {
        if (params == null)
            return url;
        Matcher m = PATH_PARAM.matcher(url);
        StringBuffer sb = new StringBuffer();
        List<Object> used = new ArrayList<Object>();
        while (m.find()) {
            String name = m.group(1);
            Object value = params.get(name);
            if (value == null) {
                // An unknown name is written back unchanged, braces included; quoting stops '$' or
                // '\' from being read as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(encodePathSegment(value.toString())));
                used.add(name);
            }
        }
        m.appendTail(sb);
        // Removal waits until the whole path is filled, so a name used twice, as in
        // "/{id}/x/{id}", is replaced both times. For example, "/members/{memberId}/friends" with
        // {memberId=12, page=1} gives "/members/12/friends" and leaves {page=1}.
        if (remove) {
            for (Object name : used)
                params.remove(name);
        }
        return sb.toString();
    }

    static String encodePathSegment(String value) {
        try {
            // URLEncoder writes a space as '+', which a path would keep as a literal plus, so it
            // is turned into %20: "a b" becomes "a%20b".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Params whose values are not logged.
     */
    public static boolean isSecureAttribute(String key) {
        if (key == null)
            return false;
        String k = key.toLowerCase(Locale.US);
        // Matching is by substring after lowercasing, so "accessToken", "new_password" and
        // "oauth_token_secret" all count.
        return k.contains("passwd") || k.contains("password") || k.contains("token") || k.contains("secret")
                || k.contains("signature");
    }

    public static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception e) {
            // A close error is logged at verbose level and swallowed, so a failing close does not
            // interrupt the caller.
            Log.v("pplus", "close failed", e);
        }
    }

    public static LocalCd getLocaleCode() {
        // Only the language part of the default locale is passed on, for example "ko" for ko_KR.
        return LocalCd.getLocalCdByLangCd(Locale.getDefault().getLanguage());
    }

    public static boolean isTapSonic(ApiServer server, long appId) {
        return appId == TAPSONIC_APP_ID;
    }

    public static boolean isSpecialCase(long appId) {
        return appId == SPECIAL_CASE_APP_ID;
    }

    public static boolean isCanAnonymousPurchase(long appId) {
        return appId == ANONYMOUS_PURCHASE_APP_ID;
    }

    /**
     * The first Galaxy S models (SHW-M110S, GT-I9000 and their carrier variants).
     */
    public static boolean isGalaxyS() {
        // A null model is treated as empty and matches nothing. Matching is by prefix and ignores
        // case, so a suffixed model such as GT-I9000T still matches.
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US);
        return model.startsWith("SHW-M110") || model.startsWith("GT-I9000") || model.startsWith("SGH-I897")
                || model.startsWith("SGH-T959") || model.startsWith("SCH-I500");
    }

    /**
     * The Galaxy S2 models (SHW-M250, GT-I9100 and their carrier variants).
     */
    public static boolean isGalaxyS2() {
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US);
        return model.startsWith("SHW-M250") || model.startsWith("GT-I9100") || model.startsWith("SGH-I777")
                || model.startsWith("SGH-T989") || model.startsWith("SCH-R760");
    }

    public static String getMd5(String source) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // If hashing fails, the key falls back to the decimal String hash, which is stable for
            // the same input but can collide and may start with '-'.
            return String.valueOf(source.hashCode());
        }
    }

    public static String getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be looked up reports an empty version.
            return "";
        }
    }
}
