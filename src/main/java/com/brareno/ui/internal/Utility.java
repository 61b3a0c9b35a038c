/*
 * Shared helpers for the UI layer: pixel and percentage arithmetic, resource and attribute lookup,
 * TextView formatting, list height fixing, theming, relative dates, logging, and bookkeeping for
 * unfinished store purchases. Pending purchases live in one private SharedPreferences file in two
 * shapes. The first is a JSON object under TRANSACTION_KEY, keyed by tid, whose records carry a
 * SHA-1 over pipe-joined fields. The second is a Gson map of string maps under a per-gateway key,
 * signed with signParams and checked with verifySignature. Retry entry points read these records,
 * match the member and hash, and hand them to the server or the delegate; a success removes the
 * record and moves on to the next.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.core.model.Payment;
import com.brareno.core.model.purchase.ProductBase;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
    // transaction JSON 키
    private static final String TRANSACTION_KEY = "transaction";
    /**
     * registerPendingTransaction reads a record back by exactly these names, so renaming one makes
     * every record already stored unreadable.
     */
    private static final String MEMBER_ID_KEY = "member_id";
    private static final String APPLICATION_ID_KEY = "application_id";
    private static final String PRODUCT_ID_KEY = "product_id";
    private static final String PRODUCT_TYPE_KEY = "product_type";
    private static final String TID_KEY = "tid";
    private static final String CURRENT_TIME_KEY = "currentTime";
    private static final String GAME_AUTH_KEY = "gameAuth";
    private static final String TXID_KEY = "txid";
    private static final String RECEIPT_KEY = "receipt";
    private static final String TIME_STAMP_KEY = "time_stamp";
    private static final String HASH_KEY = "hash";
    /**
     * Appended as the last field of the pipe-joined string that buildTransactionJson hashes and
     * registerPendingTransaction rehashes; both sides must use the same value and the same field
     * order.
     */
    private static final String HASH_SECRET = "YOUR_HASH_SECRET";

    /**
     * Preference keys of the Gson store; getTransactionPrefKey picks one by the configured payment
     * gateway.
     */
    public static final String NEW_TRANSACTION_KEY = "new_transaction";
    public static final String OLLEH_TRANSACTION_KEY = "olleh_transaction";
    /**
     * Parameter names shared by signParams, verifySignature and verifyGooglePlayTransaction;
     * retryUnfinished reads the same spellings as literals.
     */
    public static final String MEMBER_ID_PARAM = "member_id";
    public static final String APP_ID_PARAM = "app_id";
    public static final String APPLICATION_ID_PARAM = "application_id";
    public static final String TID_PARAM = "tid";
    public static final String CURRENT_TIME_PARAM = "current_time";
    public static final String TIME_STAMP_PARAM = "time_stamp";
    public static final String HASH_PARAM = "hash";
    /**
     * private is present only while hashing. signParams and verifySignature add it with
     * ALT_HASH_SECRET before serialising and remove it afterwards, so it is absent from the map
     * they leave behind.
     */
    public static final String PRIVATE_PARAM = "private";
    public static final String ALT_HASH_SECRET = "YOUR_ALT_HASH_SECRET";
    public static final String INAPP_ID_PARAM = "inapp_id";
    public static final String TXID_PARAM = "txid";
    public static final String RECEIPT_PARAM = "receipt";

    /**
     * 86,400,000 fits in int arithmetic; ELEVEN_DAYS_MILLIS then multiplies in long because
     * ONE_DAY_MILLIS is already long.
     */
    static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
    static final long ELEVEN_DAYS_MILLIS = ONE_DAY_MILLIS * 11;

    /**
     * Keys of the composite request items; Utility$1 looks up the product response under the same
     * two product info keys.
     */
    static final String APP_PRODUCT_INFO_KEY = "appproductinfo";
    static final String VA_PRODUCT_INFO_KEY = "vaproductinfo";
    static final String VERIFY_TSTORE_KEY = "verifyTstore";

    static final int ZERO_FLAG = 0;

    /**
     * 네임스페이스
     */
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    /**
     * 문자열 줄임표
     */
    private static final String ELLIPSIS = "... ";

    /**
     * Every preference read and write in this class goes to this one private file.
     */
    private static final String PREFS_NAME = "pp_shared";

    public static long pendingTime = 0;

    /**
     * -1 marks "not read yet"; dpToPx fills it from the first Resources passed in and reuses that
     * value afterwards.
     */
    private static float density = -1;

    /**
     * Rounds to the nearest pixel: with density 1.5, 10dp gives 15 and 0.3dp gives 0 (0.45 rounds
     * down). Density is cached on the first call, so Resources passed later do not change it.
     */
    public static int dpToPx(float dp, Resources res) {
        if (density < 0) {
            density = res.getDisplayMetrics().density;
        }

        int px = Math.round(dp * density);
        if (PPCore.isLoggable(LogLevel.DEBUG)) {
            Log.debug("pplus", "dp" + dp + "-> px" + px);
        }
        return px;
    }

    /**
     * Returns 1 for 0 and otherwise casts, and a plain cast keeps only the low 32 bits of values
     * outside int range.
     */
    public static int clampToInt(long l) {
        return (l == 0) ? 1 : (int) l;
    }

    /**
     * 실제 퍼센트 반환. 예) 사용량 0%일때: 1%, 사용량 50%: 50%, 사용량 51%: 49%, 사용량 61%: 39%
     */
    public static int toDisplayPercent(long n, long d) {
        // Zero usage returns 1 directly. Otherwise calcPercentage rounds up, and results above 50
        // are mirrored: n=61, d=100 gives 61 and returns 39. When n=d the percentage is 100, which
        // mirrors to 0 and is replaced by 1, so for 0 ≤ n ≤ d with d > 0 the result stays between
        // 1 and 50.
        if (n == 0)
            return 1;

        int pct = calcPercentage(n, d);
        return (pct <= 50) ? pct : 100 - pct != 0 ? 100 - pct : 1;
    }

    /**
     * Measures a view created outside any parent. Without layout params the measurement has no
     * height to honour, so a MATCH_PARENT width and the current height (WRAP_CONTENT when
     * negative) are set first. measure(0, 0) then passes UNSPECIFIED specs, so the result is the
     * view's natural height.
     */
    private static int measureViewHeight(View v) {
        if (v.getLayoutParams() == null) {
            int h = v.getHeight();
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (h < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : h)));
        }
        v.measure(0, 0);
        return v.getMeasuredHeight();
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Decodes the resource into a new bitmap on every call; nothing is cached.
     */
    public static BitmapDrawable getDrawableFromResource(int resid, Resources res) {
        Bitmap bm = BitmapFactory.decodeResource(res, resid);
        return new BitmapDrawable(bm);
    }

    /**
     * Picks one of three strings with the same cut-offs as toDisplayPercent. n=0 gives gf, a
     * rounded-up percentage of at most 50 gives fQ, and anything higher gives fP. Example: n=1,
     * d=3 is 34%, so fQ.
     */
    public static String getProgressLabel(long n, long d, Resources res) {
        if (n == 0)
            return res.getString(R.string.gf);

        int pct = calcPercentage(n, d);

        return (pct <= 50) ? res.getString(R.string.fQ) : res.getString(R.string.fP);
    }

    /**
     * A null area name from the core falls back to the ax string.
     */
    public static String getAreaNameOrDefault(Resources res) {
        String areaName = PPCore.getInstance().getAreaName();
        return areaName == null ? res.getString(R.string.ax) : areaName;
    }

    /**
     * resource id를 먼저 시도해보고 없으면 이름을 그대로 반환
     */
    public static String getStringOrEntryName(Resources res, int resid) {
        // The fallback shows the entry name when the string is missing. getResourceEntryName
        // itself throws NotFoundException if the id does not exist at all.
        String s;
        try {
            s = res.getString(resid);
        } catch (Resources.NotFoundException e) {
            // 리소스 누락 상황에서도 동작하게 함.
            // 일단은 id 이름으로 대체
            s = res.getResourceEntryName(resid);
        }
        return s;
    }

    /**
     * 속성값을 읽어온다. 리소스 값(@string/hello)이면 리소스 문자열을, 리소스가 없으면 리소스 이름을, 리소스가 아니면 속성값 그대로를 반환한다.
     */
    public static String getAttrString(Resources res, AttributeSet attrs, String attrName) {
        // -1 is the sentinel for an attribute that is absent or not a resource reference; then the
        // literal attribute value is returned, which is null when the attribute is absent.
        int resid = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, attrName, -1);
        String s;
        if (resid == -1) {
            s = attrs.getAttributeValue(ANDROID_NAMESPACE, attrName);
        } else {
            try {
                s = res.getString(resid);
            } catch (Resources.NotFoundException e) {
                s = res.getResourceEntryName(resid);
                if (PPCore.isLoggable(LogLevel.DEBUG)) {
                    Log.debug("pplus", "resource not found. need localization?" + s);
                }
            }
        }
        return s;
    }

    /**
     * 템플릿 문자열에 인자를 대입하되, 뷰 너비를 넘으면 인자를 잘라 줄임표를 붙인다.
     * 
     * 레이아웃 paddingleft, right가 다 설정되어있을 때만 정확함.
     */
    private static String ellipsizeFormat(TextView v, String tmpl, String arg) {
        // The template with its placeholder removed is the fixed text; its width plus the ellipsis
        // is reserved when the argument must be cut.
        String rawString = tmpl.replaceAll("%s", "");
        String formatted = String.format(tmpl, arg);
        int strlen = formatted.length();
        // 그런데 getMeasuredWidth()로 구하려면 onLayout()이후에 호출해야함. paddingLeft 고려해야함
        float availableWidth = v.getMeasuredWidth() - v.getPaddingLeft() - v.getPaddingRight();
        int availableLen = 0;
        // breakText counts how many leading characters of the whole formatted string fit the
        // width; fewer than its length means the text overflows.
        availableLen = v.getPaint().breakText(formatted, true, availableWidth, null);

        if (availableLen < strlen) {
            float ellipsislen = v.getPaint().measureText(ELLIPSIS + rawString);
            availableLen = v.getPaint().breakText(formatted, true, availableWidth - ellipsislen, null);
            // The count measured on the formatted string is used as the length of the argument's
            // prefix, which is then formatted again with the ellipsis appended.
            String crop = arg.substring(0, availableLen) + ELLIPSIS;
            formatted = String.format(tmpl, crop);
        }

        return formatted;
    }

    public static String formatDate(Date date) {
        // Null dates show the er string; other dates use Date.toLocaleString, which formats in the
        // default locale and time zone.
        return (date == null) ? PPCore.getInstance().getCtx().getResources().getString(R.string.er) : date.toLocaleString();
    }

    /**
     * Copies params into a TreeMap so Gson writes the keys in sorted order, which lets
     * verifySignature reproduce the hash. It adds app_id, member_id, time_stamp and the private
     * secret, hashes the JSON, stores the result as hash, and removes private again. The returned
     * map therefore carries every field except the secret. Input keys with the same names as the
     * added ones are overwritten, and a logged-in member is required.
     */
    public static TreeMap<String, String> signParams(Map<String, String> params) {
        TreeMap<String, String> m = new TreeMap<String, String>(params);
        String applicationId = "" + PPCore.getInstance().getConfig().appId;
        String memberId = "" + PPImpl.getInstance().getLoginMember().getMemberId();
        String timestamp = "" + System.currentTimeMillis();

        m.put(APP_ID_PARAM, applicationId);
        m.put(MEMBER_ID_PARAM, memberId);
        m.put(TIME_STAMP_PARAM, timestamp);
        m.put(PRIVATE_PARAM, ALT_HASH_SECRET);

        // The JSON hashed here includes private and excludes hash; verifySignature rebuilds
        // exactly this key set.
        String json = Util.getGson().toJson(m);
        String hash = sha1Hex(json);
        m.put(HASH_PARAM, hash);
        m.remove(PRIVATE_PARAM);

        return m;
    }

    /**
     * Builds one pending record for the TRANSACTION_KEY store. It stores every argument as given,
     * plus the member id, the current time as time_stamp, and a SHA-1 over the pipe-joined fields
     * ending with HASH_SECRET. It returns null when no member is logged in, and
     * saveTransactionLocal logs that case as not logged in.
     */
    private static JSONObject buildTransactionJson(String applicationId, long productId, ProductBase.ProductType productType, String tid, String currentTime, String gameAuth, String txid, String receipt) {
        try {
            if (PPImpl.getInstance().getLoginMember() == null) {
                return null;
            }
            long memberId = PPImpl.getInstance().getLoginMember().getMemberId();
            long timeStamp = System.currentTimeMillis();
            // The field order must match the string registerPendingTransaction rebuilds. txid and
            // receipt are stored but are not part of the hash, and productType is joined by its
            // toString.
            String hash = memberId + "|" + applicationId + "|" + productId + "|" + productType + "|" + tid + "|" + currentTime + "|" + gameAuth + "|" + timeStamp + "|" + Utility.HASH_SECRET;
            JSONObject put = new JSONObject();

            put.put(Utility.MEMBER_ID_KEY, memberId);
            put.put(Utility.APPLICATION_ID_KEY, applicationId);
            put.put(Utility.PRODUCT_ID_KEY, productId);
            // The enum goes in as an object and becomes its string form once the JSON is saved as
            // text; registerPendingTransaction turns it back with valueOf.
            put.put(Utility.PRODUCT_TYPE_KEY, productType);
            put.put(Utility.TID_KEY, tid);
            put.put(Utility.CURRENT_TIME_KEY, currentTime);
            put.put(Utility.GAME_AUTH_KEY, gameAuth);
            put.put(Utility.TXID_KEY, txid);
            put.put(Utility.RECEIPT_KEY, receipt);
            put.put(Utility.TIME_STAMP_KEY, timeStamp);
            put.put(Utility.HASH_KEY, Utility.sha1Hex(hash));

            return put;
        } catch (JSONException e) {
            Log.errorWithThrowable("pplus", "getPutData has JSONError. ", e);
        }
        return null;
    }

    /**
     * A non-null version selects theme K and names the asset file used as the window background,
     * which is tiled in both directions when the tile mode is Tile. Otherwise theme J is set and
     * no asset is loaded.
     */
    public static void applyActivityTheme(Activity a) {
        String v = PPImpl.getInstance().getVersion();
        if (v != null) {
            // setTheme comes first so the theme holds even if loading the background fails below.
            a.setTheme(R.style.K);
            try {
                BitmapDrawable drawable;
                drawable = loadAssetBitmap(a, v);
                if (PPImpl.getInstance().getBackgroundTileMode() == PP.BgTileMode.Tile) {
                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
                a.getWindow().setBackgroundDrawable(drawable);
            } catch (Throwable e) {
                Log.warnWithThrowable("pplus_ui", "set dialog background failed", e);
            }

        } else {
            a.setTheme(R.style.J);
        }
    }

    /**
     * Removes tid from the TRANSACTION_KEY store, then always asks the server to finalise the
     * payment, even when the store is absent or its JSON is malformed. Removing an absent tid
     * leaves the content unchanged but still rewrites it.
     */
    public static void finishPayment(Context ctx, String tid) {
        String transaction = getPrefString(ctx, TRANSACTION_KEY);
        if (transaction != null) {
            try {
                JSONObject transactionObj = new JSONObject(transaction);
                transactionObj.remove(tid);

                saveStringPref(ctx, TRANSACTION_KEY, transactionObj.toString());
            } catch (JSONException e) {
                Log.errorWithThrowable("pplus", "hasReceiveResponseFromPP has JSONError. ", e);
            }
        }
        // The empty callback ignores both outcomes, so a failed finalise is neither reported nor
        // retried from here.
        PPCore.getInstance().payFinalize(new ApiCallbackAdapter() {

            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onError(Throwable e) {
            }
        }, tid);
    }

    /**
     * Builds one GET composite request with two items: the store verification and the product
     * lookup, keyed so Utility$1 can read the product back. APP products use the app verification
     * with GET_PRODUCT; every other type uses the vcash verification with VA_PRODUCT_GET.
     * registerPendingTransaction builds the same request from a stored record.
     */
    private static void verifyTstorePayment(final Context ctx, final String applicationId, final long product_id, final ProductBase.ProductType product_type, final String tId, final String currentTime,
                                            final String gameauth, final String txId, final String signdata) {

        String productId = String.valueOf(product_id);
        CompositeUrlRequest compRequest = new CompositeUrlRequest(HttpMethod.GET);
        if (ProductBase.ProductType.APP == product_type) {
            compRequest.addReqItem(new CompositeReqItem(VERIFY_TSTORE_KEY, RequestFactory.VERIFY_TSTORE_PAYMENT_OF_APP_PRODUCT_2, Util.newMap( //
                    "access_token", PPCore.getInstance().getAccessToken(), //
                    "tstoreAppId", applicationId, //
                    "productType", "app", //
                    "productId", product_id, //
                    "tid", tId, //
                    "tm", currentTime, //
                    "gameAuth", gameauth, //
                    "txid", txId, //
                    "signdata", signdata //
                    )));
            compRequest.addReqItem(new CompositeReqItem(APP_PRODUCT_INFO_KEY, RequestFactory.GET_PRODUCT, Util.newMap( //
                    "app_id", PPCore.getInstance().getConfig().appId, //
                    "product_id", product_id //
                    )));
        } else {
            compRequest.addReqItem(new CompositeReqItem(VERIFY_TSTORE_KEY, RequestFactory.VERIFY_TSTORE_PAYMENT_OF_VA_PRODUCT_2, Util.newMap( //
                    "access_token", PPCore.getInstance().getAccessToken(), //
                    "tstoreAppId", applicationId, //
                    "productType", "vcash", //
                    "productId", product_id, //
                    "tid", tId, //
                    "tm", currentTime, //
                    "gameAuth", gameauth, //
                    "txid", txId, //
                    "signdata", signdata //
                    )));
            compRequest.addReqItem(new CompositeReqItem(VA_PRODUCT_INFO_KEY, RequestFactory.VA_PRODUCT_GET, Util.newMap( //
                    "app_id", PPCore.getInstance().getConfig().appId, //
                    "product_id", product_id //
                    )));
        }

        // The callback's success path clears this tid and continues with the next pending record.
        PPCore.getInstance().executeCompositeReq(new Utility$1(ctx, tId, product_type), compRequest, null);
    }

    /**
     * commit writes synchronously on the calling thread, so a read that follows sees the new
     * value.
     */
    private static void saveStringPref(Context ctx, String key, String value) {
        SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Sets the list height to the measured total, and a null adapter leaves the list unchanged.
     * Without headers every row is measured and dividers are added between them: rows of 50, 60
     * and 70 with a 2px divider give 180 + 4 = 184. With headers only position 0 and position
     * headerCount are measured, and each is multiplied by its count. For example, 2 headers of 40
     * and 3 rows of 60 with a 1px divider give 80 + 180 + 4 = 264.
     */
    public static void setListViewHeight(ListView listView, boolean isHeader) {
        int totalHeight = 0;

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        if (!isHeader) {
            for (int size = 0; size < listAdapter.getCount(); size++) {
                View listItem = listAdapter.getView(size, null, listView);
                totalHeight += measureViewHeight(listItem);
            }
            // Dividers sit only between rows, hence the count minus one.
            totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
        }

        else {
            // Headers occupy the first adapter positions, so the row count is the total minus the
            // headers.
            int headerCount = listView.getHeaderViewsCount();
            int listAdapterCount = listAdapter.getCount() - headerCount;

            int itemHeaderHeight = 0;
            if (listView.getHeaderViewsCount() > 0) {
                View listHeaderList = listAdapter.getView(0, null, listView);
                itemHeaderHeight = measureViewHeight(listHeaderList) * listView.getHeaderViewsCount();
            }
            View listItem = listAdapter.getView(headerCount, null, listView);
            int listViewHeight = measureViewHeight(listItem) * listAdapterCount;
            int itemDivderheight = listView.getDividerHeight();
            totalHeight = itemHeaderHeight + listViewHeight + (listAdapter.getCount() - 1) * itemDivderheight;
        }

        // 실제로 listView사이즈를 변경한다.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The list must already have layout params; only their height is replaced.
        params.height = totalHeight;
        listView.setLayoutParams(params);

        listView.requestLayout();
    }

    /**
     * 현재 레이아웃 기준으로 템플릿 문자열에 아규먼트값을 대입한 값을 설정한다.<br>
     * 템플릿은 뷰의 tag에 보관하여 매번 formatting된 text를 템플릿으로 쓰지 않도록 한다.<br>
     * TextView getMeasuredWidth() returns 0 until onLayout.<br>
     */
    public static void setEllipsizedText(TextView v, String arg) {

        // The tag keeps the original template, so later calls format it instead of the previous
        // output; the first call copies the current text into the tag.
        String tmpl = (String) v.getTag();
        if (tmpl == null) {
            v.setTag(v.getText());
            tmpl = v.getText().toString();
        }

        String rawString = tmpl.replaceAll("%s", "");
        String formatted = String.format(tmpl, arg);
        int strlen = formatted.length();
        // 그런데 getMeasuredWidth()로 구하려면 onLayout()이후에 호출해야함. paddingLeft 고려해야함
        float availableWidth = v.getMeasuredWidth() - v.getPaddingLeft() - v.getPaddingRight();
        int availableLen = 0;
        // Measured width is 0 before the first layout, so a call made earlier sees no room and
        // always takes the cropping path.
        availableLen = v.getPaint().breakText(formatted, true, availableWidth, null);

        // On overflow, the width of the ellipsis plus the template's fixed text is reserved, and
        // the count that fits in the rest becomes the prefix length of arg. Example: template "To:
        // %s" keeps "To: " as fixed text and shows it followed by the kept prefix and "... ".
        if (availableLen < strlen) {
            float ellipsislen = v.getPaint().measureText(ELLIPSIS + rawString);
            availableLen = v.getPaint().breakText(formatted, true, availableWidth - ellipsislen, null);
            String crop = arg.substring(0, availableLen) + ELLIPSIS;
            formatted = String.format(tmpl, crop);
        }

        v.setText(formatted);
    }

    /**
     * Uses the same tag-cached template as setEllipsizedText, so repeated calls always start from
     * the first text; the arguments are applied without any width check.
     */
    public static void setFormattedText(TextView v, Object... args) {
        String tmpl = (String) v.getTag();
        if (tmpl == null) {
            v.setTag(v.getText());
            tmpl = v.getText().toString();
        }
        String formatted = String.format(tmpl, args);
        v.setText(formatted);
    }

    /**
     * Starts the walk over the TRANSACTION_KEY store for this member. Only one record is sent per
     * call, and Utility$1 calls this again after each success, which chains through the store one
     * record at a time. Without a member it only logs, and with an absent or empty store nothing
     * is sent.
     */
    public static void retryPendingTransactions(Member member) {
        if (member == null) {
            Log.error("pplus", "user not logged in. plz call PPImpl.initializePurchase after user is logged in.");
            return;
        }
        // Uses the core context, which opens the same preference file that callers with their own
        // context write.
        String transaction = getPrefString(PPCore.getInstance().getCtx(), TRANSACTION_KEY);

        if (transaction != null) {
            try {
                JSONObject object = new JSONObject(transaction);

                // An empty object means no pending records, so the walk is not started.
                int l = object.length();
                if (l > 0) {
                    Iterator<String> is = object.keys();
                    registerPendingTransaction(object, is, member);
                }
            } catch (JSONException e) {
                Log.errorWithThrowable("pplus", "doUnFinishedTstoreTransaction has JSONException..", e);
            }
        }
    }

    /**
     * key값에 해당 transaction이 있으면 삭제한다.
     */
    public static void removeTransaction(String key) {
        // Does a read-modify-write of the whole Gson store under the current gateway's key;
        // removing an absent key still rewrites the same map.
        if (PPCore.isLoggable(LogLevel.INFO)) {
            Log.info("pplus", "removeTransaction!");
        }

        // 기존 데이터 가져오기
        TreeMap<String, TreeMap<String, String>> loadQuery = loadTransactionMap();

        // 특정 데이터 제거
        loadQuery.remove(key);

        String savedQuery = "";

        // json 형식으로 변환
        savedQuery = Util.getGson().toJson(loadQuery);

        // preference에 데이터 삭제된 json 다시 저장
        String pgPrefKey = getTransactionPrefKey();
        saveStringPref(PPCore.getInstance().getCtx(), pgPrefKey, savedQuery);
    }

    /**
     * Passes false as the flag, so the intent always carries is_canceled=false.
     */
    private static void sendBillingAction(String action, String signedData, String signature, String gameAuth) {
        sendBillingActionWithFlag(action, signedData, signature, gameAuth, false);
    }

    /**
     * Starts the Google Play billing service by class name, so this class needs no compile-time
     * link to it; a missing class is only logged. Purchase extras are added only when both signed
     * data and signature are non-null. is_canceled is added only when flag is non-null, which lets
     * dispatchBillingAction send a bare action.
     */
    private static void sendBillingActionWithFlag(String action, String signedData, String signature, String gameAuth, Boolean flag) {
        Context context = PPCore.getInstance().getCtx();
        try {
            Class<?> classObject = Class.forName("com.brareno.ui.billing.googleplay.BillingService");
            Intent intent = new Intent(context, classObject);
            intent.setAction(action);
            if ((signedData != null) && (signature != null)) {
                intent.putExtra("inapp_signed_data", signedData);
                intent.putExtra("inapp_signature", signature);
                intent.putExtra("game_auth", gameAuth);
            }
            if (flag != null) {
                intent.putExtra("is_canceled", flag);
            }
            context.startService(intent);
        } catch (ClassNotFoundException e) {
            Log.error("pplus", "Failed to load GooglePlay payment classes: do you include pp_googlePayment.jar to the project classpath?");
        }
    }

    /**
     * key 값으로 map형태로 transaction을 저장한다.
     */
    public static void saveTransaction(String tid, TreeMap<String, String> map) {
        // Replaces any existing entry for tid and rewrites the whole store, so two saves for the
        // same tid keep only the last map.
        if (PPCore.isLoggable(LogLevel.INFO)) {
            Log.info("pplus", "saveTransaction!");
        }
        // 1차원 데이터
        TreeMap<String, TreeMap<String, String>> query = null;

        // 기존 데이터 가져오기
        query = loadTransactionMap();

        // 등록 (put)
        query.put(tid, map);

        // json 형식으로 변환
        String savedQuery = Util.getGson().toJson(query);

        // preference에 json 저장
        String pgPrefKey = getTransactionPrefKey();
        saveStringPref(PPCore.getInstance().getCtx(), pgPrefKey, savedQuery);
    }

    /**
     * Sends only the action and the is_canceled extra.
     */
    private static void sendBillingCancel(String action, boolean isCancel) {
        sendBillingActionWithFlag(action, null, null, null, isCancel);
    }

    /**
     * Walks the iterator recursively, and the iterator is shared by every frame. Records of other
     * members are skipped by recursing, and the first record of this member ends the walk whether
     * or not it is sent. A record is sent only when the recomputed hash equals the stored one;
     * otherwise it stays in the store and no later record is tried in this call.
     */
    private static void registerPendingTransaction(JSONObject obj, Iterator<String> is, Member member) {
        try {
            if (is.hasNext()) {

                String key = is.next();
                // Each record needs every field written by buildTransactionJson; a missing one
                // throws JSONException, which ends the walk with a log entry.
                JSONObject jsonObject = obj.getJSONObject(key);
                long memberId = jsonObject.getLong(MEMBER_ID_KEY);
                if (memberId != member.getMemberId()) {
                    Log.info("pplus", "member id maching was failed. this member not relative with this Transaction. check another...");
                    // 다른 사용자의 transaction이면 다음 항목을 재귀로 검사한다.
                    registerPendingTransaction(obj, is, member);
                } else {
                    String hash = "";

                    String applicationId = (String) jsonObject.get(APPLICATION_ID_KEY);
                    String tid = (String) jsonObject.get(TID_KEY);
                    String currentTime = (String) jsonObject.get(CURRENT_TIME_KEY);
                    String gameAuth = (String) jsonObject.get(GAME_AUTH_KEY);
                    String txId = (String) jsonObject.get(TXID_KEY);
                    String signData = (String) jsonObject.get(RECEIPT_KEY);
                    // valueOf needs the enum name as stored; an unknown name throws
                    // IllegalArgumentException.
                    ProductBase.ProductType productType = ProductBase.ProductType.valueOf((String) jsonObject.get(PRODUCT_TYPE_KEY));
                    long timeStamp = jsonObject.getLong(TIME_STAMP_KEY);
                    long productId = jsonObject.getLong(PRODUCT_ID_KEY);

                    hash = (String) jsonObject.get(HASH_KEY);

                    // Uses the same field order and secret as buildTransactionJson, so an
                    // unchanged record reproduces its stored hash.
                    String sha1Str = memberId + "|" + applicationId + "|" + productId + "|" + productType + "|" + tid + "|" + currentTime + "|" + gameAuth + "|" + timeStamp + "|" + HASH_SECRET;

                    String checkHash = sha1Hex(sha1Str);

                    if (checkHash.equals(hash)) {
                        Context ctx = PPCore.getInstance().getCtx();
                        String productIdString = String.valueOf(productId);
                        CompositeUrlRequest compRequest = new CompositeUrlRequest(HttpMethod.GET);
                        if (ProductBase.ProductType.APP == productType) {
                            compRequest.addReqItem(new CompositeReqItem(VERIFY_TSTORE_KEY, RequestFactory.VERIFY_TSTORE_PAYMENT_OF_APP_PRODUCT_2, Util.newMap( //
                                    "access_token", PPCore.getInstance().getAccessToken(), //
                                    "tstoreAppId", applicationId, //
                                    "productType", "app", //
                                    "productId", productId, //
                                    "tid", tid, //
                                    "tm", currentTime, //
                                    "gameAuth", gameAuth, //
                                    "txid", txId, //
                                    "signdata", signData //
                                    )));
                            compRequest.addReqItem(new CompositeReqItem(APP_PRODUCT_INFO_KEY, RequestFactory.GET_PRODUCT, Util.newMap( //
                                    "app_id", PPCore.getInstance().getConfig().appId, //
                                    "product_id", productId //
                                    )));
                        } else {
                            compRequest.addReqItem(new CompositeReqItem(VERIFY_TSTORE_KEY, RequestFactory.VERIFY_TSTORE_PAYMENT_OF_VA_PRODUCT_2, Util.newMap( //
                                    "access_token", PPCore.getInstance().getAccessToken(), //
                                    "tstoreAppId", applicationId, //
                                    "productType", "vcash", //
                                    "productId", productId, //
                                    "tid", tid, //
                                    "tm", currentTime, //
                                    "gameAuth", gameAuth, //
                                    "txid", txId, //
                                    "signdata", signData //
                                    )));
                            compRequest.addReqItem(new CompositeReqItem(VA_PRODUCT_INFO_KEY, RequestFactory.VA_PRODUCT_GET, Util.newMap( //
                                    "app_id", PPCore.getInstance().getConfig().appId, //
                                    "product_id", productId //
                                    )));
                        }

                        // A fresh Utility$1 is created per record; its success clears this tid and
                        // calls retryPendingTransactions again.
                        PPCore.getInstance().executeCompositeReq(new Utility$1(ctx, tid, productType), compRequest, null);
                    }
                }
            }
        } catch (JSONException e) {
            Log.errorWithThrowable("pplus", "loadTransactionAndRegister has JSONException..", e);
        }
    }

    /**
     * Compares only the language of the default locale, so every Korean region matches.
     */
    public static boolean isKorean() {
        return Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage());
    }

    /**
     * Rounds up and treats a zero denominator as 1: n=1, d=3 gives ceil(33.33) = 34, and n=5, d=0
     * gives 500. The product 100 * n is computed in long before the division, and the result is
     * cast to int.
     */
    public static int calcPercentage(long n, long d) {
        return (int) Math.ceil((100 * n) / (double) (d == 0 ? 1 : d));
    }

    /**
     * Returns null when the asset cannot be opened; otherwise the stream is closed after decoding.
     * A stream that fails to decode gives a drawable wrapping a null bitmap.
     */
    private static BitmapDrawable loadAssetBitmap(Context ctx, String filename) {
        AssetManager assets = ctx.getAssets();
        InputStream is;
        try {
            is = assets.open(filename);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Bitmap bm = BitmapFactory.decodeStream(is);
        BitmapDrawable bmd = new BitmapDrawable(bm);
        Util.closeQuietly(is);
        return bmd;
    }

    /**
     * Null dates and anything since local midnight give ck, and the day before gives cl. Older
     * dates give cj with a day count. Dates more than 11 days back, or whose count reaches 11,
     * give the dm date format. Future dates fall into the ck case.
     */
    @SuppressWarnings("deprecation")
    public static String formatRelativeDate(Date d) {
        Resources res = PPCore.getInstance().getCtx().getResources();
        if (d == null)
            return res.getString(R.string.ck);

        String finalTime;
        Calendar currentCal = Calendar.getInstance();
        long timeGap = currentCal.getTimeInMillis() - d.getTime();
        // Gaps over 11 days skip the day arithmetic; the later check catches dates within 11 days
        // of now that still count 11 calendar days.
        if (timeGap > ELEVEN_DAYS_MILLIS) {
            finalTime = DateFormat.format(res.getString(R.string.dm), d).toString();
        } else {
            // Moves currentCal to the start of today, so the comparisons below count calendar days
            // rather than 24-hour spans.
            currentCal.set(Calendar.HOUR_OF_DAY, 0);
            currentCal.set(Calendar.MINUTE, 0);
            currentCal.set(Calendar.SECOND, 0);
            long currentMillis = currentCal.getTimeInMillis();
            long timeValue = d.getTime();

            int timeDateValue;

            if (timeValue >= currentMillis) {

                finalTime = res.getString(R.string.ck);

            } else if (timeValue >= (currentMillis - ONE_DAY_MILLIS)) {
                finalTime = res.getString(R.string.cl);
            } else {
                // Days are counted back from today's midnight and shifted by one: a date 36 hours
                // before midnight gives 36/24 = 1, plus 1, so 2.
                timeDateValue = (int) ((currentMillis - timeValue) / (ONE_DAY_MILLIS)) + 1;
                if (timeDateValue >= 11) {
                    finalTime = DateFormat.format(res.getString(R.string.dm), d).toString();
                } else {
                    finalTime = res.getString(R.string.cj, timeDateValue);
                }
            }
        }
        return finalTime;
    }

    /**
     * tid에 해당하는 데이터가 있으면 반환하고, 데이터가 있으나 내용이 비어 있으면 삭제한 후 null을 반환한다.
     */
    public static TreeMap<String, String> getTransactionMap(String tid) {
        // Each call loads and parses the whole store; removeTransaction then loads it again before
        // rewriting.
        TreeMap<String, String> returnValue = loadTransactionMap().get(tid);
        if (returnValue != null && returnValue.size() == 0) {
            removeTransaction(tid);
            return null;
        }
        return returnValue;
    }

    /**
     * Adds or replaces the record for tid in the TRANSACTION_KEY store, creating the store on
     * first use. When buildTransactionJson returns null nothing is written and the not-logged-in
     * message is logged.
     */
    private static void saveTransactionLocal(Context ctx, String applicationId, long productId, ProductBase.ProductType productType, String tid, String currentTime, String gameAuth, String txId, String signData) {
        try {
            JSONObject putObj = buildTransactionJson(applicationId, productId, productType, tid, currentTime, gameAuth, txId, signData);
            JSONObject object = null;
            if (putObj != null) {
                String transaction = getPrefString(ctx, TRANSACTION_KEY);
                if (transaction == null) {
                    object = new JSONObject();
                    object.put(tid, putObj);
                } else {
                    object = new JSONObject(transaction);
                    object.put(tid, putObj);
                }
                saveStringPref(ctx, TRANSACTION_KEY, object.toString());
            } else {
                Log.error("pplus", "user not logged in. plz call PPImpl.initializePurchase after user is logged in.");
            }
        } catch (JSONException e) {
            Log.errorWithThrowable("pplus", "saveTransactionInLocal has JSONError. ", e);
        }
    }

    /**
     * Checks a stored map against the hash signParams produced. It puts private back, takes hash
     * out, serialises the sorted map and compares SHA-1 values. The map is changed in place while
     * checking and restored before returning, so callers see it as before. The map must contain a
     * hash entry.
     */
    private static boolean verifySignature(TreeMap<String, String> map) {

        boolean flag = false;
        String hash = "";

        map.put(PRIVATE_PARAM, ALT_HASH_SECRET);

        hash = map.get(HASH_PARAM).toString();
        map.remove(HASH_PARAM);

        // The key set now matches signParams at hashing time: every field plus private, without
        // hash. Because the map is a TreeMap, Gson writes the keys in the same sorted order.
        String json = Util.getGson().toJson(map);
        String checkHash = sha1Hex(json);

        if (hash.equals(checkHash)) {
            flag = true;
        } else {
            android.util.Log.d("pplus", "[check] " + "data is not consistent");
        }
        map.remove(PRIVATE_PARAM);
        map.put(HASH_PARAM, hash);

        return flag;
    }

    /**
     * 반드시 정사각형에서 사용해야함
     */
    public static int[] getSquareDimens(Resources res) {
        // Width and height are the same dimension value.
        int px = res.getDimensionPixelSize(R.dimen.J);
        return new int[] { px, px };
    }

    /**
     * Maps the configured gateway to its Gson store key. TSTORE and GOOGLEPLAY share
     * NEW_TRANSACTION_KEY, OLLEHMARKET uses OLLEH_TRANSACTION_KEY, and every other gateway gets
     * null.
     */
    private static String getTransactionPrefKey() {
        PPConfig.PG[] pgType = new PPConfig.PG[1];

        pgType[0] = PPCore.getInstance().getConfig().optionalConfig.pg;

        String pgPrefKey = null;
        switch (pgType[0]) {
        case NSTORE:
            break;
        case NONE:
            break;
        case GOOGLEPLAY:
            // the extra-gateway chooser keeps its signed records here
            pgPrefKey = NEW_TRANSACTION_KEY;
            break;
        case OZSTORE:
            break;
        case PAYGATE:
            break;
        case MOBILI:
            break;
        case MOP:
            break;
        case CHINAPAYMENT:
            break;
        case TSTORE:
            pgPrefKey = NEW_TRANSACTION_KEY;
            break;
        case OLLEHMARKET:
            pgPrefKey = OLLEH_TRANSACTION_KEY;
            break;
        default:
            break;
        }
        return pgPrefKey;
    }

    /**
     * Returns null when the key was never written, and callers treat that as an empty store.
     */
    private static String getPrefString(Context ctx, String key) {
        SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    /**
     * Retries unfinished purchases for TSTORE, OLLEHMARKET and GOOGLEPLAY, and does nothing for
     * other gateways. GOOGLEPLAY is handed to GoogleplayUtil by reflection; the others read the
     * Gson store. A null tid checks every record, otherwise only the record stored under tid. A
     * record is acted on only if its app_id and member_id match the current app and member. A
     * matching tid with a valid signature then requests consumption, and anything else removes the
     * record.
     */
    public static void retryUnfinished(String tid) {

        PPConfig.PG[] pgType = new PPConfig.PG[1];

        pgType[0] = PPCore.getInstance().getConfig().optionalConfig.pg;

        if (pgType[0] == PPConfig.PG.TSTORE || pgType[0] == PPConfig.PG.OLLEHMARKET || pgType[0] == PPConfig.PG.GOOGLEPLAY) {
            if (pgType[0] == PPConfig.PG.GOOGLEPLAY) {
                try {
                    // The class is looked up by name so the Google Play classes stay optional. Any
                    // failure logs the same message, including an exception thrown inside the
                    // invoked method.
                    Class<?> googlePlayClass = Class.forName("com.brareno.ui.internal.GoogleplayUtil");
                    Method googlePlayTransactionMethod;
                    googlePlayTransactionMethod = googlePlayClass.getMethod("retryUnfinishedTransaction");
                    googlePlayTransactionMethod.invoke(null);
                } catch (Exception e) {
                    android.util.Log.e("pplus", "Failed to load pp_googlePayment.jar file. Do you include this file to the project classpath?");
                }
            } else {
                // 1차원 데이터
                TreeMap<String, TreeMap<String, String>> loadQuery = loadTransactionMap();
                // An empty store skips even the member lookup.
                if (loadQuery.size() != 0) {
                    if (PPCore.isLoggable(LogLevel.INFO)) {
                        Log.debug("pplus", "[check] data " + loadQuery.size());
                    }

                    // Without a logged-in member nothing is checked or removed.
                    Member member = PPImpl.getInstance().getLoginMember();
                    if (member != null) {
                        String pmApp = "" + PPCore.getInstance().getConfig().appId;
                        String memberId = "" + member.getMemberId();

                        // Removing during this loop works because removeTransaction reloads and
                        // rewrites the stored JSON. loadQuery itself is not modified, so iteration
                        // continues over the keys read at the start.
                        for (String key : loadQuery.keySet()) {
                            // 전부 검사
                            if (tid == null) {
                                // 2차원 데이터
                                TreeMap<String, String> loadMapQuery = loadQuery.get(key);
                                String loadPmApp = loadMapQuery.get("app_id");
                                String loadMemberId = loadMapQuery.get("member_id");
                                String loadTId = loadMapQuery.get("tid");
                                String loadPId = loadMapQuery.get("inapp_id");

                                // Records of another app or member are left untouched, not
                                // removed.
                                if (pmApp.equals(loadPmApp) && memberId.equals(loadMemberId)) {
                                    // 무결성 검사
                                    if (key.equals(loadTId) && verifySignature(loadMapQuery)) {
                                        // 소비처리 요청~
                                        if (PPCore.getInstance().getConfig().optionalConfig.pg == PPConfig.PG.GOOGLEPLAY) {

                                            retryCount = 0;

                                            verifyGooglePlayTransaction(loadMapQuery);
                                        } else {
                                            PPImpl.getInstance().getDelegate().requestConsume(loadTId);
                                        }
                                    } else {
                                        if (PPCore.isLoggable(LogLevel.INFO)) {
                                            android.util.Log.d("pplus", "[check] warning");
                                        }
                                        // A tid that differs from its key, or a failed signature,
                                        // drops the record from the store.
                                        removeTransaction(key);
                                    }
                                }
                            } else {
                                if (tid.equals(key)) {
                                    // 2차원 데이터
                                    TreeMap<String, String> loadMapQuery = loadQuery.get(key);
                                    String loadPmApp = loadMapQuery.get("app_id");
                                    String loadMemberId = loadMapQuery.get("member_id");
                                    String loadTId = loadMapQuery.get("tid");
                                    String loadPId = loadMapQuery.get("inapp_id");

                                    if (pmApp.equals(loadPmApp) && memberId.equals(loadMemberId)) {
                                        // 무결성 검사
                                        if (key.equals(loadTId) && verifySignature(loadMapQuery)) {
                                            // 소비처리 요청~
                                            PPImpl.getInstance().getDelegate().requestConsume(loadTId);
                                        } else {
                                            if (PPCore.isLoggable(LogLevel.INFO)) {
                                                android.util.Log.d("pplus", "[check] warning");
                                            }
                                            removeTransaction(key);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 제대로 정상처리될 때 까지 시도한다 최대 5번, 30초 간격
    private static int retryCount = 0;

    /**
     * Asks the payment server for the state of the stored tid. When the server reports SUCCESS,
     * compared ignoring case, the delegate is asked to consume the purchase with the stored in-app
     * id, the tid and current_time parsed as a long. A transaction the server reports as missing
     * is removed from the store, and other errors leave it in place.
     */
    private static void verifyGooglePlayTransaction(final TreeMap<String, String> map) {

        // Both values come from the stored signed map, and tid is also the id sent to the server.
        final String tid = map.get(TID_PARAM);
        final String inAppId = map.get(INAPP_ID_PARAM);

        // 결제 서버에 검증 요청
        PPImpl.getInstance().requestPayment(new ApiCallback() {

            private void handlePayment(Payment payment) {
                if (payment.getPayStatus().equalsIgnoreCase("SUCCESS")) {
                    PPImpl.getInstance().getDelegate().consumePurchase(inAppId, tid, Long.parseLong(map.get(CURRENT_TIME_PARAM)), false);
                }
            }

            @Override
            public void onAlreadyRunning() {

            }

            @Override
            public void onError(Throwable e) {

                // 거래가 없으면 pending 삭제
                if (e instanceof ApiFailException) {
                    if (((ApiFailException) e).resultCode == ErrorCode.API_ERR_TRANSACTION_NOT_EXIST) {
                        removeTransaction(tid);
                    }

                    // 네트워크 상태가 안좋을 수 있으므로 자동으로 완료를 위한 시도한다. 일정 간격으로 총 5번 시도
                    else if (e instanceof RequestFailException || e instanceof TimeoutException) {
                        if (retryCount < 5) {
                            PPCore.getInstance().getHandler().postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    Log.debug("pplus", "retry incomplete transaction");
                                    verifyGooglePlayTransaction(map);
                                }
                            }, 30 * 1000);

                            retryCount++;
                        }

                    }
                }
            }

            @Override
            public void onPrepare() {

            }

            @Override
            public void onSuccess(Object result) {

                Payment payment = (Payment) result;
                if (payment.getPayStatus().equalsIgnoreCase("SUCCESS")) {

                    boolean flag = false;

                    // current_time must be a numeric string; otherwise parseLong throws
                    // NumberFormatException inside the callback.
                    long currentTime = Long.parseLong(map.get(CURRENT_TIME_PARAM));

                    PPImpl.getInstance().getDelegate().consumePurchase(inAppId, tid, currentTime, flag);
                }
            }
        }, tid);
    }

    /**
     * Reads the Gson store for the current gateway. An absent value or one shorter than 10
     * characters, such as "{}", gives an empty map without parsing. A parsed result that is null
     * or empty is rewritten as "{}", so the next read takes the short path. The map returned is
     * always a new non-null object that callers may change.
     */
    private static TreeMap<String, TreeMap<String, String>> loadTransactionMap() {
        String transactionKey = getTransactionPrefKey();
        Context ctx = PPCore.getInstance().getCtx();
        // 1차원 데이터
        TreeMap<String, TreeMap<String, String>> map = null;
        String json = getPrefString(ctx, transactionKey);
        if (json == null || json.length() < 10) {
            // map으로 일단 생성해준다~
            map = new TreeMap<String, TreeMap<String, String>>();
        } else {
            // 기존 데이터 읽기 성공!
            // 데이터 유효 확인
            map = Util.getGson().fromJson(json, new TypeToken<TreeMap<String, TreeMap<String, String>>>() {
            }.getType());
            if (map == null || map.size() == 0) {
                if (PPCore.isLoggable(LogLevel.INFO)) {
                    Log.debug("pplus", "[check] data is null or size is 0");
                }
                // 데이터가 없으므로 빈 값으로 저장

                saveStringPref(ctx, transactionKey, "{}");
                map = new TreeMap<String, TreeMap<String, String>>();
            }
        }
        return map;
    }

    /**
     * action을 담은 인텐트로 GooglePlay BillingService를 시작한다.
     * 
     * @param action
     */
    public static void dispatchBillingAction(String action) {
        // Passing null as the flag leaves out the is_canceled extra.
        sendBillingActionWithFlag(action, null, null, null, null);
    }

    /**
     * Makes the same reflective call that retryUnfinished makes for GOOGLEPLAY.
     */
    private static void retryGooglePlayTransactions() {
        try {
            Class<?> googlePlayClass = Class.forName("com.brareno.ui.internal.GoogleplayUtil");
            Method googlePlayTransactionMethod;
            googlePlayTransactionMethod = googlePlayClass.getMethod("retryUnfinishedTransaction");
            googlePlayTransactionMethod.invoke(null);
        } catch (Exception e) {
            android.util.Log.e("pplus", "Failed to load pp_googlePayment.jar file. Do you include this file to the project classpath?");
        }
    }

    /**
     * Calls GoogleplayUtil.googleVerify(consumableItemId, null) by reflection; failures are only
     * logged.
     */
    public static void googleVerify(String consumableItemId) {
        try {
            Class<?> googlePlayClass = Class.forName("com.brareno.ui.internal.GoogleplayUtil");
            Method googlePlayTransactionMethod;
            googlePlayTransactionMethod = googlePlayClass.getMethod("googleVerify", String.class, String.class);
            googlePlayTransactionMethod.invoke(null, consumableItemId, null);
        } catch (Exception e) {
            android.util.Log.e("pplus", "Failed to load pp_googlePayment.jar file. Do you include this file to the project classpath?");
        }
    }

    private static void constraintConsumeForTest() {
        try {
            Class<?> googlePlayClass = Class.forName("com.brareno.ui.internal.GoogleplayUtil");
            Method googlePlayTransactionMethod;
            googlePlayTransactionMethod = googlePlayClass.getMethod("constraintConsumeForTest");
            googlePlayTransactionMethod.invoke(null);
        } catch (Exception e) {
            android.util.Log.e("pplus", "Failed to load pp_googlePayment.jar file. Do you include this file to the project classpath?");
        }
    }

    /**
     * Calls GoogleplayUtil.finishPurchase with the given tid by reflection; failures are only
     * logged.
     */
    public static void finishGooglePlayPurchase(String callBackTid) {
        try {
            Class<?> googlePlayClass = Class.forName("com.brareno.ui.internal.GoogleplayUtil");
            Method googlePlayTransactionMethod;
            googlePlayTransactionMethod = googlePlayClass.getMethod("finishPurchase", String.class);
            googlePlayTransactionMethod.invoke(null, callBackTid);
        } catch (Exception e) {
            android.util.Log.e("pplus", "Failed to load pp_googlePayment.jar file. Do you include this file to the project classpath?");
        }
    }

    /**
     * @param urlString
     *            HTTP 응답코드가 200인지 체크.
     * @return 200 OK
     */
    private static boolean checkUrlReachable(String urlString) {
        // Opens a connection and reads the status code. A malformed URL or any I/O failure yields
        // false, as does any status other than 200.
        try {
            URL url = new URL(urlString.toString());
            HttpURLConnection urlConn;
            urlConn = (HttpURLConnection) url.openConnection();

            int rc = urlConn.getResponseCode();
            return (rc == HttpURLConnection.HTTP_OK);// 200
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Hex-encodes the SHA-1 of the string's bytes in the platform default charset; signer and
     * checker both call this, so they agree on the same device. Returns null if the digest
     * algorithm is unavailable.
     */
    private static String sha1Hex(String input) {
        String digestHex = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] hash = digest.digest(input.getBytes());
            // Signum 1 reads the digest as unsigned, so the hex string never carries a minus sign.
            BigInteger bigInt = new BigInteger(1, hash);
            digestHex = bigInt.toString(16);
            while (digestHex.length() < 32) {
                digestHex = "0" + digestHex;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digestHex;
    }

    private static void logAndFail(String message) {
        Log.error("pplus", message);
        // 로그를 남긴 뒤 NullPointerException을 발생시킨다.
        ((String) null).equals(message);
    }

    /**
     * Gates each android.util.Log call on PPCore.isLoggable at the matching level. Verbose output
     * shares the DEBUG gate, while info, warn and error each have their own.
     */
    public static class Log {

        public static void error(String tag, String msg) {
            if (PPCore.isLoggable(LogLevel.ERROR)) {
                android.util.Log.e(tag, msg);
            }
        }

        public static void errorWithThrowable(String tag, String msg, Throwable e) {
            if (PPCore.isLoggable(LogLevel.ERROR)) {
                android.util.Log.e(tag, msg, e);
            }
        }

        public static void debug(String tag, String msg) {
            if (PPCore.isLoggable(LogLevel.DEBUG)) {
                android.util.Log.d(tag, msg);
            }
        }

        public static void warnWithThrowable(String tag, String msg, Throwable e) {
            if (PPCore.isLoggable(LogLevel.WARN)) {
                android.util.Log.w(tag, msg, e);
            }
        }

        public static void info(String tag, String msg) {
            if (PPCore.isLoggable(LogLevel.INFO)) {
                android.util.Log.i(tag, msg);
            }
        }

        public static void warn(String tag, String msg) {
            if (PPCore.isLoggable(LogLevel.WARN)) {
                android.util.Log.w(tag, msg);
            }
        }

        @SuppressWarnings("unused")
        private static void verbose(String tag, String msg) {
            if (PPCore.isLoggable(LogLevel.DEBUG)) {
                android.util.Log.v(tag, msg);
            }
        }
    }
}
