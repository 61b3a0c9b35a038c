/*
 * Holds the single SDK instance that init creates, and every call the host can make. A call builds
 * its parameter map, withAuth adds the locale and the app or token credentials, and
 * RequestProcessor runs it and answers on the handler. Many calls wrap the caller's callback to
 * update the kept state (login member, networks, banners, payment gateways) and tell the
 * PPDelegate before the caller hears of success. Login state lives in loginResult and in the saved
 * access token, and onLogin and onLogout change both together. init must run before getInstance
 * and before any call.
 */
package com.brareno.core.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brareno.core.ApiCallback;
import com.brareno.core.ErrorCode;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.PPPlatformCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.model.AutologinCallback;
import com.brareno.core.internal.model.Contacts;
import com.brareno.core.internal.model.ContactsItem;
import com.brareno.core.internal.model.ContactsItemSelf;
import com.brareno.core.internal.model.LocalCd;
import com.brareno.core.internal.model.LoginResult;
import com.brareno.core.internal.model.MemberAttribute;
import com.brareno.core.internal.model.PgCode;
import com.brareno.core.internal.model.SnsRegInfo;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.internal.request.BasicJsonUrlRequest;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.CustomUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.ImageUploadRequest;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.RequestScheme;
import com.brareno.core.internal.request.UrlRequest;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.BasicMember;
import com.brareno.core.model.LeaderboardParam;
import com.brareno.core.model.Member;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.QuestCompleteType;
import com.brareno.core.model.QuestRepeatType;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.Storage;
import com.brareno.core.model.YN;
import com.brareno.core.model.purchase.ProductBase;
import com.brareno.core.model.purchase.ProductLifeType;
import com.brareno.ui.PPDelegate;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The core of the SDK: the login state and one method per API call. Each call sends its
 * RequestFactory request through the RequestProcessor, with the auth params its type needs, and
 * hands the result to the callback on the SDK's handler. A call returns false (or null for the
 * login calls) when the same request is still running.
 */
public final class PPCore {
    /** milliseconds a request may take before it fails with TimeoutException */
    public static int HTTP_TIMEOUT = 20000;

    /**
     * All three keys share one private preferences file, read through getSharedPref.
     */
    static final String PREF_NAME = "pplus";
    static final String PREF_ACCESS_TOKEN = "access_token";
    static final String PREF_AREA_NAME = "area_name";

    /**
     * Replaced by each init. Guarded by the class lock in init and getInstance, but read without
     * it in isLoggable.
     */
    private static PPCore instance;

    /**
     * Kept for the preferences, the contacts, the telephony service and the cache folder.
     */
    final Context ctx;
    private final PPConfig config;
    /**
     * Every callback of the SDK is delivered on this handler; the RequestProcessor is given the
     * same one.
     */
    private final Handler handler;
    private final RequestProcessor processor;
    /**
     * Not final: setStatusListener may change it or set it to null, so every use checks for null
     * first.
     */
    private PPDelegate statusListener;

    /**
     * Cleared by onLogin. It is package-private so other classes of this package can set it.
     */
    final AtomicBoolean intentionalLogout = new AtomicBoolean(false);

    /**
     * Volatile because callbacks write it on the handler thread while getters may run elsewhere.
     * Readers copy it to a local once, so a concurrent logout cannot turn it null between the
     * check and the use.
     */
    private volatile LoginResult loginResult;
    private volatile String rawLoginResult;
    private String udid;
    private String sessionExtraString;
    private String externalSessionId;
    private PPPlatformCode platformCode;
    private String mopAppId;
    private List<AppBanner> promotionBannerList;
    private List<PgCode> pgCodes;
    /**
     * An EnumMap wrapped as synchronized. A key that is present means connected; its {token,
     * secret} value may hold nulls when the link came from a login reply.
     */
    private final Map<SnsService, String[]> snsConnections = Collections.synchronizedMap(
            new EnumMap<SnsService, String[]>(SnsService.class));

    /**
     * Whether the device looks rooted (an su binary on the usual paths).
     */
    public enum RootedState {
        ROOTED, NOT_ROOTED
    }

    private PPCore(Context ctx, PPConfig config, Handler handler, PPDelegate delegate) {
        this.ctx = ctx;
        this.config = config;
        // A null handler means callbacks go to the main thread.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.statusListener = delegate;
        this.processor = new RequestProcessor(this.handler);
    }

    public static synchronized void init(Context ctx, PPConfig config, Handler handler, PPDelegate delegate) {
        // Each call builds a fresh instance, so the login state, udid and cached lists of the
        // previous one are gone.
        instance = new PPCore(ctx, config, handler, delegate);
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    public static synchronized PPCore getInstance() {
        if (instance == null)
            throw new IllegalStateException("PPCore is not initialized");
        return instance;
    }

    /**
     * A message of the given level is logged when it is at or above the configured level (WARN
     * before init).
     */
    public static boolean isLoggable(LogLevel level) {
        PPCore core = instance;
        // Example: with the level set to WARN (ordinal 1), DEBUG (0) is dropped while ERROR (3)
        // passes.
        LogLevel min = core == null || core.config.optionalConfig.logLevel == null ? LogLevel.WARN
                : core.config.optionalConfig.logLevel;
        return level.ordinal() >= min.ordinal();
    }

    public static void setRequestTimeout(int timeout) {
        // ImageGetter reads the field at every load, so the change reaches the next one.
        HTTP_TIMEOUT = timeout;
    }

    //
    // State
    //

    public PPConfig getConfig() {
        return config;
    }

    public Context getCtx() {
        return ctx;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setStatusListener(PPDelegate listener) {
        this.statusListener = listener;
    }

    /**
     * Opened on each call; Android hands back the same underlying instance for a given file name.
     */
    SharedPreferences getSharedPref() {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // A login result without a token does not count as logged in.
        return loginResult != null && loginResult.getAccessToken() != null;
    }

    public Member getLoginMember() {
        LoginResult result = loginResult;
        return result == null ? null : result.getMember();
    }

    /**
     * Returns 0 when no member is logged in.
     */
    public long getMemerId() {
        Member member = getLoginMember();
        return member == null ? 0L : member.getMemberId();
    }

    public String getAccessToken() {
        LoginResult result = loginResult;
        return result == null ? null : result.getAccessToken();
    }

    public boolean isIntentionalLogout() {
        return intentionalLogout.get();
    }

    public boolean isRequireAdultAuth() {
        LoginResult result = loginResult;
        return result != null && result.isRequireAdultAuth();
    }

    public void setRawLoginResult(String raw) {
        this.rawLoginResult = raw;
    }

    public String getRawLoginResult() {
        return rawLoginResult;
    }

    /**
     * Synchronized so two threads cannot both ask UuidStore. After the first read, the value is
     * kept for the life of this instance.
     */
    public synchronized String getUdid() {
        if (udid == null)
            udid = UuidStore.getOrCreateUuid(ctx);
        return udid;
    }

    /**
     * The phone number of the SIM, or null when the device does not give it.
     */
    public String getPhoneNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission the service throws SecurityException, which
            // becomes null here.
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            Log.w("pplus", "no permission to read the phone number");
            return null;
        }
    }

