/*
 * Implements PP as a facade over PPCore. The static initialize call builds the current instance,
 * runs PPCore.init and schedules start-up checks, and getInstance returns that instance afterward.
 * Most request methods build a default ApiCallbackAdapter that reports only to the PPDelegate,
 * then call PPCore with the caller's listener if one is given and that default if not. Show and
 * start methods open activities with Intent extras; when no one is logged in, they run an
 * auto-login whose callback replays the action by its action code. Auto-login state is kept in
 * autoLoginResult and lastError: autoLogin writes them, and autoLogin2 reads them and then clears
 * them.
 */
package com.brareno.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.PPPlatformCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.TaskCanceledException;
import com.brareno.core.internal.ConvertingApiCallback;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.AutologinCallback;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.Mission;
import com.brareno.core.internal.model.SnsPostingParams;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.District;
import com.brareno.core.model.Friend;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.LeaderboardParam;
import com.brareno.core.model.Member;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.Notice;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.Payment;
import com.brareno.core.model.Quest;
import com.brareno.core.model.QuestCompleteType;
import com.brareno.core.model.QuestGroup;
import com.brareno.core.model.QuestRepeatType;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.ScorePostResult;
import com.brareno.core.model.Scores;
import com.brareno.core.model.SnsBundle;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.Storage;
import com.brareno.core.model.ToastBannerType;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.ProductBase;
import com.brareno.core.model.purchase.ProductLifeType;
import com.brareno.core.model.purchase.PurchaseResultLog;
import com.brareno.core.model.purchase.VaAccount;
import com.brareno.core.model.purchase.VaChargeHistory;
import com.brareno.core.model.purchase.VaProduct;
import com.brareno.google.android.gcm.GCMRegistrar;
import com.brareno.ui.activity.PPAchievementMain;
import com.brareno.ui.activity.PPCustomerCenter;
import com.brareno.ui.activity.PPLeaderBoard;
import com.brareno.ui.activity.PPLeaderBoardList;
import com.brareno.ui.activity.PPPaymentActivity;
import com.brareno.ui.activity.PPPromotionBanner;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.dialog.SnsPostingController;
import com.brareno.ui.dialog.login.LoginControllerDataStore;
import com.brareno.ui.dialog.login.MembershipProcessController;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.ExtendedToastQueueHelper;
import com.brareno.ui.internal.ResourceUtil;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.CoverViewManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Built only through the private constructor, which initialize calls; the static instance field
 * holds the object that getInstance returns.
 */
public final class PPImpl implements PP {

    /**
     * Target of every default callback. It is never null, because the constructor falls back to
     * PPDelegateImpl and setDelegate ignores a null argument.
     */
    private PPDelegate delegate;

    /**
     * Replaced on each initialize call; getInstance throws IllegalStateException while it is still
     * null.
     */
    private static PP instance;

    /**
     * Extra parameters stored by setExtraParams, null until then. finalizePayment reads them
     * through getInstance, and setExtraParams turns their subscription_ids entry into a list in
     * place.
     */
    private Map<String, Object> params;

    /**
     * Each call resets the UI orientation and builds a new instance, which runs PPCore.init and
     * the delayed start-up checks again. The method is synchronized together with getInstance, so
     * both see the same assignment to the static field.
     */
    public static synchronized PP initialize(PPConfig config, PPDelegate delegate, Context ctx, Handler pplusHandler) {
        UIHelper.resetOrientation();
        return instance = new PPImpl(config, delegate, ctx, pplusHandler);
    }

    public static synchronized PP getInstance() {
        // initialize must run first; until then this throws IllegalStateException instead of
        // returning null.
        if (instance == null)
            throw new IllegalStateException();
        return instance;
    }

    /**
     * Joins the nanoTime digits and a random int from 0 to 999 with no separator or padding. For
     * example, nanoTime 5000000123 and Math.random 0.4567 give 456 and so "5000000123456", while a
     * random value of 0.007 gives 7 and so "50000001237".
     */
    public static String generateTransactionId() {
        return String.valueOf(System.nanoTime()) + (int) (Math.random() * 1000);
    }

    /**
     * Created in the constructor and used by setFullScreen to switch the popup banner, so it is
     * non-null once initialize returns.
     */
    public CoverViewManager coverViewManager;

    /**
     * Image path set only by setBackgroundTileMode; null until that is called.
     */
    private String backgroundImage = null;
    /**
     * Stretch applies until setBackgroundTileMode replaces it; getBackgroundTileMode returns this
     * field.
     */
    private PP.BgTileMode backgroundTileMode = PP.BgTileMode.Stretch;

    /**
     * Outcome of the last auto-login. autoLogin sets ONGOING before the request, and its callback
     * moves the state to one final value. autoLogin2 reports the state and then puts it back to
     * NOT_TRIED unless it is still ONGOING.
     */
    enum AutoLoginResult {
        NOT_TRIED, // 아직 시도하지 않은 상태
        OK, // 성공적으로 로그인 중
        ONGOING, // 아직 로그인 불가. API 서버 응답 대기 중
        ERR_ADULT_AUTH, // 성인 인증 필요 상태 (유저 액션 필요)
        ERR_PASSWD_NEEDED, // 패스워드 설정 필요 (유저 액션 필요)
        ERR_FAIL, // 그 외 다른 이유로 실패한 상태 (유저 액션으로 다시 로그인 시도 필요)
        /**
         * Set when the server asks for member accounts to be merged; autoLogin2 then starts the
         * SignUp login flow.
         */
        ERR_MEMBER_MERGE
    };

    /**
     * Written by the callback in autoLogin and by onFailedToCertifyAdultPmang, and read and reset
     * by autoLogin2. The retry callback used by retryAfterLogin leaves it unchanged, except
     * through the onFailedToCertifyAdultPmang method it inherits.
     */
    AutoLoginResult autoLoginResult = AutoLoginResult.NOT_TRIED;
    /**
     * Cause of the last ERR_FAIL. It is set by onFail in autoLogin and by
     * onFailedToCertifyAdultPmang, and set to null at the end of every autoLogin2 call.
     */
    Throwable lastError;

    /**
     * One-shot hook. Under the GOOGLEPLAY setting, setCustomData passes it the purchase id and
     * then drops the listener, so it has to be set again before each purchase that needs it.
     */
    public interface OnGameAuthSetListener {
        void onGameAuthSet(String gameAuth);
    }
    private OnGameAuthSetListener authSetListener;

    /**
     * Replaces any listener that is still waiting. Passing null makes the next GOOGLEPLAY call to
     * setCustomData use Utility.googleVerify instead.
     */
    public final void setAuthSetListener(OnGameAuthSetListener gameAuthSetListener) {
        this.authSetListener = gameAuthSetListener;
    }


    /**
     * Base auto-login callback that only reports to the delegate. Success goes to onLoggedIn. Each
     * failure goes to onLoginFailed with true and an ApiFailException whose ErrorCode names the
     * cause. It changes autoLoginResult only in onFailedToCertifyAdultPmang; for the other
     * outcomes, the subclass in autoLogin sets the state.
     */
    class AutologinCallbackImpl implements AutologinCallback {

        @Override
        public void onLoginSuccess(Member member) {
            delegate.onLoggedIn(member);
        }

        @Override
        public void onAdultAuthRequired(Member member) {
            // The member argument is not passed on; the delegate receives only the adult-auth
            // error code.
            delegate.onLoginFailed(true, new ApiFailException(ErrorCode.API_ERR_AUTH_ADULT, null));
        }

        @Override
        public void onPasswdNeeded(String uuid, String minMemberSrl, String maxMemberSrl) {
            // The uuid and the member serial bounds are stored before the delegate hears of the
            // failure, so they are already stored when the subclass starts the first-run password
            // flow after this call.
            LoginControllerDataStore.setFirstRunMemberInfo(uuid, minMemberSrl, maxMemberSrl);
            delegate.onLoginFailed(true, new ApiFailException(ErrorCode.API_ERR_AUTH_NEED_PASSWORD, null));
        }

        @Override
        public void onFail(Throwable throwable) {
            delegate.onLoginFailed(true, throwable);
        }

        @Override
        public void onFailedToCertifyAdultPmang() {
            // Unlike the other outcomes, this one records ERR_FAIL and a TaskCanceledException
            // itself. So autoLogin2 reports onFail even when the retry callback from
            // retryAfterLogin was the one in use.
            autoLoginResult = AutoLoginResult.ERR_FAIL;
            lastError = new TaskCanceledException("FailedToCertifyAdultPmang");
            delegate.onAdultCertificationFailed();
        }

        @Override
        public void onMemberMergeNeeded(String uuid, String encMemberSrl, String pushToken) {
            // uuid, encMemberSrl and pushToken are dropped here; only the merge error code reaches
            // the delegate.
            delegate.onLoginFailed(true, new ApiFailException(ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE, null));
        }
    }

    /**
     * Callback used by retryAfterLogin. Each override first lets the base class notify the
     * delegate. On success it then replays the stored action; otherwise it opens the matching
     * login flow and passes along the same action code and payload.
     */
    class InteralAutologinCallbackImpl extends AutologinCallbackImpl {
        final int actionCode;
        final Serializable payload;
        final int requestCode;
        final Activity activity;

        public InteralAutologinCallbackImpl(Activity activity, int actionCode, Serializable payload) {
            this.activity = activity;
            // Always -1 here, so login flows started from this callback carry no request code from
            // the caller.
            this.requestCode = -1;
            this.actionCode = actionCode;
            this.payload = payload;
        }

        @Override
        public void onAdultAuthRequired(Member member) {
            super.onAdultAuthRequired(member);
            UIHelper.startLoginFlow(activity, MembershipProcessController.LoginFlow.AutoLoginAdultAuth, requestCode, actionCode, payload);
        }

        @Override
        public void onFail(Throwable throwable) {
            super.onFail(throwable);
            // A failed login for SNS posting only notifies the delegate and opens no screen; every
            // other action falls back to the SignUp flow.
            if (actionCode == RESUMEACTION_SNSPOSTING) {
                SnsPostingParams params = (SnsPostingParams) payload;
                delegate.onSnsPostingLoginFailed();
            } else {
                UIHelper.startLoginFlow(activity, MembershipProcessController.LoginFlow.SignUp, requestCode, actionCode, payload);
            }
        }

