/*
 * Declares the platform facade's calls for login and session setup, per-member storage,
 * leaderboards and scores, friends and member search, achievements, quests, virtual-currency and
 * in-app purchases, payments, notices, push registration, SNS links and built-in screens. Data
 * calls deliver their results through an ApiCallback typed to the result; the return value, where
 * there is one, is only a boolean or a String. Activity-based flows such as autoLogin2, the
 * start-purchase calls and connectSns take a parent Activity and a requestCode. setDelegate
 * installs the PPDelegate that receives change events, and PPDelegateImpl in this package is one
 * such delegate.
 */
package com.brareno.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.brareno.core.ApiCallback;
import com.brareno.core.PPPlatformCode;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.Mission;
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
import com.brareno.ui.activity.BrareNoMain;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public interface PP {

    int REQUEST_CODE = 456;
    String KEY_EXCEPTION = "exception";
    /**
     * RESULT_CODE_PREV and RESULT_CODE_NEXT are RESULT_CODE_MAIN minus and plus one, and
     * RESULT_CODE_EXTRA is RESULT_CODE_MAIN plus five, so the four values stay distinct; a new
     * code placed in that range must avoid all four.
     */
    int RESULT_CODE_MAIN = 1123900;
    int RESULT_CODE_PREV = 1123899;
    int RESULT_CODE_NEXT = 1123901;
    int RESULT_CODE_EXTRA = 1123905;
    /**
     * ToastExpiryListener passes this value to PPDelegateImpl.showQueuedToast, which hands it to
     * the queue helper's nextToast when it picks the next queued toast.
     */
    int FLAG_TWO = 2;
    /**
     * These hold 0 and 1, the same literals PPDelegateImpl.onAchievementChanged switches on for
     * the toast queue's main state: 0 shows the toast at once and 1 queues it. Changing them here
     * does not change that switch.
     */
    int STATE_IDLE = 0;
    int STATE_ACTIVE = 1;

    /**
     * setBackgroundTileMode takes one of these two modes together with a url, while
     * getBackgroundTileMode returns the mode alone, without the url.
     */
    enum BgTileMode {
        Tile, Stretch
    }

    void clearCache();

    /**
     * Only the read takes a memberId naming whose entry to fetch; setStorage and
     * requestStorageKeys carry no member argument.
     */
    boolean requestStorage(Storage.StorageType storageType, long memberId, String key, ApiCallback<Storage> i);

    boolean setStorage(Storage.StorageType storageType, String key, String value, ApiCallback<Boolean> i);

    boolean requestStorageKeys(Storage.StorageType storageType, ApiCallback<List<String>> i);

    void showWebPage(Activity activity, String url);

    /**
     * The delegate set here receives change events such as achievement, score, SNS and member
     * changes; PPDelegateImpl reacts to several of them with toasts.
     */
    void setDelegate(PPDelegate delegate);

    PPDelegate getDelegate();

    Member getLoginMember();

    void autoLogin();

    boolean isLoggedIn2();

    void autoLogin2(Activity parent, AutoLoginResultHandler handler, int requestCode);

    /**
     * Both ranker lists page by a plain long page number, while requestScores and
     * requestScorePages take a PagingParam; of those two, only requestScores returns a boolean.
     */
    boolean requestFriendRankerList(LeaderboardParam param, long page, ApiCallback<List<Ranker>> cb);

    boolean requestRankerList(LeaderboardParam param, long page, ApiCallback<List<Ranker>> cb);

    boolean requestScores(LeaderboardParam param, PagingParam paging, ApiCallback<Scores> cb);

    void requestScorePages(LeaderboardParam param, PagingParam paging, ApiCallback<Scores> cb);

    boolean postScore2(ScorePostParam param, ApiCallback<ScorePostResult> cb);

    void requestLeaderboardMenus(String testApiToken, ApiCallback<List<LeaderboardMenu>> cb);

    boolean requestFriends(PagingParam param, ApiCallback<PagingList<Friend>> cb);

    /**
     * Paging here is given as explicit pageNumber and pageSize longs rather than a PagingParam,
     * and the results come back as a PagingList of MemberInfo.
     */
    boolean searchMembers2(String memberName, Friend.SearchMembersOption option, long pageNumber, long pageSize, long categoryId, boolean includeSelf,
            ApiCallback<PagingList<MemberInfo>> cb);

    /**
     * Looks up several members in one call from an array of ids and delivers a plain List, not the
     * paged form that searchMembers2 uses.
     */
    boolean requestMembersByMemberSrls(long[] ids, ApiCallback<List<MemberInfo>> cb);

    boolean requestAchievements(long memberId, Achievement.Status status, ApiCallback<Achievement> cb);

    void requestAchievementList(ApiCallback<List<Achievement>> cb1);

    boolean deductVaAccount(long memberId, long vaAccountId, long from, long to, String countryCodeOrCurrencyCode, ApiCallback<VaAccount> cb);

    boolean requestPurchaseLogMap(ApiCallback<Map<String, List<PurchaseResultLog>>> cb);

    boolean requestPurchaseResult(long memberId, long roundId, ApiCallback<PurchaseResultLog> cb);

    /**
     * memberId is a boxed Long, so null is a legal argument here, unlike the primitive long ids
     * that requestQuest and the other calls take.
     */
    boolean requestQuests(Long memberId, QuestRepeatType repeatType, QuestCompleteType completeType, ApiCallback<List<Quest>> cb);

    boolean requestQuest(long questId, ApiCallback<Quest> cb);

    boolean requestQuestGroups(ApiCallback<List<QuestGroup>> cb);

    /**
     * The plural form takes an array of quest ids and delivers a list, while completeQuest2 takes
     * a single long and delivers one Quest.
     */
    boolean completeQuests2(long[] questIds, QuestCompleteType completeType, long milliseconds, String userInfo, ApiCallback<List<Quest>> cb);

    boolean completeQuest2(long memberId, QuestCompleteType completeType, long milliseconds, String userInfo, ApiCallback<Quest> cb);

    boolean requestVaChargeHistory(long memberId, PagingParam pagingParam, ApiCallback<PagingList<VaChargeHistory>> cb);

    /**
     * These two purchase-log calls return a String as well as delivering the logs through the
     * callback, unlike the boolean-returning lookups beside them.
     */
    String requestPurchaseLogs(long fromRoundId, long toRoundId, int n, String pg, ApiCallback<List<PurchaseResultLog>> callback);

    String requestPurchaseLogsByIds(long memberId, long[] purchaseIds, String pg, ApiCallback<List<PurchaseResultLog>> callback);
    boolean requestPurchaseLogsByLife(ProductLifeType productLifeType, ApiCallback<List<PurchaseResultLog>> i);

    /**
     * The API method and the HTTP method are passed as two separate Strings along with a params
     * map, and the response arrives unparsed as a String.
     */
    void requestCustomApi(String method, String httpMethod, Map<String, Object> params, ApiCallback<String> cb);

    /**
     * Each start-purchase call takes a parent Activity and a requestCode and returns a String;
     * startProductPurchase also passes the price, product type, store product id and currency
     * type.
     */
    String startPurchase(Activity parent, long productId, int requestCode);

    String startPurchaseWithPayload(Activity parent, long productId, String payload, int requestCode);

    String startProductPurchase(Activity parent, long pmpProductId, String productPrice, ProductBase.ProductType productType, String productId, int requestCode,
            long productCurrencyType);

    boolean requestMemberAppInfo(ApiCallback<MemberAppInfo> i);

    void setExternalSessionId(String userId);

    void setUserName(String userName);

    String createTransactionId();

    void setMopAppId(String serverKey);

    String getVersion();

    /**
     * PPDelegateImpl.requestGameAuth passes its message unchanged to a setCustomData on PPImpl.
     */
    void setCustomData(String customData);

    void finishPurchase(String value);

    /**
     * The callback comes before the id here, as in requestNoticeList, requestNotice,
     * requestMissions, requestVaProduct and the Tstore registrations. Most other request methods take it
     * last.
     */
    boolean requestPayment(ApiCallback<Payment> cb, String paymentId);

    boolean requestPaymentList(ApiCallback<List<Payment>> cb);

    boolean requestPayments(ApiCallback<List<Payment>> cb);

    void showPlatformMenu(Activity parent);

    void showMemberProfile(Activity activity, long id);

    void showTab(Activity activity, BrareNoMain.TabId tabId);

    /**
     * Takes request and result codes, not toast content; PPDelegateImpl has its own private static
     * enqueueToast that takes an ExtendedToastInfo instead.
     */
    void enqueueToast(int requestCode, int resultCode);

    /**
     * requestAppProductList(String, ApiCallback) lists one category. requestVaProductList and
     * requestVaProducts(String, ApiCallback) are the same pair.
     */
    void requestAppProducts(ApiCallback<List<AppProduct>> cb);

    void setBackgroundTileMode(String url, BgTileMode mode);

    BgTileMode getBackgroundTileMode();

    Bitmap getBitmap(String url);
    void showAchievements(Activity activity);
    void showEula(Activity activity);
    void showLeaderboardList(Activity activity);
    void requestGcmUnregister(ApiCallback<Boolean> appCallback);
    void restoreCompletedPurchases();
    void setLanguage(String lang);
    void requestDistricts(long districtId, ApiCallback<List<District>> callback);
    void connectSns(Activity activity, SnsService service, SnsBundle snsBundle, int requestCode);
    void requestNoticeList(ApiCallback<PagingList<Notice>> cb, PagingParam param);
    void requestNotice(ApiCallback<Notice> cb, long noticeId);
    void requestMissions(ApiCallback<PagingList<Mission>> cb, PagingParam param);
    /**
     * PPDelegateImpl.onMemberChanged calls a registerGcm on PPImpl with the core context on every
     * member change.
     */
    void registerGcm(Context context);
    void requestVaProducts(String customData, ApiCallback<List<VaProduct>> cb);

    boolean showPopup(String postId, Activity activity);

    boolean showNotice(String postId, Activity activity);

    boolean showMemberSettings(Activity activity);

    void requestPromotionBanners(ApiCallback<List<AppBanner>> params);

    void requestVaProductList(ApiCallback<List<VaProduct>> cb);

    boolean requestVaAccounts(ApiCallback<List<VaAccount>> cb);

    boolean requestSnsConnect(SnsService service, String pgCode, ApiCallback<SnsService> cb);

    boolean isPopupShown(Activity activity);

    boolean isSnsConnected2(SnsService service);
    void showLeaderboard(Activity activity);

    void setPlatformCode(PPPlatformCode code, String key);
    void requestAppProductList(String customData, ApiCallback<List<AppProduct>> cb);
    void setExtraParams(Map<String, Object> extraParams);
    void requestAppProduct(long pmpProductId, ApiCallback<AppProduct> cb);
    String requestVaProduct(ApiCallback<VaProduct> cb, long memberId, long productLangCode);
    void setFullScreen(Activity fragmentActivity, boolean fullScreen);
    /**
     * Both Tstore registrations take the callback first, then the app key, PG code, product code
     * and country code; the VA variant adds a memberId at the end.
     */
    void registerTstoreProduct(ApiCallback<AppProduct> cb, String appKey, String pgCode, String productCode, String countryCode);
    void registerTstoreVaProduct(ApiCallback<VaProduct> cb, String appKey, String pgCode, String productCode, String countryCode, long memberId);
    /**
     * PPDelegateImpl shows its achievement, score and SNS toasts only when
     * UIHelper.toastBannerTypes contains the matching ToastBannerType.
     */
    void setToastBannerTypes(EnumSet<ToastBannerType> i);
    void requestVaProductById(long appProductId, ApiCallback<VaProduct> appCallback);
    boolean requestUnregisterDevice(ApiCallback<Boolean> iv);
    boolean requestShopId(ApiCallback<Long> iv);
    void requestGcmRegister(String key, ApiCallback<Boolean> iv);
    boolean completePayment(ApiCallback<Boolean> iv, String key, String subKey);
    void requestFirstPurchaseOfNonconsumable(long appKey, ApiCallback<Boolean> iv);
}