    public String getAreaName() {
        return getSharedPref().getString(PREF_AREA_NAME, null);
    }

    public void setAreaName(String areaName) {
        // commit writes synchronously on the calling thread. The value lives in the preferences,
        // so it outlives this instance.
        getSharedPref().edit().putString(PREF_AREA_NAME, areaName).commit();
    }

    public void setSessionExtraString(String sessionExtraString) {
        this.sessionExtraString = sessionExtraString;
    }

    public String getSessionExtraString() {
        return sessionExtraString;
    }

    public String getExternalSessionId() {
        return externalSessionId;
    }

    public void setExternalSessionId(String sessionId) {
        this.externalSessionId = sessionId;
    }

    /**
     * The one-argument setter changes only the id and leaves the earlier platform code in place.
     */
    public void setExternalSessionId(PPPlatformCode code, String sessionId) {
        this.platformCode = code;
        this.externalSessionId = sessionId;
    }

    public PPPlatformCode getPlatformCode() {
        return platformCode;
    }

    public void setMopAppId(String mopAppId) {
        this.mopAppId = mopAppId;
    }

    public String getMopAppId() {
        return mopAppId;
    }

    /**
     * The Chinese networks (Weibo, Kaixin) take the place of Facebook and Twitter for a Chinese
     * locale.
     */
    public boolean isUsingChineseSNS() {
        // Decided from the current locale each time it is asked.
        return Util.getLocaleCode() == LocalCd.ZHO;
    }

    public boolean isSnsConnected(SnsService service) {
        return snsConnections.containsKey(service);
    }

    /**
     * {token, secret} of the connected network, or null.
     */
    public String[] getSnsConnectionToken(SnsService service) {
        return snsConnections.get(service);
    }

    public void setSnsConnectionInfo(SnsService service, String token, String secret) {
        // The delegate hears only of a change from not connected to connected; replacing the token
        // of a network already connected is silent.
        boolean was = snsConnections.containsKey(service);
        snsConnections.put(service, new String[]{token, secret});
        if (!was && statusListener != null)
            statusListener.onSnsConnectStatusChanged(service, true);
    }

    /**
     * A request to the network failed for its connection: it counts as not connected any more.
     */
    public void updateSnsStatusByError(SnsService service) {
        // Nothing is sent when the network was not connected.
        if (snsConnections.remove(service) != null && statusListener != null)
            statusListener.onSnsConnectStatusChanged(service, false);
    }