        @Override
        public void onLoginSuccess(Member member) {
            super.onLoginSuccess(member);
            // Replays the original show or connect call. Those methods check isLoggedIn again
            // before opening any screen.
            resumeAction(activity, actionCode, payload);
        }

        @Override
        public void onMemberMergeNeeded(String uuid, String encMemberSrl, String pushToken) {
            super.onMemberMergeNeeded(uuid, encMemberSrl, pushToken);
            UIHelper.startLoginFlow(activity, MembershipProcessController.LoginFlow.SignUp, requestCode, actionCode, payload);
        }

        @Override
        public void onPasswdNeeded(String uuid, String minMemberSrl, String maxMemberSrl) {
            super.onPasswdNeeded(uuid, minMemberSrl, maxMemberSrl);
            UIHelper.startLoginFlow(activity, MembershipProcessController.LoginFlow.AutoLoginFirstRunPassword, requestCode, actionCode, payload);
        }
    }

    /**
     * A regex, because String.split takes one. The backslashes make the pipe literal, so "a|b"
     * splits into a and b rather than into single characters.
     */
    private static final String SUBSCRIPTION_ID_DELIMITER = "\\|";

    // action codes resumed once the login triggered by an action has finished
    private static final int RESUMEACTION_FIXEDTAB_BASE = 1122000;
    /**
     * The payload for this code is a BrareNoMain.TabId, which resumeAction casts back.
     */
    private static final int RESUMEACTION_MAIN_TAB = 1122001;
    private static final int RESUMEACTION_ACHIEVEMENTS = 1122002;
    private static final int RESUMEACTION_LEADERBOARD_LIST = 1122003;
    /**
     * The payload is the board serial, boxed as a Long.
     */
    private static final int RESUMEACTION_MEMBERPROFILE = 1122004;
    /**
     * The payload is a SnsPostingParams. A failed login for this code calls
     * onSnsPostingLoginFailed instead of opening sign-up.
     */
    private static final int RESUMEACTION_SNSPOSTING = 1122005;

    /**
     * Order matters here. The delegate is settled first because PPCore.init receives it, and
     * PPCore.init runs before any PPCore.getInstance call below, which reads the expiry setting.
     */
    private PPImpl(final PPConfig config, PPDelegate delegate, final Context ctx, final Handler pplusHandler) {

        if (delegate != null) {
            this.delegate = delegate;
        } else {
            // Falls back to a PPDelegateImpl, so later delegate calls need no null check.
            this.delegate = new PPDelegateImpl();
        }

        // for toast queue
        ExtendedToastQueueHelper.getInstance().resetStates(new int[]{2});

        PPCore.init(ctx, config, pplusHandler, this.delegate);

        // init resource cache
        ResourceUtil.init(ctx);

        // Runs 300 ms later on the given handler. Any targetServer other than REAL or REAL_GLOBAL
        // shows a long toast that names the server's enum value.
        pplusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.targetServer != PPConfig.ApiServer.REAL && config.targetServer != PPConfig.ApiServer.REAL_GLOBAL) {
                    Toast.makeText(ctx, "pplus " + config.targetServer + " environment", Toast.LENGTH_LONG).show();
                }
            }

        }, 300);

        // Writes one debug line, between fixed markers, made of the server name, the log level and
        // the UI suffix text with spaces and dots removed.
        Log.d("pplus", "1225A" + config.targetServer.name() + config.optionalConfig.logLevel + UIHelper.getSuffixText().replace(" ", "").replace(".", "") + "ED");
        coverViewManager = new CoverViewManager();

        // An expireTime of 0 turns the check off; any other value is a millisecond timestamp
        // compared with the current time.
        long expireTime = PPCore.getInstance().getConfig().optionalConfig.expireTime;

        long nowTime = System.currentTimeMillis();
        Utility.Log.debug("pplus", "expireTime : " + expireTime + ", nowTime : " + nowTime + " , nowData: " + DateFormat.format("yyyy:MM:dd:hh:mm:ss", nowTime));
        // For example, with expireTime 1000 and a current time of 2000 the app counts as expired:
        // a toast shows the end time, a warning is logged, and the process is killed 3000 ms later
        // on the core handler.
        if (expireTime != 0 && expireTime < nowTime) {
            String message = "This application is expired! ( until : " + DateFormat.format("yyyy:MM:dd:hh:mm:ss", expireTime) + " )";
            Toast toast = Toast.makeText(PPCore.getInstance().getCtx(), message, Toast.LENGTH_LONG);
            toast.show();
            Utility.Log.warn("pplus", message);

            //3초 후에 종료-
            PPCore.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 3000);
        }

        // The checkCrackTools flag is read when the runnable fires 300 ms after construction, not
        // while the constructor runs.
        pplusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PPCore.getInstance().getConfig().optionalConfig.checkCrackTools) {
                    checkCrackTools(ctx, pplusHandler);
                }
            }
        }, 300);
    }

    /**
     * This requests the list from the core. PPImpl$4 warns and ends the app when a listed app is
     * installed; errors fall to ApiCallbackAdapter's own handling.
     */
    private void checkCrackTools(final Context ctx, final Handler pplusHandler) {
        PPCore.getInstance().listCrackApps(new PPImpl$4(this, ctx, pplusHandler));
    }

    private static void setRequestTimeout(int timeout) {
        PPCore.setRequestTimeout(timeout);
    }

    private static void setupToastQueue() {
        ExtendedToastQueueHelper.getInstance().resetStates(new int[]{2});
    }

    private static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private String startVcashPayment(String tid, Activity activity, long productId, int requestCode) {
        Intent intent = new Intent(activity, PPPaymentActivity.class);
        intent.putExtra("WHITELABEL", true);
        intent.putExtra("PRODUCT_TYPE", ProductBase.ProductType.VCASH);
        intent.putExtra("PRODUCT_ID", productId);
        intent.putExtra("TID", tid);
        activity.startActivityForResult(intent, requestCode);
        delegate.onUIOpened();
        return tid;
    }

    private String startAppPayment(String tid, Activity activity, long productId, String gameData, int requestCode) {
        Intent intent = new Intent(activity, PPPaymentActivity.class);
        intent.putExtra("WHITELABEL", true);
        intent.putExtra("PRODUCT_TYPE", ProductBase.ProductType.APP);
        intent.putExtra("PRODUCT_ID", productId);
        intent.putExtra("GAMEAUTH", gameData);
        intent.putExtra("TID", tid);
        activity.startActivityForResult(intent, requestCode);
        delegate.onUIOpened();
        return tid;
    }

    private String startProductPayment(String tid, Activity activity, long productId, String inAppId,
                                       ProductBase.ProductType productType, String gameData, int requestCode, long toMemberId) {
        Intent intent = new Intent(activity, PPPaymentActivity.class);
        intent.putExtra("WHITELABEL", true);
        intent.putExtra("PRODUCT_TYPE", productType);
        intent.putExtra("PRODUCT_ID", productId);
        intent.putExtra("GAMEAUTH", gameData);
        intent.putExtra("INAPP_ID", inAppId);
        intent.putExtra("TID", tid);
        intent.putExtra("TO_MEMBER_ID", toMemberId);
        activity.startActivityForResult(intent, requestCode);
        delegate.onUIOpened();
        return tid;
    }

    private CoverViewManager getCoverViewManager() {
        return coverViewManager;
    }

    /**
     * Takes one of two paths by quantity. Above 1, the list call reports straight to the list
     * listener. With 1, 0 or a negative value, the single-item call is used and its result is
     * wrapped in a one-element list. The returned id is generated here and is sent along with the
     * caller's tid.
     */
    @Override
    public final String requestPurchaseLogs(long productId, long index, int quantity, String tid,
                                         final ApiCallback<List<PurchaseResultLog>> listener) {

        final String transactionId = generateTransactionId();

        if (quantity > 1) {

            // With no listener, the delegate learns only of success or failure; the result list
            // itself is dropped.
            ApiCallback<List<PurchaseResultLog>> listenerHandler = listener == null ? new ApiCallbackAdapter<List<PurchaseResultLog>>(){

                @Override
                public void onSuccess(List<PurchaseResultLog> result) {
                    delegate.onPurchaseProductsSuccess();
                }

                @Override
                public void onError(Throwable t) {
                    delegate.onPurchaseProductsFailed();
                }
            } : listener;

            PPCore.getInstance().purchaseProductsSingleId(productId, index, quantity, transactionId, tid, listenerHandler);
        } else {

            // Adapts the single-item callback to the caller's list listener, passing onPrepare and
            // onAlreadyRunning straight through. With no listener, those two are ignored and only
            // success or error reaches the delegate.
            ApiCallbackAdapter<PurchaseResultLog> l = new ApiCallbackAdapter<PurchaseResultLog>() {

                @Override
                public void onError(Throwable t) {
                    if (listener != null) {
                        listener.onError(t);
                    } else {
                        delegate.onPurchaseProductsFailed();
                    }
                }

                @Override
                public void onPrepare() {
                    if (listener != null) {
                        listener.onPrepare();
                    }
                }

                @Override
                public void onAlreadyRunning() {
                    if (listener != null) {
                        listener.onAlreadyRunning();
                    }
                }

                @Override
                public void onSuccess(PurchaseResultLog result) {

                    // For example, one PurchaseResultLog r becomes the list [r], so the caller
                    // sees the same type whatever the quantity.
                    List<PurchaseResultLog> list = new ArrayList<PurchaseResultLog>();
                    list.add(result);

                    if (listener != null) {
                        listener.onSuccess(list);
                    } else {
                        delegate.onPurchaseProductsSuccess();
                    }
                }
            };

            PPCore.getInstance().purchaseProductsSingleId(productId, index, transactionId, tid, l);
        }

        return transactionId;
    }

    /**
     * Sends all indexes in one multi-id request under a newly generated transaction id, which is
     * returned. Without a listener, the result shows up only as the ByIds success or failure call
     * on the delegate.
     */
    @Override
    public final String requestPurchaseLogsByIds(long productId, long[] indexes, String tid,
                                              final ApiCallback<List<PurchaseResultLog>> listener) {

        final String transactionId = generateTransactionId();

        ApiCallback<List<PurchaseResultLog>> listenerHandler = listener == null ? new ApiCallbackAdapter<List<PurchaseResultLog>>(){

            @Override
            public void onSuccess(List<PurchaseResultLog> result) {
                delegate.onPurchaseProductsByIdsSuccess();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onPurchaseProductsByIdsFailed();
            }
        } : listener;

        PPCore.getInstance().purchaseProductsMultiId(productId, indexes, transactionId, tid, listenerHandler);

        return transactionId;
    }

    /**
     * Opens the payment screen for a VCASH product and returns the same tid that goes into the TID
     * extra. When no one is logged in, it returns an empty string and opens nothing.
     */
    @Override
    public final String startPurchase(Activity activity, long productId, int requestCode) {

        if (!PPCore.getInstance().isLoggedIn()) {
            return "";
        }

        String tid = PPImpl.generateTransactionId();

        Intent intent = new Intent(activity, PPPaymentActivity.class);
        intent.putExtra("WHITELABEL", true);
        intent.putExtra("PRODUCT_TYPE", ProductBase.ProductType.VCASH);
        intent.putExtra("PRODUCT_ID", productId);
        intent.putExtra("TID", tid);

        activity.startActivityForResult(intent, requestCode);

        delegate.onUIOpened();

        return tid;
    }

    @Override
    public final String startPurchaseWithPayload(Activity activity, long productId, String gameData, int requestCode) {
        if (!PPCore.getInstance().isLoggedIn()) {
            return "";
        }

        String tid = PPImpl.generateTransactionId();

        Intent intent = new Intent(activity, PPPaymentActivity.class);
        intent.putExtra("WHITELABEL", true);
        intent.putExtra("PRODUCT_TYPE", ProductBase.ProductType.APP);
        intent.putExtra("PRODUCT_ID", productId);
        intent.putExtra("GAMEAUTH", gameData);
        intent.putExtra("TID", tid);

        activity.startActivityForResult(intent, requestCode);

        delegate.onUIOpened();

        return tid;
    }

    /**
     * @param inAppId 프로덕트를 식별하는 String.
     * @param productType 프로덕트 형식.
     * @param gameData 인증정보가 필요한 경우.
     * @param toMemberId 선물 받을 멤버.
     */
    @Override
    public final String startProductPurchase(Activity activity, long productId, String inAppId, ProductBase.ProductType productType, String gameData, int requestCode,
                                             long toMemberId) {

        // Here the caller chooses the product type. When no one is logged in, this returns an
        // empty string and opens no payment screen; otherwise the returned tid equals the TID
        // extra.
        if (!PPCore.getInstance().isLoggedIn()) {
            return "";
        }

        String tid = PPImpl.generateTransactionId();

        Intent intent = new Intent(activity, PPPaymentActivity.class);
        intent.putExtra("WHITELABEL", true);
        intent.putExtra("PRODUCT_TYPE", productType);
        intent.putExtra("PRODUCT_ID", productId);

        // 인증정보가 필요한 경우.
        intent.putExtra("GAMEAUTH", gameData);
        // product key
        intent.putExtra("INAPP_ID", inAppId);

        intent.putExtra("TID", tid);
        // toMemberId is added as a long extra whatever its value, gift or not.
        intent.putExtra("TO_MEMBER_ID", toMemberId);

        activity.startActivityForResult(intent, requestCode);

        delegate.onUIOpened();

        return tid;
    }

    /**
     * Unlike the purchase starters, this logs an error and returns when no one is logged in, and
     * it creates no transaction id; the in-app id is its only extra.
     */
    @Override
    public final void showWebPage(Activity activity, final String inAppId) {
        if (!PPCore.getInstance().isLoggedIn()) {
            Utility.Log.error("pplus", "you should log in brareno first, to use purchase method.");
            return;
        }

        Intent intent = new Intent(activity, PPPurchaseActivity.class);
        intent.putExtra("INAPP_ID", inAppId);
        activity.startActivity(intent);
        delegate.onUIOpened();
    }

    /**
     * A new transaction id is created here and returned. Only the default handler passes
     * productId, that id and toMemberId to onVaProductPurchased, so when the caller supplies a
     * listener the delegate gets no such call.
     */
    @Override
    public final String requestVaProduct(ApiCallback<VaProduct> listener, final long productId, final long toMemberId) {
        final String transactionId = generateTransactionId();

        ApiCallbackAdapter<VaProduct> listenerHandler = new ApiCallbackAdapter<VaProduct>() {

            @Override
            public void onSuccess(VaProduct result) {

                delegate.onVaProductPurchased(productId, transactionId, toMemberId);
            }

            @Override
            public void onError(Throwable t) {

                delegate.onVaProductPurchaseFailed();
            }
        };

        if (listener == null) {
            listener = listenerHandler;
        }

        PPCore.getInstance().purchaseGameCurrencyProduct(listener, productId, transactionId, toMemberId);

        return transactionId;
    }

    /**
     * Marks the state ONGOING before the request. Each override below writes the final state
     * before calling super, so a delegate callback that calls autoLogin2 already sees the outcome
     * rather than ONGOING.
     */
    @Override
    public final void autoLogin() {
        autoLoginResult = AutoLoginResult.ONGOING;
        PPCore.getInstance().autoLogin(new AutologinCallbackImpl() {

            @Override
            public void onLoginSuccess(Member member) {
                autoLoginResult = AutoLoginResult.OK;
                super.onLoginSuccess(member);
            }

            @Override
            public void onAdultAuthRequired(Member member) {
                autoLoginResult = AutoLoginResult.ERR_ADULT_AUTH;
                super.onAdultAuthRequired(member);
            }

            @Override
            public void onPasswdNeeded(String uuid, String minMemberSrl, String maxMemberSrl) {
                autoLoginResult = AutoLoginResult.ERR_PASSWD_NEEDED;
                super.onPasswdNeeded(uuid, minMemberSrl, maxMemberSrl);
            }

            @Override
            public void onFail(Throwable throwable) {
                // Kept for the ERR_FAIL case in autoLogin2, which clears it.
                lastError = throwable;
                autoLoginResult = AutoLoginResult.ERR_FAIL;
                super.onFail(throwable);
            }

            @Override
            public void onMemberMergeNeeded(String uuid, String encMemberSrl, String pushToken) {
                autoLoginResult = AutoLoginResult.ERR_MEMBER_MERGE;
                super.onMemberMergeNeeded(uuid, encMemberSrl, pushToken);
            }
        }, UIHelper.getSuffixText());
    }

    @Override
    public final void enqueueToast(int toastId, int duration) {
        ExtendedToastQueueHelper.getInstance().updateState(delegate, toastId, duration);
    }

    /**
     * A null listener is replaced by the default handler. That handler only tells the delegate
     * that the product arrived or failed; the AppProduct itself is not passed on.
     */
    @Override
    public final void requestAppProduct(final long productId, ApiCallback<AppProduct> listener) {

        ApiCallbackAdapter<AppProduct> listenerHandler = new ApiCallbackAdapter<AppProduct>() {

            @Override
            public void onSuccess(AppProduct result) {

                delegate.onAppProductReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onAppProductFailed();
            }
        };

        if (listener == null) {
            listener = listenerHandler;
        }

        PPCore.getInstance().getProduct(productId, listener);
    }

    /**
     * Starts sign-up whether or not someone is already logged in; there is no isLoggedIn check
     * here.
     */
    @Override
    public final void showPlatformMenu(final Activity activity) {
        UIHelper.startSignUpForResult(activity);
    }

    /**
     * Payload types are fixed by the action code. MEMBERPROFILE expects a Long and SNSPOSTING a
     * SnsPostingParams; any other type throws ClassCastException here. MAIN_TAB resumes through
     * showTab with the stored TabId. Unknown codes do nothing. Each show method checks the session
     * again before opening anything.
     */
    protected final void resumeAction(Activity activity, int actionCode, Serializable payload) {
        switch (actionCode) {
            case RESUMEACTION_MAIN_TAB:
                showTab(activity, (BrareNoMain.TabId) payload);
                break;
            case RESUMEACTION_ACHIEVEMENTS:
                showAchievements(activity);
                break;
            case RESUMEACTION_LEADERBOARD_LIST:
                showLeaderboardList(activity);
                break;
            case RESUMEACTION_MEMBERPROFILE:
                showMemberProfile(activity, (Long) payload);
                break;
            case RESUMEACTION_SNSPOSTING:
                // connectSns always stores a fresh SnsPostingParams before retrying, so this cast
                // and the getters below get the service, bundle and request code the caller first
                // passed.
                SnsPostingParams params = (SnsPostingParams) payload;
                connectSns(activity, params.getSvc(), params.getBundle(), params.getReqCode());
                break;
            default:
                break;
        }
    }

    /**
     * When no one is logged in, the board serial is boxed as a Long payload and replayed by
     * resumeAction after login. When someone is logged in, the leaderboard activity starts from
     * the application context, which Android allows only with FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP
     * removes any activities above an existing instance.
     */
    @Override
    public final void showMemberProfile(Activity activity, long boardSrl) {
        if (!PPCore.getInstance().isLoggedIn()) {
            retryAfterLogin(activity, RESUMEACTION_MEMBERPROFILE, boardSrl);
        } else {
            Intent intent = new Intent(activity, PPLeaderBoard.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("APP_ID", PPCore.getInstance().getConfig().appId);
            intent.putExtra("BOARD_SRL", boardSrl);
            intent.putExtra("WHITELABEL", true);
            activity.getApplicationContext().startActivity(intent);
            delegate.onUIOpened();
        }
    }

    /**
     * After an intentional logout, no silent login is tried: the SignUp flow opens with request
     * code -1 and carries the action. Otherwise a silent auto-login runs, and
     * InteralAutologinCallbackImpl replays the action or opens a login flow when it ends.
     */
    private void retryAfterLogin(Activity activity, int actionCode, Serializable payload) {
        if (PPCore.getInstance().isIntentionalLogout()) {
            UIHelper.startLoginFlow(activity, MembershipProcessController.LoginFlow.SignUp, -1, actionCode, payload);
        } else {
            PPCore.getInstance().autoLogin(new InteralAutologinCallbackImpl(activity, actionCode, payload), UIHelper.getSuffixText());
        }
    }

    private void registerGcmDevice(Context context) {
        if (TextUtils.isEmpty(PPCore.getInstance().getConfig().optionalConfig.gcmSenderId)) {
            Log.v("pplus", "GCM: if you want use GCM, set Sender ID");
        } else {
            try {
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt < 8) {
                    throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + sdkInt + ")");
                }
                PackageManager packageManager = context.getPackageManager();
                try {
                    packageManager.getPackageInfo("com.google.android.gsf", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
                }
                GCMRegistrar.checkManifest(context);
                String registrationId = GCMRegistrar.getRegistrationId(context);
                Utility.Log.debug("pplus", "reg ID." + registrationId);
                if (registrationId.equals("")) {
                    GCMRegistrar.register(context, PPCore.getInstance().getConfig().optionalConfig.gcmSenderId);
                } else {
                    Log.v("pplus", "GCM: Already registered");
                    requestGcmRegister(GCMRegistrar.getRegistrationId(context), null);
                }
            } catch (UnsupportedOperationException e) {
                Log.v("pplus", "GCM: Check Device");
            } catch (IllegalStateException e) {
                Log.v("pplus", "GCM: Check Manifest");
            } catch (Throwable e) {
                Log.v("pplus", "GCM: do you include GCM jar to the project classpath?");
            }
        }
    }

    @Override
    public final boolean isSnsConnected2(SnsService service) {
        return PPCore.getInstance().isSnsConnected(service);
    }

    /**
     * When no one is logged in, the service, bundle and request code are packed into
     * SnsPostingParams, so resumeAction can call this method again with the same values after
     * login. When someone is logged in, SnsPostingController gets the service as its enum name
     * string and the bundle as extras, and its result comes back to the caller under requestCode.
     */
    @Override
    public final void connectSns(Activity activity, SnsService service, SnsBundle bundle, int requestCode) {

        if (!PPCore.getInstance().isLoggedIn()) {
            SnsPostingParams params = new SnsPostingParams();
            params.setSvc(service);
            params.setBundle(bundle);
            params.setReqCode(requestCode);
            retryAfterLogin(activity, RESUMEACTION_SNSPOSTING, params);
        } else {
            Intent intent = new Intent(activity, SnsPostingController.class);
            intent.putExtra("svc", service.name());
            intent.putExtra("bundle", bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Returns whatever writeOnSns returns. ConvertingApiCallback drops the server result and
     * reports the service passed in, so on success the listener, or the delegate's onSnsPosted,
     * receives that same SnsService.
     */
    @Override
    public final boolean requestSnsConnect(final SnsService service, String token, ApiCallback<SnsService> listener) {

        ApiCallbackAdapter<SnsService> listenerHandler = new ApiCallbackAdapter<SnsService>() {

            @Override
            public void onSuccess(SnsService result) {
                delegate.onSnsPosted(service);
            }

            @Override
            public void onError(Throwable t) {
                delegate.onSnsPostFailed();
            }
        };

        return PPCore.getInstance().writeOnSns(new ConvertingApiCallback<SnsService>(listener != null ? listener : listenerHandler) {

            @Override
            protected SnsService convert(Object result) {
                return service;
            }
        }, service, token);
    }

    /**
     * Reports the stored auto-login outcome once. The failure states that need user action also
     * open a login flow with RESUMEACTION_FIXEDTAB_BASE, a code resumeAction has no case for, so
     * nothing is replayed after that flow. Afterward every state except ONGOING goes back to
     * NOT_TRIED: a first call after success gives onSuccess, and a second call gives onNotTried.
     */
    @Override
    public final void autoLogin2(Activity activity, AutoLoginResultHandler handler, int requestCode) {

        switch (autoLoginResult) {
            case OK:
                handler.onSuccess();
                break;
            case ERR_ADULT_AUTH:
                handler.onAdultAuthRequired();
                UIHelper.startLoginFlow(activity, MembershipProcessController.LoginFlow.AutoLoginAdultAuth, requestCode, RESUMEACTION_FIXEDTAB_BASE,
                        null);
                break;
            case ERR_PASSWD_NEEDED:
                handler.onPasswordNeeded();
                UIHelper.startLoginFlow(activity, MembershipProcessController.LoginFlow.AutoLoginFirstRunPassword, requestCode,
                        RESUMEACTION_FIXEDTAB_BASE, null);
                break;
            case ERR_MEMBER_MERGE:
                handler.onMemberMergeNeeded();
                UIHelper.startLoginFlow(activity, MembershipProcessController.LoginFlow.SignUp, requestCode, RESUMEACTION_FIXEDTAB_BASE, null);
                break;
            case ONGOING:
                handler.onOngoing();
                break;
            case NOT_TRIED:
                handler.onNotTried();
                break;
            case ERR_FAIL:
                Throwable error = lastError;
                handler.onFail();
                break;
            default:
                break;
        }

        // ONGOING is kept, so a call made while the request is still pending does not overwrite
        // the outcome that the callback writes later.
        if (autoLoginResult != AutoLoginResult.ONGOING) {
            autoLoginResult = AutoLoginResult.NOT_TRIED;
        }
        lastError = null;
    }

    @Override
    public final void showTab(Activity activity, BrareNoMain.TabId tabId) {
        if (!PPCore.getInstance().isLoggedIn()) {
            // When logged out, the tab id is stored as the payload. After login, resumeAction opens
            // that tab.
            retryAfterLogin(activity, RESUMEACTION_MAIN_TAB, tabId);
        } else {
            UIHelper.openMainTab(activity, tabId);
        }
    }

    /**
     * isFull is passed straight to the cover view manager as the popup banner's visibility.
     */
    @Override
    public final void setFullScreen(Activity activity, boolean isFull) {

        coverViewManager.setPopupBannerVisible(activity, isFull);
    }

    /**
     * On API level 15 and below, registration needs a Google account on the device, found by the
     * account type com.google ignoring case; without one, this logs and stops. The device and
     * manifest checks then run in order, and each failure is caught and logged instead of being
     * thrown to the caller.
     */
    @Override
    public final void registerGcm(Context context) {
        if (TextUtils.isEmpty(PPCore.getInstance().getConfig().optionalConfig.gcmSenderId)) {
            Log.v("pplus", "GCM: senderID is null");
        } else {
            if (Build.VERSION.SDK_INT <= 15) {
                boolean hasGoogleAccount = false;
                for (Account account : AccountManager.get(context).getAccounts()) {
                    if (account.type.equalsIgnoreCase("com.google")) {
                        hasGoogleAccount = true;
                        break;
                    }
                }
                if (!hasGoogleAccount) {
                    Log.v("pplus", "GCM: this device is not set google account");
                    return;
                }
            }
            if (TextUtils.isEmpty(PPCore.getInstance().getConfig().optionalConfig.gcmSenderId)) {
                Log.v("pplus", "GCM: if you want use GCM, set Sender ID");
            } else {
                try {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // An sdkInt below 8 throws UnsupportedOperationException, which the catch
                    // below turns into the Check Device log line.
                    if (sdkInt < 8) {
                        throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + sdkInt
                                + ")");
                    }
                    PackageManager packageManager = context.getPackageManager();
                    // A device without the com.google.android.gsf package is handled the same way
                    // as an unsupported one.
                    try {
                        packageManager.getPackageInfo("com.google.android.gsf", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
                    }
                    // An IllegalStateException thrown from here on ends up in the Check Manifest
                    // branch.
                    GCMRegistrar.checkManifest(context);
                    String registrationId = GCMRegistrar.getRegistrationId(context);
                    Utility.Log.debug("pplus", "reg ID." + registrationId);
                    // An empty id means there is no registration yet, so register asks for one. An
                    // existing id is sent to the server again through requestGcmRegister with a
                    // null listener, so the delegate hears the outcome.
                    if (registrationId.equals("")) {
                        GCMRegistrar.register(context, PPCore.getInstance().getConfig().optionalConfig.gcmSenderId);
                    } else {
                        Log.v("pplus", "GCM: Already registered");
                        requestGcmRegister(GCMRegistrar.getRegistrationId(context), null);
                    }
                } catch (UnsupportedOperationException e) {
                    Log.v("pplus", "GCM: Check Device");
                } catch (IllegalStateException e) {
                    Log.v("pplus", "GCM: Check Manifest");
                } catch (Throwable e) {
                    Log.v("pplus", "GCM: do you include GCM jar to the project classpath?");
                }
            }
        }
    }

    @Override
    public final void requestPromotionBanners(final ApiCallback<List<AppBanner>> listener) {

        ApiCallbackAdapter<List<AppBanner>> listenerHandler = new ApiCallbackAdapter<List<AppBanner>>() {

            @Override
            public void onSuccess(List<AppBanner> result) {
                delegate.onPromotionBannersReceived();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onPromotionBannersFailed();
            }

        };

        PPCore.getInstance().listPromotionBanners(listener != null ? listener : listenerHandler);
    }

    @Override
    public final void requestNotice(final ApiCallback<Notice> listener, final long seq) {

        ApiCallbackAdapter<Notice> listenerHandler = new ApiCallbackAdapter<Notice>() {

            @Override
            public void onSuccess(Notice result) {
                delegate.onNoticeReceived();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onNoticeFailed();
            }
        };

        ApiCallback<Notice> l = listener == null ? listenerHandler : listener;

        if (seq == -1) {
            PPCore.getInstance().getNotice(l, "@recent");
        } else {
            PPCore.getInstance().getNotice(l, String.valueOf(seq));
        }
    }

    /**
     * pagingParam is passed on unchanged; the default handler only tells the delegate whether the
     * list arrived.
     */
    @Override
    public final void requestNoticeList(final ApiCallback<PagingList<Notice>> listener, final PagingParam pagingParam) {

        ApiCallbackAdapter<PagingList<Notice>> listenerHandler = new ApiCallbackAdapter<PagingList<Notice>>() {

            @Override
            public void onSuccess(PagingList<Notice> result) {
                delegate.onNoticeListReceived();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onNoticeListFailed();
            }
        };

        PPCore.getInstance().listNotices(listener != null ? listener : listenerHandler, pagingParam);
    }

    /**
     * Unlike most requests here, no default handler is built: the listener reaches PPCore as
     * given, even when it is null.
     */
    @Override
    public final void registerTstoreProduct(ApiCallback<AppProduct> listener, String tstoreAppId, String tstoreProductId,
                                            String tid, String receipt) {
        PPCore.getInstance().registerProductOfTstore(listener, tstoreAppId, tstoreProductId, tid, receipt);
    }

    /**
     * Like registerTstoreProduct, this builds no default handler, and it also passes toMemberId
     * through unchanged.
     */
    @Override
    public final void registerTstoreVaProduct(ApiCallback<VaProduct> listener, String tstoreAppId, String tstoreProductId,
                                              String tid, String receipt, long toMemberId) {
        PPCore.getInstance().registerGameCurrencyProductOfTstore(listener, tstoreAppId, tstoreProductId, tid, receipt, toMemberId);
    }

    /**
     * category is passed as given; a null listener falls back to the by-category pair of delegate
     * calls.
     */
    @Override
    public final void requestAppProductList(final String category, final ApiCallback<List<AppProduct>> listener) {
        ApiCallbackAdapter<List<AppProduct>> listenerHandler = new ApiCallbackAdapter<List<AppProduct>>() {

            @Override
            public void onSuccess(List<AppProduct> result) {
                delegate.onAppProductsByCategoryReceived();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onAppProductsByCategoryFailed();
            }
        };
        PPCore.getInstance().listProductsByCategory(category, listener != null ? listener : listenerHandler);
    }

    @Override
    public final void requestAppProducts(final ApiCallback<List<AppProduct>> listener) {

        ApiCallbackAdapter<List<AppProduct>> listenerHandler = new ApiCallbackAdapter<List<AppProduct>>() {
        	/**{@link PPDelegate} 를 통해 결과를 전달한다.*/
            @Override
            public void onSuccess(List<AppProduct> result) {
                delegate.onAppProductListReceived();
            }

	        /**{@link PPDelegate} 를 통해 에러를 전달한다.*/
	        @Override
            public void onError(Throwable t) {
                delegate.onAppProductListFailed();
            }
        };

        PPCore.getInstance().listProducts(listener != null ? listener : listenerHandler);
    }

    /**
     * When no one is logged in, the stored payload is null because achievements need no argument.
     * Otherwise the orientation is reset and the activity opens with the app id from the config
     * and the NEW_TASK and CLEAR_TOP flags.
     */
    @Override
    public final void showAchievements(Activity activity) {
        if (!PPCore.getInstance().isLoggedIn()) {
            retryAfterLogin(activity, RESUMEACTION_ACHIEVEMENTS, null);
        } else {
            UIHelper.resetOrientation();
            Intent intent = new Intent(activity, PPAchievementMain.class);
            intent.putExtra("APP_ID", PPCore.getInstance().getConfig().appId);
            intent.putExtra("WHITELABEL", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            delegate.onUIOpened();
        }
    }

    /**
     * Same pattern as showAchievements, with its own action code and the leaderboard list
     * activity.
     */
    @Override
    public final void showLeaderboardList(Activity activity) {
        if (!PPCore.getInstance().isLoggedIn()) {
            retryAfterLogin(activity, RESUMEACTION_LEADERBOARD_LIST, null);
        } else {
            UIHelper.resetOrientation();
            Intent intent = new Intent(activity, PPLeaderBoardList.class);
            intent.putExtra("APP_ID", PPCore.getInstance().getConfig().appId);
            intent.putExtra("WHITELABEL", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            delegate.onUIOpened();
        }
    }

    /**
     * The app id comes from the current config, so the caller passes only the listener.
     */
    @Override
    public final void requestAchievementList(final ApiCallback<List<Achievement>> listener) {

        ApiCallbackAdapter<List<Achievement>> listenerHandler = new ApiCallbackAdapter<List<Achievement>>() {

            @Override
            public void onSuccess(List<Achievement> result) {
                delegate.onAchievementListReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onAchievementListFailed();
            }

        };

        PPCore.getInstance().getAchievements(listener != null ? listener : listenerHandler, PPCore.getInstance().getConfig().appId);
    }

    /**
     * goal is the status posted for achievementId. Unlike most default handlers here, this one
     * passes the returned Achievement to the delegate through onAchievementPosted.
     */
    @Override
    public final boolean requestAchievements(final long achievementId, final Achievement.Status goal, final ApiCallback<Achievement> listener) {

        ApiCallbackAdapter<Achievement> listenerHandler = new ApiCallbackAdapter<Achievement>() {

            @Override
            public void onSuccess(Achievement result) {
                delegate.onAchievementPosted(result);
            }

            @Override
            public void onError(Throwable t) {

                delegate.onAchievementPostFailed();
            }
        };

        return PPCore.getInstance().postAchivement(achievementId, goal, listener != null ? listener : listenerHandler);
    }

    @Override
    public final void requestMissions(final ApiCallback<PagingList<Mission>> listener, final PagingParam pagingParam) {

        ApiCallbackAdapter<PagingList<Mission>> listenerHandler = new ApiCallbackAdapter<PagingList<Mission>>() {

            @Override
            public void onSuccess(PagingList<Mission> result) {

                delegate.onMissionListReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onMissionListFailed();
            }
        };

        PPCore.getInstance().listMissions(listener != null ? listener : listenerHandler, pagingParam);
    }

    @Override
    public final void showLeaderboard(Activity activity) {
        // This always opens the Game tab.
        BrareNoMain.TabId tabId = BrareNoMain.TabId.Game;
        if (!PPCore.getInstance().isLoggedIn()) {
            // The TabId is passed as the payload, and resumeAction opens that tab after login.
            retryAfterLogin(activity, RESUMEACTION_MAIN_TAB, tabId);
        } else {
            UIHelper.openMainTab(activity, tabId);
        }
    }

    @Override
    public final void requestLeaderboardMenus(String menuType, final ApiCallback<List<LeaderboardMenu>> listener) {

        ApiCallbackAdapter<List<LeaderboardMenu>> listenerHandler = new ApiCallbackAdapter<List<LeaderboardMenu>>() {

            @Override
            public void onSuccess(List<LeaderboardMenu> result) {
                delegate.onLeaderboardMenusReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onLeaderboardMenusFailed();
            }
        };

        PPCore.getInstance().getLeaderboards(listener != null ? listener : listenerHandler, menuType);
    }

    /**
     * setAppId overwrites the app id on the caller's param object before the request, so after
     * this call the object always carries the configured app id.
     */
    @Override
    public final boolean requestRankerList(LeaderboardParam param, long boardSrl,
                                           final ApiCallback<List<Ranker>> listener) {
        ApiCallbackAdapter<List<Ranker>> listenerHandler = new ApiCallbackAdapter<List<Ranker>>() {

            @Override
            public void onSuccess(List<Ranker> result) {

                delegate.onGlobalRankForMeReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onGlobalRankForMeFailed();
            }
        };

        param.setAppId(PPCore.getInstance().getConfig().appId);
        return PPCore.getInstance().listLeaderboardRankForMeInGlobal(listener != null ? listener : listenerHandler, param,
                boardSrl);
    }

    /**
     * As in requestRankerList, the app id on param is overwritten in place before the paged
     * request.
     */
    @Override
    public final void requestScorePages(LeaderboardParam param, PagingParam pagingParam,
                                           final ApiCallback<Scores> listener) {
        ApiCallbackAdapter<Scores> listenerHandler = new ApiCallbackAdapter<Scores>() {

            @Override
            public void onSuccess(Scores result) {

                delegate.onGlobalRankReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onGlobalRankFailed();
            }
        };

        param.setAppId(PPCore.getInstance().getConfig().appId);
        PPCore.getInstance().listLeaderboardRankInGlobal(listener != null ? listener : listenerHandler, param,
                pagingParam);
    }


    @Override
    public final boolean requestFriends(PagingParam pagingParam, final ApiCallback<PagingList<Friend>> listener) {

        ApiCallbackAdapter<PagingList<Friend>> listenerHandler = new ApiCallbackAdapter<PagingList<Friend>>() {

            @Override
            public void onSuccess(PagingList<Friend> result) {

                delegate.onFriendListReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onFriendListFailed();
            }
        };

        return PPCore.getInstance().getGameFriendList(listener != null ? listener : listenerHandler, -1, pagingParam);
    }

    /**
     * The friends version of requestRankerList; param's app id is overwritten in place in the same
     * way.
     */
    @Override
    public final boolean requestFriendRankerList(LeaderboardParam param, long boardSrl,
                                           final ApiCallback<List<Ranker>> listener) {
        ApiCallbackAdapter<List<Ranker>> listenerHandler = new ApiCallbackAdapter<List<Ranker>>() {

            @Override
            public void onSuccess(List<Ranker> result) {

                delegate.onFriendRankForMeReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onFriendRankForMeFailed();
            }
        };

        param.setAppId(PPCore.getInstance().getConfig().appId);
        return PPCore.getInstance().listLeaderboardRankForMeInFriends(listener != null ? listener : listenerHandler, param,
                boardSrl);
    }

    /**
     * Overwrites param's app id in place and returns the boolean from the friends rank call.
     */
    @Override
    public final boolean requestScores(LeaderboardParam param, PagingParam pagingParam,
                                         final ApiCallback<Scores> listener) {
        ApiCallbackAdapter<Scores> listenerHandler = new ApiCallbackAdapter<Scores>() {

            @Override
            public void onSuccess(Scores result) {

                delegate.onFriendRankReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onFriendRankFailed();
            }
        };

        param.setAppId(PPCore.getInstance().getConfig().appId);
        return PPCore.getInstance().listLeaderboardRankInFriends(listener != null ? listener : listenerHandler, param, pagingParam);
    }

    /**
     * The name is stored in PPCore as the session extra string.
     */
    @Override
    public final void setUserName(String userName) {
        PPCore.getInstance().setSessionExtraString(userName);
    }

    @Override
    public final boolean postScore2(final ScorePostParam param, final ApiCallback<ScorePostResult> listener) {

        ApiCallbackAdapter<ScorePostResult> listenerHandler = new ApiCallbackAdapter<ScorePostResult>() {

            @Override
            public void onSuccess(ScorePostResult result) {
                delegate.onScorePosted();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onScorePostFailed();
            }
        };

        return PPCore.getInstance().postScore(param, listener != null ? listener : listenerHandler);
    }

    @Override
    public final boolean isLoggedIn2() {
        return PPCore.getInstance().isLoggedIn();
    }

    @Override
    public final Member getLoginMember() {
        return PPCore.getInstance().getLoginMember();
    }

    /**
     * When someone is logged in, this opens the customer center activity with SINGLE_TOP and
     * returns true. Otherwise it returns false and opens nothing.
     */
    @Override
    public final boolean isPopupShown(Activity activity) {
        if (!PPCore.getInstance().isLoggedIn()) {
            return false;
        }
        // Intent 제작 부분
        Intent intent = new Intent(activity, PPCustomerCenter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);

        return true;
    }

    /**
     * Returns whether member settings were opened, which happens only when someone is logged in.
     */
    @Override
    public final boolean showMemberSettings(Activity activity) {
        if (PPCore.getInstance().isLoggedIn()) {
            UIHelper.openMemberSettings(activity);
            return true;
        }
        return false;
    }

    /**
     * The link title and content come from fixed string resources.
     */
    @Override
    public final void showEula(Activity activity) {
        UIHelper.startEula(activity, new EulaLinkItem(R.string.eula_link_title, R.string.eula_link_content));
    }

    @Override
    public final boolean showPopup(String bannerId, Activity activity) {
        return UIHelper.showPromotionBanner(bannerId, activity);
    }

    @Override
    public final boolean showNotice(String bannerId, Activity activity) {
        List<AppBanner> bannerList = PPCore.getInstance().getPromotionBannerList();

        // A null or empty cached banner list returns false before any screen opens.
        if ((bannerList == null) || (bannerList.size() == 0)) {
            return false;
        }

        Intent intent = new Intent(activity, PPPromotionBanner.class);

        // A null or empty id opens the banner screen without an APPBANNER_IDX extra. Otherwise the
        // id has to match a banner: an index of 2 is passed as APPBANNER_IDX, and a negative index
        // returns false with nothing opened.
        if ((bannerId == null) || (bannerId.length() <= 0)) {
            activity.startActivity(intent);
        } else {
            int idx = UIHelper.findBannerIndex(bannerId);
            if (idx >= 0) {
                intent.putExtra("APPBANNER_IDX", idx);
                activity.startActivity(intent);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls consumeProduct for productId and memberId; the default handler reports
     * onProductConsumed or onProductConsumeFailed.
     */
    @Override
    public final boolean requestPurchaseResult(long productId, long memberId, final ApiCallback<PurchaseResultLog> listener) {

        ApiCallbackAdapter<PurchaseResultLog> listenerHandler = new ApiCallbackAdapter<PurchaseResultLog>() {

            @Override
            public void onSuccess(PurchaseResultLog result) {

                delegate.onProductConsumed();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onProductConsumeFailed();
            }
        };

        return PPCore.getInstance().consumeProduct(productId, memberId, listener != null ? listener : listenerHandler);
    }

    /**
     * All deduction arguments go to deductAccount unchanged, with the listener moved to the front;
     * no check on the amount is made here.
     */
    @Override
    public final boolean deductVaAccount(long accountId, long productId, long amount, long targetMemberId, String gameData,
                                         final ApiCallback<VaAccount> listener) {

        ApiCallbackAdapter<VaAccount> listenerHandler = new ApiCallbackAdapter<VaAccount>() {

            @Override
            public void onSuccess(VaAccount result) {

                delegate.onAccountDeducted();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onAccountDeductFailed();
            }
        };

        return PPCore.getInstance().deductAccount(listener != null ? listener : listenerHandler, accountId, productId, amount,
                targetMemberId, gameData);
    }

    @Override
    public final boolean requestVaChargeHistory(long accountId, PagingParam pagingParam,
                                                final ApiCallback<PagingList<VaChargeHistory>> listener) {

        ApiCallbackAdapter<PagingList<VaChargeHistory>> listenerHandler = new ApiCallbackAdapter<PagingList<VaChargeHistory>>() {

            @Override
            public void onSuccess(PagingList<VaChargeHistory> result) {

                delegate.onChargeHistoryReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onChargeHistoryFailed();
            }
        };

        return PPCore.getInstance().listGameCurrencyProductTransactions(accountId, pagingParam, listener != null ? listener : listenerHandler);
    }

    @Override
    public final void requestVaProductList(final ApiCallback<List<VaProduct>> listener) {

        ApiCallbackAdapter<List<VaProduct>> listenerHandler = new ApiCallbackAdapter<List<VaProduct>>() {

            @Override
            public void onSuccess(List<VaProduct> result) {

                delegate.onVaProductListReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onVaProductListFailed();
            }
        };

        PPCore.getInstance().listGameCurrencyProducts(listener != null ? listener : listenerHandler);
    }

    @Override
    public final void requestVaProducts(String category, final ApiCallback<List<VaProduct>> listener) {
        ApiCallbackAdapter<List<VaProduct>> listenerHandler = new ApiCallbackAdapter<List<VaProduct>>() {

            @Override
            public void onSuccess(List<VaProduct> result) {

                delegate.onVaProductsByCategoryReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onVaProductsByCategoryFailed();
            }
        };

        PPCore.getInstance().listGameCurrencyProductsByCategory(category, listener != null ? listener : listenerHandler);
    }

    @Override
    public final void requestVaProductById(long productId, final ApiCallback<VaProduct> listener) {

        ApiCallbackAdapter<VaProduct> listenerHandler = new ApiCallbackAdapter<VaProduct>() {

            @Override
            public void onSuccess(VaProduct result) {

                delegate.onVaProductReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onVaProductFailed();
            }
        };

        PPCore.getInstance().getVaProduct(productId, listener != null ? listener : listenerHandler);
    }

    @Override
    public final boolean requestVaAccounts(final ApiCallback<List<VaAccount>> listener) {

        ApiCallbackAdapter<List<VaAccount>> listenerHandler = new ApiCallbackAdapter<List<VaAccount>>() {

            @Override
            public void onSuccess(List<VaAccount> result) {

                delegate.onVaAccountListReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onVaAccountListFailed();
            }
        };

        return PPCore.getInstance().listAccounts(listener != null ? listener : listenerHandler);
    }

    /**
     * productLifeType chooses which inventory items are listed; the default handler reports the
     * by-type delegate pair.
     */
    @Override
    public final boolean requestPurchaseLogsByLife(ProductLifeType productLifeType, final ApiCallback<List<PurchaseResultLog>> listener) {

        ApiCallbackAdapter<List<PurchaseResultLog>> listenerHandler = new ApiCallbackAdapter<List<PurchaseResultLog>>() {

            @Override
            public void onSuccess(List<PurchaseResultLog> result) {

                delegate.onInventoryByTypeReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onInventoryByTypeFailed();
            }
        };

        return PPCore.getInstance().listInventoryItemsByType(productLifeType, listener != null ? listener : listenerHandler);
    }

    /**
     * Lists all transactions through listTransactions; compare requestPaymentList, which lists
     * only incomplete ones.
     */
    @Override
    public final boolean requestPayments(final ApiCallback<List<Payment>> listener) {

        ApiCallbackAdapter<List<Payment>> listenerHandler = new ApiCallbackAdapter<List<Payment>>() {

            @Override
            public void onSuccess(List<Payment> result) {

                delegate.onPaymentListReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onPaymentListFailed();
            }
        };

        return PPCore.getInstance().listTransactions(listener != null ? listener : listenerHandler);
    }

    @Override
    public final boolean requestStorage(Storage.StorageType storageType, final long memberSrl, final String key, final ApiCallback<Storage> listener) {
        ApiCallbackAdapter<Storage> listenerHandler = new ApiCallbackAdapter<Storage>() {

            @Override
            public void onSuccess(Storage result) {

                delegate.onStorageValueReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onStorageValueFailed();
            }
        };

        return PPCore.getInstance().getValueFromStorage(storageType, memberSrl, key, listener != null ? listener : listenerHandler);
    }

    @Override
    public final boolean requestStorageKeys(Storage.StorageType storageType, final ApiCallback<List<String>> listener) {

        ApiCallbackAdapter<List<String>> listenerHandler = new ApiCallbackAdapter<List<String>>() {

            @Override
            public void onSuccess(List<String> result) {

                delegate.onStorageKeysReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onStorageKeysFailed();
            }
        };

        return PPCore.getInstance().listKeysFromStorage(storageType, listener != null ? listener : listenerHandler);
    }

    /**
     * The core call takes key and value before storageType, so the arguments are reordered here.
     */
    @Override
    public final boolean setStorage(Storage.StorageType storageType, final String key, final String value, final ApiCallback<Boolean> listener) {

        ApiCallbackAdapter<Boolean> listenerHandler = new ApiCallbackAdapter<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {

                delegate.onStorageValueSaved();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onStorageValueSaveFailed();
            }
        };

        return PPCore.getInstance().saveValueToStorage(key, value, storageType, listener != null ? listener : listenerHandler);
    }

    @Override
    public final boolean requestMembersByMemberSrls(long[] memberSrlList, final ApiCallback<List<MemberInfo>> listener) {

        ApiCallbackAdapter<List<MemberInfo>> listenerHandler = new ApiCallbackAdapter<List<MemberInfo>>() {

            @Override
            public void onSuccess(List<MemberInfo> result) {

                delegate.onMemberListReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onMemberListFailed();
            }
        };

        return PPCore.getInstance().listMembers(memberSrlList, listener != null ? listener : listenerHandler);
    }

    @Override
    public final boolean searchMembers2(String query, Friend.SearchMembersOption option, long pagingFrom, long pagingSize, long targetId, boolean isNext, final ApiCallback<PagingList<MemberInfo>> listener) {
        // An empty query returns false without sending a request; a null query throws
        // NullPointerException at equals.
        if (query.equals("")) {
            return false;
        }

        // With no listener, a plain ApiCallback is built instead of an adapter, so onPrepare and
        // onAlreadyRunning need empty bodies.
        ApiCallback<PagingList<MemberInfo>> listenerHandler = listener == null ? new ApiCallback<PagingList<MemberInfo>>() {

            @Override
            public void onSuccess(PagingList<MemberInfo> result) {

                delegate.onMemberSearchResult();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onMemberSearchFailed();
            }
            @Override
            public void onPrepare() {
            }

            @Override
            public void onAlreadyRunning() {
            }
        } : listener;
        // isNext becomes an int flag: true gives 1 and false gives 0.
        int completeMember = isNext ? 1 : 0;
        PagingParam pagingParam = new PagingParam(pagingFrom, pagingSize);
        // option.option is the raw value held inside the SearchMembersOption.
        return PPCore.getInstance().searchMembers(listenerHandler, query, option.option, pagingParam, targetId, completeMember);
    }

    @Override
    public final boolean requestPurchaseLogMap(final ApiCallback<Map<String, List<PurchaseResultLog>>> listener) {
        ApiCallbackAdapter<Map<String, List<PurchaseResultLog>>> listenerHandler = new ApiCallbackAdapter<Map<String, List<PurchaseResultLog>>>() {

            @Override
            public void onSuccess(Map<String, List<PurchaseResultLog>> result) {
                delegate.onInventoryReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onInventoryFailed();
            }
        };

        return PPCore.getInstance().listInventoryItems(listener != null ? listener : listenerHandler);
    }

    @Override
    public final boolean requestQuest(final long questId, final ApiCallback<Quest> listener) {
        ApiCallbackAdapter<Quest> listenerHandler = new ApiCallbackAdapter<Quest>() {

            @Override
            public void onSuccess(Quest result) {
                delegate.onQuestReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onQuestFailed();
            }
        };

        return PPCore.getInstance().getQuest(questId, listener != null ? listener : listenerHandler);
    }

    @Override
    public final boolean requestMemberAppInfo(final ApiCallback<MemberAppInfo> listener) {

        ApiCallbackAdapter<MemberAppInfo> listenerHandler = new ApiCallbackAdapter<MemberAppInfo>() {

            @Override
            public void onSuccess(MemberAppInfo result) {
                delegate.onMemberAppInfoReceived();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onMemberAppInfoFailed();
            }
        };

        return PPCore.getInstance().getMemberAppInfo(listener != null ? listener : listenerHandler);
    }


    /**
     * tid selects the transaction to fetch; the default handler reports onPaymentReceived or
     * onPaymentFailed.
     */
    @Override
    public final boolean requestPayment(final ApiCallback<Payment> listener, final String tid) {
        ApiCallbackAdapter<Payment> listenerHandler = new ApiCallbackAdapter<Payment>() {

            @Override
            public void onSuccess(Payment result) {

                delegate.onPaymentReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onPaymentFailed();
            }
        };

        return PPCore.getInstance().getTransaction(listener != null ? listener : listenerHandler, tid);
    }

    /**
     * tid and the result string go to completeTransaction unchanged.
     */
    @Override
    public final boolean completePayment(final ApiCallback<Boolean> listener, final String tid, String result) {
        ApiCallbackAdapter<Boolean> listenerHandler = new ApiCallbackAdapter<Boolean>() {

            @Override
            public void onSuccess(Boolean completed) {

                delegate.onTransactionCompleted();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onTransactionCompleteFailed();
            }
        };

        return PPCore.getInstance().completeTransaction(listener != null ? listener : listenerHandler, tid, result);
    }

    /**
     * params here is the method argument, which shadows the params field, so the map from
     * setExtraParams is not sent.
     */
    @Override
    public final void requestCustomApi(String url, String method, Map<String, Object> params, final ApiCallback<String> listener) {
        ApiCallbackAdapter<String> handler = new ApiCallbackAdapter<String>() {

            @Override
            public void onSuccess(String result) {

                delegate.onCustomApiSuccess();

            }

            @Override
            public void onError(Throwable t) {
                delegate.onCustomApiFailed();
            }
        };

        PPCore.getInstance().requestAPI(url, method, true, params, listener != null ? listener : handler);
    }

    /**
     * Lists only incomplete transactions, reported through the IncompletePaymentList delegate
     * pair.
     */
    @Override
    public final boolean requestPaymentList(final ApiCallback<List<Payment>> listener) {

        ApiCallbackAdapter<List<Payment>> listenerHandler = new ApiCallbackAdapter<List<Payment>>() {

            @Override
            public void onSuccess(List<Payment> result) {

                delegate.onIncompletePaymentListReceived();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onIncompletePaymentListFailed();
            }
        };

        return PPCore.getInstance().listIncompleteTransactions(listener != null ? listener : listenerHandler);
    }

    @Override
    public final void requestFirstPurchaseOfNonconsumable(final long productId, final ApiCallback<Boolean> listener) {

        ApiCallbackAdapter<Boolean> listenerHandler = new ApiCallbackAdapter<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {

                delegate.onFirstPurchaseChecked();
            }

            @Override
            public void onError(Throwable t) {

                delegate.onFirstPurchaseCheckFailed();
            }
        };

        PPCore.getInstance().firstPurchaseOfNonconsumable(productId, listener != null ? listener : listenerHandler);
    }

    /**
     * Branches on the configured pg value. For TSTORE and OLLEHMARKET, it reads the saved
     * transaction map for the purchase id and asks the matching store to verify it. For
     * GOOGLEPLAY, it gives the id to a waiting authSetListener or else to Utility.googleVerify.
     * Other values do nothing.
     */
    @Override
    public final void setCustomData(final String purchaseId) {

        if (PPCore.isLoggable(LogLevel.DEBUG)) {
            Utility.Log.debug("pplus", "call setPurchaseProperties : " + purchaseId);
        }

        PPConfig.PG pg = PPCore.getInstance().getConfig().optionalConfig.pg;
        switch (pg) {
            case TSTORE:
            case OLLEHMARKET: {
                // A null or empty map skips verification altogether.
                Map purchaseData = Utility.getTransactionMap(purchaseId);
                if (purchaseData != null && purchaseData.size() > 0) {
                    final String inAppId = (String) purchaseData.get("inapp_id");
                    String currentTimeText = (String) purchaseData.get("current_time");
                    // current_time must be a decimal string of milliseconds; a missing value makes
                    // Long.valueOf throw NumberFormatException.
                    long currentTime = Long.valueOf(currentTimeText);
                    String applicationId = (String) purchaseData.get("application_id");
                    String txId = (String) purchaseData.get("txid");
                    String receipt = (String) purchaseData.get("receipt");
                    // purchases made within the last 18 seconds
                    final boolean isRecent = System.currentTimeMillis() - currentTime < 18000L;
                    // For example, a purchase stamped 85000 and checked at 100000 is 15000 ms old,
                    // so isRecent is true. The flag appears only in the success log line, and both
                    // branches of this callback only log.
                    ApiCallbackAdapter verifyCallback = new ApiCallbackAdapter() {

                        @Override
                        public void onSuccess(Object result) {
                            Utility.Log.debug("pplus", "store purchase verified : " + inAppId + ", recent : " + isRecent);
                        }

                        @Override
                        public void onError(Throwable t) {
                            Utility.Log.warn("pplus", "store purchase verification failed : " + inAppId);
                        }
                    };
                    // The TSTORE branch sends txid and receipt; the Olleh branch below sends
                    // neither.
                    if (pg == PPConfig.PG.TSTORE) {
                        PPCore.getInstance().verifyTStore(inAppId, purchaseId, currentTimeText, applicationId, null, txId, receipt, verifyCallback);
                        break;
                    }
                    if (pg != PPConfig.PG.OLLEHMARKET) {
                        throw new Error("not implemented PG: " + pg.toString());
                    }
                    PPCore.getInstance().verifyOllehStore(inAppId, purchaseId, currentTimeText, applicationId, null, verifyCallback);
                }
                break;
            }

            case GOOGLEPLAY:
                if (authSetListener != null) {
                    authSetListener.onGameAuthSet(purchaseId);

                    // 1회용 listener 임.
                    authSetListener = null;
                } else {
                    // With no listener waiting, the purchase id goes to Utility.googleVerify.
                    Utility.googleVerify(purchaseId);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Can be called before PPCore is set up: an IllegalStateException from getInstance is caught
     * and logged, and the call ends there.
     */
    @Override
    public final void finishPurchase(String purchaseId) {
        Utility.Log.warn("pplus", "finishPurchase : " + purchaseId);
        PPCore core = null;
        try {
            core = PPCore.getInstance();
        } catch (IllegalStateException e) {
            Utility.Log.warn("pplus", "called finishPurchase, but there isnt isn't instance");
            return;
        }
        switch (core.getConfig().optionalConfig.pg) {
            case TSTORE:
            case OLLEHMARKET:
                // Both stores finish through finalizePayment, which acts only when the extra
                // params set involve_server to true.
                finalizePayment(purchaseId);
                break;
            case GOOGLEPLAY:
                Utility.finishGooglePlayPurchase(purchaseId);
                break;
            default:
                break;
        }
    }

    /**
     * Only GOOGLEPLAY does anything. It sends the package name with ".RESTORE_TRANSACTIONS"
     * appended, so the package example.game dispatches "example.game.RESTORE_TRANSACTIONS"; the
     * other listed stores only log a warning.
     */
    @Override
    public final void restoreCompletedPurchases() {
        PPCore core = PPCore.getInstance();
        switch (core.getConfig().optionalConfig.pg) {
            case TSTORE:
            case OLLEHMARKET:
            case OZSTORE:
                Utility.Log.warn("pplus", "not supported. ");
                break;
            case GOOGLEPLAY:
                Log.d("pplus", "restoreCompletedPurchases " + core.getCtx().getPackageName() + ".RESTORE_TRANSACTIONS");
                Utility.dispatchBillingAction(core.getCtx().getPackageName() + ".RESTORE_TRANSACTIONS");
                break;
            default:
                break;
        }
    }

    /**
     * Reads the extra params through the static instance rather than through this object. Only a
     * Boolean true under involve_server removes the saved transaction and calls payFinalize, whose
     * result the empty callback ignores. A null purchase id, null params, or a missing or false
     * flag does nothing; a value that is not a Boolean throws ClassCastException.
     */
    void finalizePayment(String purchaseId) {

        PPImpl pplus = (PPImpl) PPImpl.getInstance();
        final Map<String, Object> params = pplus.params;

        if (purchaseId == null || params == null) {
            return;
        }
        Boolean involveServer = (Boolean) params.get("involve_server");
        if (involveServer != null && involveServer) {
            Utility.removeTransaction(purchaseId);

            PPCore.getInstance().payFinalize(new ApiCallbackAdapter() {

                @Override
                public void onError(Throwable t) {
                }

                @Override
                public void onSuccess(Object result) {
                }
            }, purchaseId);

        }
    }

    /**
     * A districtId of 0 calls listDistrict. Any other id, such as 11, calls listCounty with that
     * id. A null listener gets the District delegate pair.
     */
    @Override
    public final void requestDistricts(long districtId, ApiCallback<List<District>> listener) {
        if (listener == null) {
            listener = new ApiCallbackAdapter<List<District>>() {

                @Override
                public void onSuccess(List<District> result) {
                    delegate.onDistrictListReceived();
                }

                @Override
                public void onError(Throwable t) {
                    delegate.onDistrictListFailed();
                }
            };
        }
        if (districtId == 0L) {
            PPCore.getInstance().listDistrict(listener);
        } else {
            PPCore.getInstance().listCounty(listener, districtId);
        }
    }

    @Override
    public final void setMopAppId(String mopAppId) {

        PPCore.getInstance().setMopAppId(mopAppId);
    }

    @Override
    public final void setExternalSessionId(String sessionId) {
        PPCore.getInstance().setExternalSessionId(sessionId);
    }

    /**
     * Clears both Cache and ImageGetter's set of URLs marked as missing.
     */
    @Override
    public final void clearCache() {
        Cache.cleanup();
        ImageGetter.resetNotExistUrlSet();
    }

    @Override
    public final String getVersion() {

        return backgroundImage;
    }

    /**
     * Same generator as the static generateTransactionId, made available on the instance.
     */
    @Override
    public final String createTransactionId() {
        return generateTransactionId();
    }

    /**
     * groupId is a boxed Long and is passed on as it is, null included.
     */
    @Override
    public final boolean requestQuests(final Long groupId, QuestRepeatType repeatType, QuestCompleteType completeType, final ApiCallback<List<Quest>> listener) {
        ApiCallbackAdapter<List<Quest>> listenerHandler = new ApiCallbackAdapter<List<Quest>>() {

            @Override
            public void onSuccess(List<Quest> result) {
                delegate.onQuestListReceived();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onQuestListFailed();
            }
        };
        return PPCore.getInstance().listQuests(groupId, repeatType, completeType, listener != null ? listener : listenerHandler);
    }

    @Override
    public final boolean requestQuestGroups(final ApiCallback<List<QuestGroup>> listener) {
        ApiCallbackAdapter<List<QuestGroup>> listenerHandler = new ApiCallbackAdapter<List<QuestGroup>>() {

            @Override
            public void onSuccess(List<QuestGroup> result) {
                delegate.onQuestGroupListReceived();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onQuestGroupListFailed();
            }
        };
        return PPCore.getInstance().listQuestgroups(listener != null ? listener : listenerHandler);
    }

    /**
     * Completes every id in questIds in one request, with the same completeType, goal and
     * completed string for all of them.
     */
    @Override
    public final boolean completeQuests2(long[] questIds, final QuestCompleteType completeType, final long goal, String completed, final ApiCallback<List<Quest>> listener) {
        ApiCallbackAdapter<List<Quest>> listenerHandler = new ApiCallbackAdapter<List<Quest>>() {

            @Override
            public void onSuccess(List<Quest> result) {
                delegate.onQuestsCompleted();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onQuestsCompleteFailed();
            }
        };
        return PPCore.getInstance().completeQuests(questIds, completeType, goal, completed, listener != null ? listener : listenerHandler);
    }

    @Override
    public final boolean completeQuest2(long questId, QuestCompleteType completeType, long goal, String completed, final ApiCallback<Quest> listener) {

        ApiCallbackAdapter<Quest> listenerHandler = new ApiCallbackAdapter<Quest>() {

            @Override
            public void onSuccess(Quest result) {
                delegate.onQuestCompleted();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onQuestCompleteFailed();
            }
        };

        return PPCore.getInstance().completeQuest(questId, completeType, goal, completed, listener != null ? listener : listenerHandler);
    }

    @Override
    public final Bitmap getBitmap(String url) {

        return PPCore.getInstance().getContactsProfileImage(url);
    }

    @Override
    public final PP.BgTileMode getBackgroundTileMode() {

        return backgroundTileMode;
    }

    @Override
    public final boolean requestUnregisterDevice(final ApiCallback<Boolean> listener) {
        ApiCallbackAdapter<Boolean> listenerHandler = new ApiCallbackAdapter<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                delegate.onDeviceUnregistered();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onDeviceUnregisterFailed();
            }
        };
        return PPCore.getInstance().unregisterDevice(listener != null ? listener : listenerHandler);
    }

    /**
     * registerGcm calls this with a null listener, so a registration sent again reports through
     * onPushRegistered or onPushRegisterFailed.
     */
    @Override
    public final void requestGcmRegister(final String registrationId, final ApiCallback<Boolean> listener) {
        ApiCallbackAdapter<Boolean> listenerHandler = new ApiCallbackAdapter<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                delegate.onPushRegistered();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onPushRegisterFailed();
            }
        };
        PPCore.getInstance().registerC2DM(registrationId, listener != null ? listener : listenerHandler);
    }

    /**
     * The local GCMRegistrar.unregister runs only in the default handler, after the server call
     * succeeds. A listener from the caller replaces that handler, and the local step with it.
     */
    @Override
    public final void requestGcmUnregister(final ApiCallback<Boolean> listener) {
        ApiCallbackAdapter<Boolean> listenerHandler = new ApiCallbackAdapter<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                GCMRegistrar.unregister(PPCore.getInstance().getCtx());
                delegate.onPushUnregistered();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onPushUnregisterFailed();
            }
        };
        PPCore.getInstance().unRegisterC2DM(listener != null ? listener : listenerHandler);
    }

    @Override
    public final boolean requestShopId(final ApiCallback<Long> listener) {
        ApiCallbackAdapter<Long> listenerHandler = new ApiCallbackAdapter<Long>() {

            @Override
            public void onSuccess(Long result) {
                delegate.onPhoneContactsRegistered();
            }

            @Override
            public void onError(Throwable t) {
                delegate.onPhoneContactsRegisterFailed();
            }
        };
        return PPCore.getInstance().registerPhoneContacts(listener != null ? listener : listenerHandler);
    }

    @Override
    public final void setLanguage(String areaName) {
        PPCore.getInstance().setAreaName(areaName);
    }

    /**
     * Stores both values together and does not check the path.
     */
    @Override
    public final void setBackgroundTileMode(String imagePath, PP.BgTileMode mode) {
        backgroundImage = imagePath;
        backgroundTileMode = mode;
    }

    /**
     * Uses the same core setter name as setExternalSessionId, with the platform code added in
     * front.
     */
    @Override
    public final void setPlatformCode(PPPlatformCode platformCode, String sessionId) {
        PPCore.getInstance().setExternalSessionId(platformCode, sessionId);
    }

    @Override
    public final PPDelegate getDelegate() {
        return delegate;
    }

    /**
     * A null argument keeps the current delegate, but setStatusListener still receives the
     * argument as given, null included.
     */
    @Override
    public final void setDelegate(PPDelegate delegate) {
        if (delegate != null) {
            this.delegate = delegate;
        }

        PPCore.getInstance().setStatusListener(delegate);
    }

    /**
     * Returns the stored map itself, after any subscription_ids conversion.
     */
    public final Map<String, Object> getParams() {
        return params;
    }

    /**
     * Keeps the caller's map by reference and, when subscription_ids is present, replaces its
     * pipe-separated string with a list of the pieces.
     */
    @Override
    public final void setExtraParams(Map<String, Object> extraParams) {

        params = extraParams;

        // The entry has to be a String at this point: calling again with the same map, whose entry
        // is now a List, throws ClassCastException. A null map throws NullPointerException.
        String subscriptionIdString = (String) params.get("subscription_ids");
        if (subscriptionIdString != null) {
            // For example, "gold|silver" gives [gold, silver]. split drops trailing empty pieces,
            // so "gold|" gives [gold], while "a||b" keeps an empty middle piece.
            String[] keys = subscriptionIdString.split(SUBSCRIPTION_ID_DELIMITER);
            List<String> newList = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                newList.add(keys[i]);
            }
            // The list replaces the string in the caller's own map, because params holds that same
            // reference.
            params.put("subscription_ids", newList);
        }
    }

    /**
     * null means no banner types. A non-null set is stored by reference in the static UIHelper
     * field, so later changes the caller makes to it still apply.
     */
    @Override
    public final void setToastBannerTypes(EnumSet<ToastBannerType> enumSet) {
        if(enumSet==null){
            UIHelper.toastBannerTypes=EnumSet.noneOf(ToastBannerType.class);
        }else{
            UIHelper.toastBannerTypes=enumSet;
        }
    }

}