    public RootedState isRootedDevice() {
        // Any one of these paths existing is enough for ROOTED.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new File(path).exists())
                return RootedState.ROOTED;
        }
        return RootedState.NOT_ROOTED;
    }

    public List<AppBanner> getPromotionBannerList() {
        return promotionBannerList;
    }

    /**
     * The pg codes of the payment gateways in service ("Y") for the app, as the last getPgCode
     * read them.
     */
    public List<String> getPgCodes() {
        // A new list on each call. It stays empty until getPgCode has succeeded, and gateways
        // whose status is not Y are left out.
        List<String> codes = new ArrayList<String>();
        List<PgCode> list = pgCodes;
        if (list != null) {
            for (PgCode each : list) {
                if (each.getStatus() == YN.Y)
                    codes.add(each.getPgCode());
            }
        }
        return codes;
    }

    /**
     * Reads the app's payment gateways; getPgCodes returns them afterwards.
     */
    public boolean getPgCode() {
        // The callback is internal, so a failure is only logged; the return value tells the host
        // only whether the request started.
        return send(RequestFactory.GET_PG_CODE, Util.newMap("app_id", config.appId), new ApiCallbackWithResult<List<PgCode>>() {
            @Override
            public void onSuccess(List<PgCode> result) {
                pgCodes = result;
            }
        });
    }

    /**
     * The image behind a contacts photo uri (content:, file:) or a cached url, or null.
     */
    public Bitmap getContactsProfileImage(String url) {
        if (url == null)
            return null;
        InputStream is = null;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Local schemes are opened through the ContentResolver. Anything else is taken as a
            // URL and only looked up in the image cache, never downloaded.
            if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)
                    || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                is = ctx.getContentResolver().openInputStream(uri);
                return BitmapFactory.decodeStream(is);
            }
            File cached = Cache.getFile(url);
            // A URL that was never cached gives null.
            return cached.exists() ? BitmapFactory.decodeFile(cached.getAbsolutePath()) : null;
        } catch (Exception e) {
            // Any failure, such as a missing file or a missing permission, is logged and gives
            // null.
            Log.w("pplus", "contacts profile image failed " + url, e);
            return null;
        } finally {
            Util.closeQuietly(is);
        }
    }

    //
    // Login state
    //

    /**
     * Keeps a login reply: the member, the access token (also kept for the next auto login) and
     * the connected networks. The delegate hears onMemberChanged.
     */
    void onLogin(LoginResult result) {
        // Set before the listener is called, so a delegate reading getLoginMember already sees the
        // new member.
        loginResult = result;
        intentionalLogout.set(false);
        // The token is saved so autoLogin can send it after a restart; commit finishes the write
        // before the callback goes on.
        getSharedPref().edit().putString(PREF_ACCESS_TOKEN, result.getAccessToken()).commit();
        // Connections come only from the reply. Each network it names gets {null, null}, as the
        // login reply hands over no tokens.
        snsConnections.clear();
        if (result.getSnsInfos() != null) {
            for (Map.Entry<String, SnsRegInfo> each : result.getSnsInfos().entrySet()) {
                try {
                    // SnsService.valueOf rejects names it does not have; such entries are logged
                    // and skipped instead of failing the login.
                    snsConnections.put(SnsService.valueOf(each.getKey()), new String[]{null, null});
                } catch (IllegalArgumentException e) {
                    Log.w("pplus", "unknown sns " + each.getKey());
                }
            }
        }
        if (statusListener != null)
            statusListener.onMemberChanged(result.getMember());
    }

    /**
     * Forgets the login; the delegate hears onLogout.
     */
    void onLogout() {
        // intentionalLogout is left as it is here.
        loginResult = null;
        snsConnections.clear();
        // With the saved token removed, the next autoLogin goes out without one.
        getSharedPref().edit().remove(PREF_ACCESS_TOKEN).commit();
        if (statusListener != null)
            statusListener.onLogout();
    }

    /**
     * Takes a login reply as the new login state, then hands the caller what getResult makes
     * of it (the member by default).
     */
    public class LoginCallback extends WrappedApiCallback {
        /**
         * An inner class rather than a static one, because onSuccess must reach the enclosing
         * PPCore's onLogin.
         */
        public LoginCallback(ApiCallback callback) {
            super(callback);
        }

        /**
         * Subclasses may override this to hand the caller something other than the member.
         */
        public Object getResult(LoginResult result) {
            return result.getMember();
        }

        @Override
        public void onSuccess(Object result) {
            LoginResult loginResult = (LoginResult) result;
            // onLogin runs first, so by the time the caller's onSuccess runs, isLoggedIn,
            // getAccessToken and isRequireAdultAuth already reflect this login.
            onLogin(loginResult);
            getOrignial().onSuccess(getResult(loginResult));
        }
    }

    //
    // Requests
    //

    /**
     * A callback for PPCore's own use, where only the result matters.
     */
    abstract static class ApiCallbackWithResult<T> implements ApiCallback<T> {
        @Override
        public void onPrepare() {
        }

        @Override
        public void onError(Throwable t) {
            // Failures are only logged; no caller hears of them.
            if (isLoggable(LogLevel.WARN))
                Log.w("pplus", "request failed", t);
        }

        @Override
        public void onAlreadyRunning() {
        }
    }

    /**
     * Adds what every request carries (local_cd) and what its auth type needs: app_id and udid
     * for APP_AUTH, access_token for TOKEN_AUTH.
     */
    private Map<String, Object> withAuth(UrlRequest<?, ?> req, Map<String, Object> params) {
        // The given map is changed in place and returned. Callers that must keep their own map
        // pass a copy, as requestAPI does.
        Map<String, Object> map = params == null ? Util.<String, Object>newMap() : params;
        // local_cd overwrites any value the caller put.
        map.put("local_cd", Util.getLocaleCode().name());
        ApiAuthType authType = req.getAuthType();
        if (authType == ApiAuthType.APP_AUTH) {
            // A caller's app_id is kept, so calls for another app, such as getGameFriendList, are
            // not switched back to this one.
            if (!map.containsKey("app_id"))
                map.put("app_id", config.appId);
            map.put("udid", getUdid());
        } else if (authType == ApiAuthType.TOKEN_AUTH) {
            // Without a login, the request goes out with no token.
            String token = getAccessToken();
            if (token != null)
                map.put("access_token", token);
        }
        return map;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private AsyncTask<?, Integer, ?> execute(UrlRequest req, Map<String, Object> params, ApiCallback callback) {
        // The auth params are added here, once, so entry points that keep the task and those that
        // return only a boolean send the same parameters.
        return processor.execute(req, withAuth(req, params), callback);
    }

    @SuppressWarnings("rawtypes")
    private boolean send(UrlRequest req, Map<String, Object> params, ApiCallback callback) {
        // The task is dropped, so callers of send cannot cancel the request.
        return execute(req, params, callback) != null;
    }

    private Map<String, Object> appParams(Object... keyValues) {
        Map<String, Object> map = Util.newMap(keyValues);
        // app_id is always this app's, overwriting any app_id given in keyValues.
        map.put("app_id", config.appId);
        return map;
    }

    private static Map<String, Object> withPaging(Map<String, Object> params, PagingParam paging) {
        // A null paging falls back to new PagingParam(0L); its entries overwrite keys of the same
        // name in params.
        params.putAll((paging != null ? paging : new PagingParam(0L)).toMap());
        return params;
    }

    /**
     * Example: {3, 5, 8} gives "3,5,8", and an empty array gives an empty string.
     */
    private static String joinIds(long[] ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(ids[i]);
        }
        return sb.toString();
    }

    private String storeCode() {
        // A null pg is sent as NONE.
        return config.optionalConfig.pg == null ? PPConfig.PG.NONE.name() : config.optionalConfig.pg.name();
    }

    // Auth

    /**
     * Logs in with the access token kept from the last login on this device (and the device's
     * udid). The callback hears how it ended: a password or an account merge may be needed.
     */
    public boolean autoLogin(final AutologinCallback callback, String suffix) {
        // Read before the request, so the same udid is handed to the password and merge callbacks.
        final String uuid = getUdid();
        Map<String, Object> params = Util.newMap("suffix", suffix);
        // The token saved in the preferences is used rather than the in-memory one, which does not
        // exist before a login in this run.
        String token = getSharedPref().getString(PREF_ACCESS_TOKEN, null);
        if (token != null)
            params.put("access_token", token);
        // LoginCallback stores the reply first; the inner callback then turns the member into one
        // of the AutologinCallback outcomes.
        return send(RequestFactory.AUTO_LOGIN, params, new LoginCallback(new ApiCallbackWithResult<Member>() {
            @Override
            public void onSuccess(Member member) {
                // isRequireAdultAuth already sees this reply, because LoginCallback stored it
                // before calling here.
                if (isRequireAdultAuth())
                    callback.onAdultAuthRequired(member);
                else
                    callback.onLoginSuccess(member);
            }

            @Override
            public void onError(Throwable t) {
                if (t instanceof ApiFailException) {
                    ApiFailException e = (ApiFailException) t;
                    // A reply with no error params gives null for each of these values instead of
                    // failing.
                    Map<String, String> ep = e.errorParams != null ? e.errorParams : Collections.<String, String>emptyMap();
                    if (e.resultCode == ErrorCode.API_ERR_AUTH_NEED_PASSWORD) {
                        callback.onPasswdNeeded(uuid, ep.get("min_member_srl"), ep.get("max_member_srl"));
                        return;
                    } else if (e.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
                        callback.onMemberMergeNeeded(uuid, ep.get("enc_member_srl"), ep.get("push_token"));
                        return;
                    }
                }
                // Every other error, including other ApiFailException codes and network failures,
                // ends in onFail.
                callback.onFail(t);
            }
        }));
    }

    /**
     * merge: the login also takes over the device's anonymous member.
     */
    public AsyncTask<?, Integer, ?> login(ApiCallback callback, String email, String passwd, boolean merge,
            String suffix) {
        // The task is returned so the caller can cancel the login.
        return execute(RequestFactory.LOGIN,
                Util.<String, Object>newMap("email", email, "passwd", passwd, "merge", YN.valueOf(merge), "suffix", suffix),
                new LoginCallback(callback));
    }

    public AsyncTask<?, Integer, ?> register(ApiCallback callback, String email, String nickname, String passwd) {
        // The reply goes to PPCore$15 rather than to LoginCallback.
        return execute(RequestFactory.REGISTER,
                Util.<String, Object>newMap("email", email, "nickname", nickname, "passwd", passwd),
                new PPCore$15(this, callback));
    }

    public AsyncTask<?, Integer, ?> externLogin(ApiCallback callback, String snsCd, String token, String tokenSecret,
            boolean merge) {
        // A null secret is sent as an empty string, so the parameter is always present.
        return execute(RequestFactory.EXTERN_LOGIN,
                Util.<String, Object>newMap("sns_cd", snsCd, "sns_token", token, "sns_token_secret",
                        tokenSecret == null ? "" : tokenSecret, "merge", YN.valueOf(merge)),
                new PPCore$15(this, callback));
    }

    public AsyncTask<?, Integer, ?> resetPassword(ApiCallback callback, String email) {
        return execute(RequestFactory.ACCT_PASSWD_RESET, Util.<String, Object>newMap("email", email), callback);
    }

    public boolean logout(ApiCallback callback) {
        // The reply goes to PPCore$16, which wraps the caller's callback.
        return send(RequestFactory.LOGOUT, null, new PPCore$16(this, callback));
    }

    public boolean checkPassword(ApiCallback callback, String passwd) {
        return send(RequestFactory.MEMBER_CHECK_PASSWD, Util.<String, Object>newMap("passwd", passwd), callback);
    }

    public boolean checkDuplicate(ApiCallback callback, MemberAttribute attr, String value) {
        // Every attribute other than NICKNAME checks the email.
        if (attr == MemberAttribute.NICKNAME)
            return send(RequestFactory.ACCT_NICK_CHECK_DUP, Util.<String, Object>newMap("nickname", value), callback);
        return send(RequestFactory.ACCT_EMAIL_CHECK_DUP, Util.<String, Object>newMap("email", value), callback);
    }

    /**
     * Changes the nickname, email or password; passwd is the current password. The login
     * member takes the new value, and the delegate hears of a new nickname.
     */
    public boolean updateMemberAttr(final ApiCallback callback, final MemberAttribute attr, final String value,
            String passwd) {
        BasicJsonUrlRequest<Boolean> req;
        // The current password goes with every kind of change.
        Map<String, Object> params = Util.newMap("passwd", passwd);
        switch (attr) {
            case NICKNAME:
                req = RequestFactory.ACCT_NICK_UPDATE;
                params.put("nickname", value);
                break;
            case EMAIL:
                req = RequestFactory.ACCT_EMAIL_UPDATE;
                params.put("email", value);
                break;
            default:
                // Any attribute that is neither nickname nor email sends its value as new_passwd.
                req = RequestFactory.ACCT_PASSWD_UPDATE;
                params.put("new_passwd", value);
                break;
        }
        return send(req, params, new WrappedApiCallback(callback) {
            @Override
            public void onSuccess(Object result) {
                Member member = getLoginMember();
                // The member changes only on a Boolean.TRUE reply; a password change leaves it as
                // it was.
                if (member != null && Boolean.TRUE.equals(result)) {
                    if (attr == MemberAttribute.NICKNAME) {
                        member.setNickname(value);
                        if (statusListener != null)
                            statusListener.onNicknameChanged(value);
                    } else if (attr == MemberAttribute.EMAIL) {
                        member.setEmail(value);
                    }
                }
                super.onSuccess(result);
            }
        });
    }

    /**
     * The reply holds no picture URL: the login member is read again, and the listener hears of
     * the change once the member holds the uploaded picture's URL.
     */
    public boolean uploadProfileImage(final ApiCallback callback, String path) {
        // Two calls in a row, both reporting to the same caller: the upload, then getMember for
        // the login member.
        return send(new ImageUploadRequest(), Util.<String, Object>newMap("image", path), new WrappedApiCallback(callback) {
            @Override
            public void onSuccess(final Object uploaded) {
                // Failures of the second call reach the caller's onError, while its onSuccess
                // receives the upload's reply rather than the member.
                getMember(new WrappedApiCallback(callback) {
                    // Left empty because the caller already heard onPrepare for the upload, so it
                    // is not told twice.
                    @Override
                    public void onPrepare() {
                    }

                    @Override
                    public void onSuccess(Object result) {
                        Member member = getLoginMember();
                        // The profile URL is copied only when the reply is a BasicMember.
                        if (member != null && result instanceof BasicMember)
                            member.setProfileImgUrl(((BasicMember) result).getProfileImgUrl());
                        if (statusListener != null)
                            statusListener.onProfileImageChanged();
                        super.onSuccess(uploaded);
                    }
                }, 0L);
            }
        });
    }

    /**
     * memberId 0 asks for the login member; the answer then refreshes it.
     */
    public boolean getMember(ApiCallback callback, final long memberId) {
        // 0 is sent as "@self"; any other id asks for that member.
        return send(RequestFactory.MEMBER_INFO, Util.<String, Object>newMap("member_id", memberId == 0L ? "@self" : memberId),
                new WrappedApiCallback(callback) {
                    @Override
                    public void onSuccess(Object result) {
                        // Only an @self reply tells the delegate, and it does so before the caller
                        // hears of success. The stored login member is not replaced here.
                        if (memberId == 0L && statusListener != null && result instanceof Member)
                            statusListener.onMemberInfoChanged((Member) result);
                        super.onSuccess(result);
                    }
                });
    }

    public boolean updateFeeling(ApiCallback callback, final String feeling) {
        return send(RequestFactory.UPDATE_FEELING, Util.<String, Object>newMap("feeling", feeling), new WrappedApiCallback(callback) {
            @Override
            public void onSuccess(Object result) {
                Member member = getLoginMember();
                // As in updateMemberAttr, only a TRUE reply changes the kept member.
                if (member != null && Boolean.TRUE.equals(result))
                    member.setFeeling(feeling);
                super.onSuccess(result);
            }
        });
    }

    // Friends, apps, messages

    /**
     * appId -1 means this app.
     */
    public boolean getGameFriendList(ApiCallback callback, long appId, PagingParam paging) {
        // -1 stands for this app. Other ids pass through unchanged, because withAuth keeps a given
        // app_id.
        return send(RequestFactory.MEMBER_APP_FRNDS,
                withPaging(Util.<String, Object>newMap("app_id", appId == -1L ? config.appId : appId), paging), callback);
    }

    public boolean listFriends(ApiCallback callback, PagingParam paging) {
        return send(RequestFactory.FRNDS, withPaging(Util.<String, Object>newMap(), paging), callback);
    }

    public boolean listFriendsOfFriends(ApiCallback callback, long friendId, PagingParam paging) {
        return send(RequestFactory.FRND_FRNDS, withPaging(Util.<String, Object>newMap("frnd_id", friendId), paging), callback);
    }

    public boolean getCommonGameList(ApiCallback callback, long friendId, PagingParam paging) {
        // The same request as getExclusiveGameList; only the selector differs.
        return send(RequestFactory.FRND_APPS,
                withPaging(Util.<String, Object>newMap("frnd_id", friendId, "selector", "common"), paging), callback);
    }

    public boolean getExclusiveGameList(ApiCallback callback, long friendId, PagingParam paging) {
        // Exclusive asks for the friend's games that are not common to both.
        return send(RequestFactory.FRND_APPS,
                withPaging(Util.<String, Object>newMap("frnd_id", friendId, "selector", "exclusive"), paging), callback);
    }

    public boolean getMemberAppList(ApiCallback callback, long memberId, PagingParam paging) {
        // 0 is sent as "@self".
        return send(RequestFactory.MEMBER_APPS,
                withPaging(Util.<String, Object>newMap("member_id", memberId == 0L ? "@self" : memberId), paging), callback);
    }

    public boolean getAppList(ApiCallback callback, PagingParam paging) {
        return send(RequestFactory.APPS, withPaging(Util.<String, Object>newMap(), paging), callback);
    }

    public boolean getRecommFriendList(ApiCallback callback, String snsCd, PagingParam paging) {
        return send(RequestFactory.EXTERN_RECOMM_PP_FRIENDS, withPaging(Util.<String, Object>newMap("sns_cd", snsCd), paging),
                callback);
    }

    public boolean sendFriendRequest(ApiCallback callback, long memberId) {
        return send(RequestFactory.FRND_SEND_REQUEST, Util.<String, Object>newMap("member_id", memberId), callback);
    }

    public boolean friendRequestDetail(ApiCallback callback, long memberId) {
        return send(RequestFactory.FRND_REQUEST_DETAIL, Util.<String, Object>newMap("member_id", memberId), callback);
    }

    public boolean deleteFriend(ApiCallback callback, long friendId) {
        return send(RequestFactory.FRND_DELETE, Util.<String, Object>newMap("frnd_id", friendId), callback);
    }

    public boolean listMsgFrnds(ApiCallback callback, PagingParam paging) {
        return send(RequestFactory.MSG_FRNDS, withPaging(Util.<String, Object>newMap(), paging), callback);
    }

    /**
     * The messages with a friend; before (when given) asks for the ones older than it.
     */
    public boolean getMessage(ApiCallback callback, long friendId, Date before) {
        Map<String, Object> params = Util.newMap("friend_id", friendId);
        // Formatted with Util.DATE_FORMAT in Locale.US so the digits stay ASCII whatever the
        // device locale. A new formatter is made on each call, since SimpleDateFormat instances
        // must not be shared across threads.
        if (before != null)
            params.put("before", new java.text.SimpleDateFormat(Util.DATE_FORMAT, Locale.US).format(before));
        return send(RequestFactory.MSG_LIST, params, callback);
    }

    public boolean sendMessage(ApiCallback callback, long friendId, String message) {
        // Messages default to this app.
        return sendMessage(callback, friendId, message, config.appId);
    }

    public boolean sendMessage(ApiCallback callback, long friendId, String message, long appId) {
        return send(RequestFactory.MSG_SEND, Util.<String, Object>newMap("friend_id", friendId, "message", message, "app_id", appId),
                callback);
    }

    public boolean searchMembers(ApiCallback callback, String query, String option, PagingParam paging, long targetId,
            int completeMember) {
        return send(RequestFactory.FIND_MEMBER_PP, withPaging(Util.<String, Object>newMap("query", query, "option", option,
                "target_id", targetId, "complete_member", completeMember), paging), callback);
    }

    public boolean searchMembers(ApiCallback callback, String query, int option, PagingParam paging, long targetId,
            int completeMember) {
        // The numeric option is sent as its decimal text.
        return searchMembers(callback, query, String.valueOf(option), paging, targetId, completeMember);
    }

    public boolean listMembers(long[] memberIds, ApiCallback callback) {
        // The ids go as one comma-separated value built by joinIds.
        return send(RequestFactory.MEMBER_BY_ID, Util.<String, Object>newMap("member_ids", joinIds(memberIds)), callback);
    }

    public boolean getMemberAppInfo(ApiCallback callback) {
        return send(RequestFactory.MEMBER_APP_INFO, appParams("member_id", "@self"), callback);
    }

    // SNS

    public boolean listExternPPMember(ApiCallback callback, SnsService service, PagingParam paging) {
        return send(RequestFactory.EXTERN_PP_USERS, withPaging(Util.<String, Object>newMap("sns_cd", service.name()), paging),
                callback);
    }

    public boolean listExternNonPPMember(ApiCallback callback, SnsService service, PagingParam paging) {
        return send(RequestFactory.EXTERN_NON_PP_USERS, withPaging(Util.<String, Object>newMap("sns_cd", service.name()), paging),
                callback);
    }

    public boolean inviteSnsFriend(ApiCallback callback, SnsService service, String snsUserSrl, String message) {
        return send(RequestFactory.EXTERN_INVITE_SNS_FRND,
                Util.<String, Object>newMap("sns_cd", service.name(), "sns_user_srl", snsUserSrl, "message", message), callback);
    }

    /**
     * Connects the network to the member's account; afterwards it counts as connected.
     */
    public boolean registerSnsToken(ApiCallback callback, final SnsServiceToken token) {
        // A null secret is sent as an empty string, yet it is kept as null in snsConnections once
        // the call succeeds.
        return send(RequestFactory.REGISTER_SNS_TOKEN,
                Util.<String, Object>newMap("sns_cd", token.getService().name(), "sns_token", token.getToken(), "sns_token_secret",
                        token.getTokenSecret() == null ? "" : token.getTokenSecret()),
                new WrappedApiCallback(callback) {
                    @Override
                    public void onSuccess(Object result) {
                        // Runs before the caller hears of success, so isSnsConnected is already
                        // true by then.
                        setSnsConnectionInfo(token.getService(), token.getToken(), token.getTokenSecret());
                        super.onSuccess(result);
                    }
                });
    }

    public boolean unregisterSnsToken(ApiCallback callback, final SnsService service) {
        return send(RequestFactory.UNREGISTER_SNS_TOKEN, Util.<String, Object>newMap("sns_cd", service.name()),
                new WrappedApiCallback(callback) {
                    @Override
                    public void onSuccess(Object result) {
                        // The delegate hears of it only when the network had been connected.
                        if (snsConnections.remove(service) != null && statusListener != null)
                            statusListener.onSnsConnectStatusChanged(service, false);
                        super.onSuccess(result);
                    }
                });
    }

    public boolean writeOnSns(ApiCallback callback, final SnsService service, String message) {
        return send(RequestFactory.PUBLISH_ON_SNS, Util.<String, Object>newMap("sns_cd", service.name(), "message", message),
                new WrappedApiCallback(callback) {
                    @Override
                    public void onSuccess(Object result) {
                        // The delegate hears onSnsChanged after every successful post.
                        if (statusListener != null)
                            statusListener.onSnsChanged(service);
                        super.onSuccess(result);
                    }
                });
    }

    // Leaderboards and achievements

    public boolean getLeaderboards(ApiCallback callback, String menuId) {
        // Defaults to this app.
        return getLeaderboards(callback, config.appId, menuId);
    }

    /**
     * The menus under menuId; a null menuId asks for the top level ("@root").
     */
    public boolean getLeaderboards(ApiCallback callback, long appId, String menuId) {
        return send(RequestFactory.APP_LB_LIST,
                Util.<String, Object>newMap("app_id", appId, "menu_id", menuId == null ? "@root" : menuId), callback);
    }

    public boolean listLeaderboardRankInGlobal(ApiCallback callback, LeaderboardParam param, PagingParam paging) {
        // The request is chosen at call time from isLoggedIn, so a login that finishes later does
        // not change a request already sent.
        return send(isLoggedIn() ? RequestFactory.APP_LB_GLOBAL_LOGIN : RequestFactory.APP_LB_GLOBAL_NON_LOGIN,
                withPaging(param.toMap(), paging), callback);
    }

    public boolean listLeaderboardRankInFriends(ApiCallback callback, LeaderboardParam param, PagingParam paging) {
        return send(RequestFactory.APP_LB_FRIEND, withPaging(param.toMap(), paging), callback);
    }

    public boolean listFriendRanking(ApiCallback callback, LeaderboardParam param, PagingParam paging) {
        // The same request as listLeaderboardRankInFriends.
        return listLeaderboardRankInFriends(callback, param, paging);
    }

    /**
     * The rankers around the member; range is how many on each side.
     */
    public boolean listLeaderboardRankForMeInGlobal(ApiCallback callback, LeaderboardParam param, long range) {
        Map<String, Object> params = param.toMap();
        // No paging here: the window around the member is set by range alone.
        params.put("range", range);
        return send(RequestFactory.APP_LB_FORME_GLOBAL_LOGIN, params, callback);
    }

    public boolean listLeaderboardRankForMeInFriends(ApiCallback callback, LeaderboardParam param, long range) {
        Map<String, Object> params = param.toMap();
        params.put("range", range);
        return send(RequestFactory.APP_LB_FORME_FRIEND, params, callback);
    }

    public boolean postScore(ScorePostParam param, ApiCallback callback) {
        Map<String, Object> params = param.toMap();
        // Put after the param's own map, so this app's id always wins.
        params.put("app_id", config.appId);
        return send(RequestFactory.APP_SCORE_POST, params, new WrappedApiCallback(callback) {
            @Override
            public void onSuccess(Object result) {
                // Tells the delegate after any success, whatever the reply holds.
                if (statusListener != null)
                    statusListener.onScoreChanged();
                super.onSuccess(result);
            }
        });
    }

    public boolean getAchievements(ApiCallback callback, long appId) {
        // The request variant follows isLoggedIn at call time.
        return send(isLoggedIn() ? RequestFactory.APP_ACHV_LIST_LOGIN : RequestFactory.APP_ACHV_LIST_NON_LOGIN,
                Util.<String, Object>newMap("app_id", appId), callback);
    }

    public boolean postAchivement(long achvId, Achievement.Status status, ApiCallback callback) {
        return send(RequestFactory.APP_ACHV_POST, appParams("achv_id", achvId, "status", status.name()),
                new WrappedApiCallback(callback) {
                    @Override
                    public void onSuccess(Object result) {
                        // The delegate hears only when the reply is an Achievement.
                        if (statusListener != null && result instanceof Achievement)
                            statusListener.onAchievementChanged((Achievement) result);
                        super.onSuccess(result);
                    }
                });
    }

    // Quests and missions

    public boolean getQuest(long questId, ApiCallback callback) {
        return send(RequestFactory.GET_QUEST, appParams("quest_id", questId), callback);
    }

    public boolean listQuests(Long groupId, QuestRepeatType repeatType, QuestCompleteType completeType, ApiCallback callback) {
        // Filters left null are not sent at all.
        Map<String, Object> params = appParams();
        if (groupId != null)
            params.put("group_id", groupId);
        if (repeatType != null)
            params.put("repeat_type", repeatType.name());
        if (completeType != null)
            params.put("complete_type", completeType.name());
        return send(RequestFactory.LIST_QUESTS, params, callback);
    }

    public boolean listQuestgroups(ApiCallback callback) {
        return send(RequestFactory.LIST_QUESTGROUPS, appParams(), callback);
    }

    public boolean completeQuest(long questId, QuestCompleteType completeType, long goal, String userInfo,
            ApiCallback callback) {
        // The goal and the user info go along with the completion.
        return send(RequestFactory.COMPLETTE_QUEST,
                appParams("quest_id", questId, "complete_type", completeType.name(), "goal", goal, "user_info", userInfo),
                callback);
    }

    public boolean completeQuests(long[] questIds, QuestCompleteType completeType, long goal, String userInfo,
            ApiCallback callback) {
        // The quest ids are sent comma-joined.
        return send(RequestFactory.COMPLETTE_QUESTS, appParams("quest_ids", joinIds(questIds), "complete_type",
                completeType.name(), "goal", goal, "user_info", userInfo), callback);
    }

    public boolean listMissions(ApiCallback callback, PagingParam paging) {
        return send(RequestFactory.LIST_MISSIONS, withPaging(appParams(), paging), callback);
    }

    // Areas, storage, notices, banners

    /**
     * The counties (top-level areas).
     */
    public boolean listDistrict(ApiCallback callback) {
        return send(RequestFactory.MISC_LIST_COUNTY, null, callback);
    }

    /**
     * The districts of one county.
     */
    public boolean listCounty(ApiCallback callback, long districtSrl) {
        return send(RequestFactory.MISC_LIST_DISTRICT, Util.<String, Object>newMap("district_srl", districtSrl), callback);
    }

    /**
     * memberId above 0 reads another member's value (a PUBLIC one).
     */
    public boolean getValueFromStorage(Storage.StorageType type, long memberId, String key, ApiCallback callback) {
        // 0 or a negative id reads the member's own value.
        if (memberId > 0)
            return send(RequestFactory.MEMBER_VALUE_FROM_STORAGE,
                    appParams("key", key, "member_id", memberId, "storage_type", type.name()), callback);
        return send(RequestFactory.VALUE_FROM_STORAGE, appParams("key", key, "storage_type", type.name()), callback);
    }

    public boolean saveValueToStorage(String key, String value, Storage.StorageType type, ApiCallback callback) {
        return send(RequestFactory.VALUE_TO_STORAGE, appParams("key", key, "value", value, "storage_type", type.name()),
                callback);
    }

    public boolean listKeysFromStorage(Storage.StorageType type, ApiCallback callback) {
        return send(RequestFactory.KEYS_FROM_STORAGE, appParams("storage_type", type.name()), callback);
    }

    /**
     * noticeId "@recent" asks for the latest notice.
     */
    public boolean getNotice(ApiCallback callback, String noticeId) {
        // Any other value is taken as a notice id.
        return send(RequestFactory.GET_NOTICE, appParams("notice_id", noticeId), callback);
    }

    public boolean listNotices(ApiCallback callback, PagingParam paging) {
        return send(RequestFactory.APP_NOTICES, withPaging(appParams(), paging), callback);
    }

    /**
     * Reads the app's promotion banners; getPromotionBannerList returns them afterwards.
     */
    public boolean listPromotionBanners(ApiCallback callback) {
        return send(RequestFactory.BANNER_INFO, appParams(), new WrappedApiCallback(callback) {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object result) {
                // Kept before the caller hears of success, so getPromotionBannerList already
                // returns it. A reply that is not a List fails here with ClassCastException.
                promotionBannerList = (List<AppBanner>) result;
                super.onSuccess(result);
            }
        });
    }

    /**
     * The cover views (popup banners) of the given type for this app and store.
     */
    public boolean getPopupBanner(String bannerType, ApiCallback callback) {
        // The store code follows the configured pg.
        return send(RequestFactory.COVERVIEW_LIST,
                appParams("popup_type", bannerType, "platform_cd", "ANDROID", "store_cd", storeCode()), callback);
    }

    public boolean listCrackApps(ApiCallback callback) {
        // Only the platform goes with this call; withAuth adds the rest.
        return send(RequestFactory.CRACK_TOOLS, Util.<String, Object>newMap("platform_cd", "ANDROID"), callback);
    }

    // Catalog

    public boolean listProducts(ApiCallback callback) {
        // Products are asked for the configured store.
        return send(RequestFactory.LIST_PRODUCT, appParams("code_str", storeCode()), callback);
    }

    public boolean listProductsByCategory(String category, ApiCallback callback) {
        return send(RequestFactory.LIST_PRODUCTS_BY_CATEGORY, appParams("product_category", category), callback);
    }

    public boolean getProduct(long productId, ApiCallback callback) {
        return send(RequestFactory.GET_PRODUCT, appParams("product_id", productId), callback);
    }

    public boolean listGameCurrencyProducts(ApiCallback callback) {
        return send(RequestFactory.LIST_GAMECURRENCY_PRODUCTS, appParams("code_str", storeCode()), callback);
    }

    public boolean listGameCurrencyProductsByCategory(String category, ApiCallback callback) {
        return send(RequestFactory.LIST_GAMECURRENCY_PRODUCTS_BY_CATEGORY, appParams("product_category", category), callback);
    }

    public boolean getVaProduct(long productId, ApiCallback callback) {
        return send(RequestFactory.VA_PRODUCT_GET, appParams("product_id", productId), callback);
    }

    // Virtual currency

    public boolean listAccounts(ApiCallback callback) {
        return send(RequestFactory.LIST_ACCOUNTS, appParams(), callback);
    }

    public boolean deductAccount(ApiCallback callback, long accountId, long productId, long amount, long targetMemberId,
            String gameData) {
        return send(RequestFactory.DEDUCT_ACCOUNT, appParams("account_id", accountId, "product_id", productId, "amount",
                amount, "target_member_id", targetMemberId, "game_data", gameData), callback);
    }

    public boolean listGameCurrencyProductTransactions(long accountId, PagingParam paging, ApiCallback callback) {
        return send(RequestFactory.LIST_GAMECURRENCY_PRODUCT_TRANSACTIONS, withPaging(appParams("account_id", accountId), paging),
                callback);
    }

    /**
     * Buys a product with the member's virtual currency.
     */
    public boolean purchaseGameCurrencyProduct(ApiCallback callback, long productId, String transactionId, long toMemberId) {
        return send(RequestFactory.VA_CHECKOUT_VIA_VA,
                appParams("productId", productId, "tid", transactionId, "to_member_id", toMemberId), callback);
    }

    public boolean purchaseProductsSingleId(long accountId, long productId, String transactionId, String tid,
            ApiCallback callback) {
        return send(RequestFactory.VA_PRODUCT_PURCHASE,
                appParams("account_id", accountId, "product_id", productId, "transaction_id", transactionId, "tid", tid), callback);
    }

    public boolean purchaseProductsSingleId(long accountId, long productId, int quantity, String transactionId, String tid,
            ApiCallback callback) {
        // The quantity overload uses a different request, VA_PRODUCTS_PURCHASE.
        return send(RequestFactory.VA_PRODUCTS_PURCHASE, appParams("account_id", accountId, "product_id", productId,
                "quantity", quantity, "transaction_id", transactionId, "tid", tid), callback);
    }

    public boolean purchaseProductsMultiId(long accountId, long[] productIds, String transactionId, String tid,
            ApiCallback callback) {
        // The product ids are comma-joined.
        return send(RequestFactory.VA_PRODUCTS_PURCHASE_MULTI_ID, appParams("account_id", accountId, "product_ids",
                joinIds(productIds), "transaction_id", transactionId, "tid", tid), callback);
    }

    // Inventory and transactions

    public boolean listInventoryItems(ApiCallback callback) {
        return send(RequestFactory.LIST_INVENTORY_ITEMS, appParams(), callback);
    }

    public boolean listInventoryItemsByType(ProductLifeType lifeType, ApiCallback callback) {
        return send(RequestFactory.LIST_INVENTORY_ITEMS_BY_PAYTYPE, appParams("product_pay_type", lifeType.name()), callback);
    }

    public boolean consumeProduct(long productId, long buyId, ApiCallback callback) {
        return send(RequestFactory.INAPP_PURCHASE_CONSUME, appParams("product_id", productId, "buy_id", buyId), callback);
    }

    public boolean listTransactions(ApiCallback callback) {
        return send(RequestFactory.LIST_TRANSACTIONS, appParams(), callback);
    }

    public boolean listIncompleteTransactions(ApiCallback callback) {
        return send(RequestFactory.LIST_INCOMPLETE_TRANSACTIONS, appParams(), callback);
    }

    public boolean getTransaction(ApiCallback callback, String tid) {
        return send(RequestFactory.GET_TRANSACTION, appParams("tid", tid), callback);
    }

    public boolean completeTransaction(ApiCallback callback, String tid, String result) {
        return send(RequestFactory.COMPLETE_TRANSACTION, appParams("tid", tid, "result", result), callback);
    }

    /**
     * Whether the member may still buy the non-consumable product (has not bought it).
     */
    public boolean firstPurchaseOfNonconsumable(long productId, ApiCallback callback) {
        return send(RequestFactory.PURCHASABLE_PRODUCT, appParams("productId", productId), callback);
    }

    /**
     * Prepares a payment: the transaction, the product, and the quotas of the member and app.
     */
    public boolean checkFirstPayment(ApiCallback callback, long productId, boolean isAppProduct, String storeId) {
        // APP or VCASH picks the pay type sent as product_type.
        Map<String, Object> params = appParams("product_id", productId, "product_type",
                (isAppProduct ? ProductBase.ProductType.APP : ProductBase.ProductType.VCASH).productPayType);
        // store_id is sent only when one is given.
        if (storeId != null)
            params.put("store_id", storeId);
        return send(RequestFactory.INAPP_MEMBER_PAYINFO, params, callback);
    }

    public boolean processIdPayment(ApiCallback callback, String productType, long productId, String passwd,
            String transactionId, String gameAuth, long toMemberId) {
        Map<String, Object> params = appParams("product_type", productType, "product_id", productId, "passwd", passwd,
                "tid", transactionId, "to_member_id", toMemberId);
        // game_auth is sent only when one is given.
        if (gameAuth != null)
            params.put("game_auth", gameAuth);
        return send(RequestFactory.INAPP_PURCHASE_ID_PAY, params, callback);
    }

    public boolean mopCheckOut(long productId, String productType, String transactionId, String mopTransactionId,
            String secondService, String gameAuth, ApiCallback callback) {
        Map<String, Object> params = appParams("product_id", productId, "product_type", productType, "tid", transactionId,
                "mop_tid", mopTransactionId, "second_service", secondService);
        if (gameAuth != null)
            params.put("game_auth", gameAuth);
        // mop_app_id comes from setMopAppId and is left out until it has been set.
        if (mopAppId != null)
            params.put("mop_app_id", mopAppId);
        return send(RequestFactory.MOP_CHECKOUT, params, callback);
    }

    public boolean payFinalize(ApiCallback callback, String transactionId) {
        return send(RequestFactory.PAY_FINALIZE, appParams("tid", transactionId), callback);
    }

    // Store receipts

    public boolean getGoogleIAPRequestInfo(String storeId, String transactionId, ApiCallback callback) {
        return send(RequestFactory.GOOG_IAP_GENERATE_PAYLOAD, appParams("storeId", storeId, "tid", transactionId), callback);
    }

    /**
     * Has the server verify a Google Play purchase (its signed data and signature).
     */
    public boolean registerProductOfGooglePlayMarket(String signedData, String signature, String gameAuth,
            ApiCallback callback) {
        Map<String, Object> params = appParams("signed_data", signedData, "signature", signature);
        // game_auth is optional, as in the other store calls.
        if (gameAuth != null)
            params.put("game_auth", gameAuth);
        return send(RequestFactory.GOOG_IAP_VERIFY_PURCHASE, params, callback);
    }

    public boolean registerProductOfTstore(ApiCallback callback, String tstoreAppId, String tstoreProductId, String tid,
            String receipt) {
        // The T store product id goes as productId with the APP pay type. The VA variant below
        // differs only in using VCASH and adding to_member_id.
        return send(RequestFactory.VERIFY_TSTORE_PAYMENT_OF_APP_PRODUCT, appParams("productType",
                ProductBase.ProductType.APP.productPayType, "productId", tstoreProductId, "tstore_app_id", tstoreAppId, "tid",
                tid, "receipt", receipt), callback);
    }

    public boolean registerGameCurrencyProductOfTstore(ApiCallback callback, String tstoreAppId, String tstoreProductId,
            String tid, String receipt, long toMemberId) {
        return send(RequestFactory.VERIFY_TSTORE_PAYMENT_OF_VA_PRODUCT, appParams("productType",
                ProductBase.ProductType.VCASH.productPayType, "productId", tstoreProductId, "tstore_app_id", tstoreAppId,
                "tid", tid, "receipt", receipt, "to_member_id", toMemberId), callback);
    }

    public boolean verifyTStore(String storeProductId, String transactionId, String time, String applicationId,
            String gameAuth, String txid, String receipt, ApiCallback callback) {
        Map<String, Object> params = appParams("storeProductId", storeProductId, "tid", transactionId, "time", time,
                "application_id", applicationId, "txid", txid, "receipt", receipt);
        if (gameAuth != null)
            params.put("game_auth", gameAuth);
        return send(RequestFactory.VERIFY_TSTORE, params, callback);
    }

    public boolean verifyOllehStore(String storeProductId, String transactionId, String time, String applicationId,
            String gameAuth, ApiCallback callback) {
        Map<String, Object> params = appParams("storeProductId", storeProductId, "tid", transactionId, "time", time,
                "application_id", applicationId);
        if (gameAuth != null)
            params.put("game_auth", gameAuth);
        return send(RequestFactory.VERIFY_OLLEH, params, callback);
    }

    // Push and device

    public boolean registerC2DM(String registrationId, ApiCallback callback) {
        // The udid is sent here besides the registration id.
        return send(RequestFactory.C2DM_REGISTER, appParams("registration_id", registrationId, "udid", getUdid()), callback);
    }

    public boolean unRegisterC2DM(ApiCallback callback) {
        return send(RequestFactory.C2DM_UNREGISTER, appParams("udid", getUdid()), callback);
    }

    /**
     * Unregisters the device from push, then forgets everything kept on it: the preferences and
     * the device's uuid.
     */
    public boolean unregisterDevice(ApiCallback callback) {
        // onPrepare runs on the calling thread before the work starts.
        callback.onPrepare();
        // A new thread is started on each call, outside RequestProcessor, so there is no
        // already-running check and the return is always true.
        new Thread(new PPCore$8(this, callback)).start();
        return true;
    }

    /**
     * The url of the device unregister call (PPCore$8 sends it itself).
     */
    String deviceUnregisterUrl() {
        // Built by hand because PPCore$8 posts it directly. The udid and token are URI-encoded,
        // and access_token is added only when logged in.
        return RequestProcessor.getBaseUrl(config.targetServer, RequestScheme.HTTPS) + "/c2dm/" + config.appId
                + "/unregister?udid=" + Uri.encode(getUdid()) + "&local_cd=" + Util.getLocaleCode().name()
                + (getAccessToken() != null ? "&access_token=" + Uri.encode(getAccessToken()) : "");
    }

    /**
     * Sends the phone's contacts (and the device's own number) for friend matching.
     */
    public boolean registerPhoneContacts(ApiCallback callback) {
        Contacts contacts = new Contacts();
        // A missing telephony service gives a null country code.
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = tm == null ? null : tm.getSimCountryIso();
        // The device's own entry holds only the SIM country and the phone number.
        contacts.my = new ContactsItemSelf(countryIso, null, null, getPhoneNumber(), null);
        contacts.friend = new ArrayList<ContactsItem>();
        Cursor cursor = null;
        try {
            // Runs on the calling thread and reads every phone row, so a contact with two numbers
            // gives two items.
            cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                // The columns follow the projection order: contact id, number, display name.
                contacts.friend.add(new ContactsItem(null, cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } catch (Exception e) {
            // A failed read, such as one without the contacts permission, is logged, and whatever
            // was gathered is still sent.
            Log.w("pplus", "contacts read failed", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // The whole list goes as one JSON string in the contacts parameter.
        return send(RequestFactory.CONTACTS_IMPORT, Util.<String, Object>newMap("contacts", Util.getGson().toJson(contacts)),
                callback);
    }

    // Generic

    /**
     * Runs a composite request (several calls in one); params may be null.
     */
    public boolean executeCompositeReq(ApiCallback callback, CompositeUrlRequest req, Map<String, Object> params) {
        // A null params becomes a new map in withAuth.
        return send(req, params, callback);
    }

    /**
     * Calls a path of the API that the SDK has no method for; the reply comes back as it is.
     */
    public boolean requestAPI(String url, String method, boolean useToken, Map<String, Object> params, ApiCallback callback) {
        // The method is upper-cased with Locale.US, so lower-case names like "post" work in any
        // locale; a name HttpMethod lacks throws IllegalArgumentException. useToken picks
        // TOKEN_AUTH; otherwise APP_AUTH adds app_id and udid.
        CustomUrlRequest<String> req = new CustomUrlRequest<String>(RequestScheme.HTTPS,
                HttpMethod.valueOf(method.toUpperCase(Locale.US)), url, useToken ? ApiAuthType.TOKEN_AUTH : ApiAuthType.APP_AUTH);
        // Copied, so the additions withAuth makes do not change the caller's map.
        return send(req, params == null ? null : new LinkedHashMap<String, Object>(params), callback);
    }
}
