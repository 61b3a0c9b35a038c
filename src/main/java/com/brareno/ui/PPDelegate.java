/*
 * Declares every callback the SDK can make on the host app's delegate. The groups cover member,
 * score and SNS changes; generic request results; numbered event hooks; purchases and restores;
 * login; UI events; and success and failure pairs for each request. Every method has an empty
 * default body, so an app overrides only the ones it needs, and adding a method here never breaks
 * an existing implementation. BillingService reaches the delegate through
 * PPImpl.getInstance().getDelegate().
 */
package com.brareno.ui;

import com.brareno.core.model.Achievement;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;

/**
 * What the SDK tells the host app: login and member changes, results of the PP calls, purchases
 * and UI events. Every method does nothing unless the app overrides it (PPDelegateImpl shows the
 * SDK's toasts).
 */
public interface PPDelegate {

    /**
     * The SDK screen that an event comes from.
     */
    enum UIType {
        /**
         * Reordering these constants changes their ordinal() values and the order of values(), so
         * append new screens at the end.
         */
        DASHBOARD, LEADERBOARD, ACHIEVEMENT
    }

    default void onAchievementChanged(Achievement achievement) {
    }

    default void onMemberChanged(Member member) {
    }

    default void onScoreChanged() {
    }

    default void onSnsChanged(SnsService service) {
    }

    default void onAmountChanged(long gold, String keyType, long changedAmount) {
    }

    /**
     * The default body drops the throwable, so an app that does not override this method never
     * sees the error.
     */
    default void onError(Throwable e) {
    }

    default void onRequestCompleted(String request, String response, long amount, boolean result) {
    }

    default void onRequestFailed(String url, long amount, Throwable ex) {
    }

    default void onProfileImageChanged() {
    }

    default void onNicknameChanged(String nickname) {
    }

    default void onSnsConnectStatusChanged(SnsService service, boolean connected) {
    }

    default void onMemberInfoChanged(Member member) {
    }

    /**
     * The boolean and the exception come as separate arguments, so an override checks success
     * first and does not rely on exception being null.
     */
    default void onResult(boolean success, Throwable exception) {
    }

    default void onTransaction(String transactionId) {
    }

    default void onLogout() {
    }

    /**
     * onEvent1 through onEvent110 take no arguments and return nothing, so an override can tell
     * only which numbered hook fired, not with what data.
     */
    default void onEvent1() {
    }

    default void onEvent2() {
    }

    default void onEvent3() {
    }

    default void onEvent4() {
    }

    default void onEvent5() {
    }

    default void onEvent6() {
    }

    default void onEvent7() {
    }

    default void onEvent8() {
    }

    default void onEvent9() {
    }

    default void onEvent10() {
    }

    default void onEvent11() {
    }

    default void onEvent12() {
    }

    default void onEvent13() {
    }

    default void onEvent14() {
    }

    default void onEvent15() {
    }

    default void onEvent16() {
    }

    default void onEvent17() {
    }

    default void onEvent18() {
    }

    default void onEvent19() {
    }

    default void onEvent20() {
    }

    default void onEvent21() {
    }

    default void onEvent22() {
    }

    default void onEvent23() {
    }

    default void onEvent24() {
    }

    default void onEvent25() {
    }

    default void onEvent26() {
    }

    default void onEvent27() {
    }

    default void onEvent28() {
    }

    default void onEvent29() {
    }

    default void onEvent30() {
    }

    default void onEvent31() {
    }

    default void onEvent32() {
    }

    default void onEvent33() {
    }

    default void onEvent34() {
    }

    default void onEvent35() {
    }

    default void onEvent36() {
    }

    default void onEvent37() {
    }

    default void onEvent38() {
    }

    default void onEvent39() {
    }

    default void onEvent40() {
    }

    default void onEvent41() {
    }

    default void onEvent42() {
    }

    default void onEvent43() {
    }

    default void onEvent44() {
    }

    default void onEvent45() {
    }

    default void onEvent46() {
    }

    default void onEvent47() {
    }

    default void onEvent48() {
    }

    default void onEvent49() {
    }

    default void onEvent50() {
    }

    default void onEvent51() {
    }

    default void onEvent52() {
    }

    default void onEvent53() {
    }

    default void onEvent54() {
    }

    default void onEvent55() {
    }

    default void onEvent56() {
    }

    default void onEvent57() {
    }

    default void onEvent58() {
    }

    default void onEvent59() {
    }

    default void onEvent60() {
    }

    default void onEvent61() {
    }

    default void onEvent62() {
    }

    default void onEvent63() {
    }

    default void onEvent64() {
    }

    default void onEvent65() {
    }

    default void onEvent66() {
    }

    default void onEvent67() {
    }

    default void onEvent68() {
    }

    default void onEvent69() {
    }

    default void onEvent70() {
    }

    default void onEvent71() {
    }

    default void onEvent72() {
    }

    default void onEvent73() {
    }

    default void onEvent74() {
    }

    default void onEvent75() {
    }

    default void onEvent76() {
    }

    default void onEvent77() {
    }

    default void onEvent78() {
    }

    default void onEvent79() {
    }

    default void onEvent80() {
    }

    default void onEvent81() {
    }

    default void onEvent82() {
    }

    default void onEvent83() {
    }

    default void onEvent84() {
    }

    default void onEvent85() {
    }

    default void onEvent86() {
    }

    default void onEvent87() {
    }

    default void onEvent88() {
    }

    default void onEvent89() {
    }

    default void onEvent90() {
    }

    default void onEvent91() {
    }

    default void onEvent92() {
    }

    default void onEvent93() {
    }

    default void onEvent94() {
    }

    default void onEvent95() {
    }

    default void onEvent96() {
    }

    default void onEvent97() {
    }

    default void onEvent98() {
    }

    default void onEvent99() {
    }

    default void onEvent100() {
    }

    default void onEvent101() {
    }

    default void onEvent102() {
    }

    default void onEvent103() {
    }

    default void onEvent104() {
    }

    default void onEvent105() {
    }

    default void onEvent106() {
    }

    default void onEvent107() {
    }

    default void onEvent108() {
    }

    default void onEvent109() {
    }

    default void onEvent110() {
    }

    // Purchases

    default void notifyPurchaseSuccess(String storeInAppId, String transactionId, long purchasedTime, boolean alreadyPurchased) {
    }

    /**
     * Unlike notifyPurchaseSuccess, this gets no transaction id, only the store in-app id, the
     * time and the error.
     */
    default void notifyPurchaseFailure(String storeInAppId, long purchasedTime, Throwable error) {
    }

    default void notifyPurchasePending(String storeInAppId) {
    }

    default void onPurchaseCanceled(String storeInAppId) {
    }

    default void onPaymentSuccess(String transactionId) {
    }

    default void onVaProductPurchased(long productId, String storeInAppId, long gameCurrencyAmount) {
    }

    default void onVaProductPurchaseFailed() {
    }

    /**
     * Takes the same four arguments as notifyPurchaseSuccess, so one handler can pass them on
     * unchanged.
     */
    default void consumePurchase(String storeInAppId, String transactionId, long purchasedTime, boolean alreadyPurchased) {
    }

    /**
     * Receives only the store in-app id, with no transaction id or time.
     */
    default void requestConsume(String storeInAppId) {
    }

    default void requestGameAuth(String transactionId) {
    }

    default void onPaymentVerified() {
    }

    /**
     * BillingService calls this on the main thread after every owned, unconsumed purchase has been
     * handed to GoogleplayUtil.googleVerify. The restored items are reported through that
     * verification, not through this callback.
     */
    default void onRestoreCompletedPurchases() {
    }

    /**
     * BillingService passes an IllegalStateException whose message is the IabResult message when
     * billing setup or the owned-item query fails. The service stops that start id right after
     * calling either restore callback.
     */
    default void onRestoreCompletedPurchasesFailed(IllegalStateException error) {
    }

    // Login and member

    default void onLoggedIn(Member member) {
    }

    /**
     * A cancel and an error arrive as separate arguments, so an override reads canceled before
     * using error.
     */
    default void onLoginFailed(boolean canceled, Throwable error) {
    }

    default void onAdultCertificationFailed() {
    }

    default void onMemberRegistered() {
    }

    default void onSpecialCaseLogin() {
    }

    // UI

    default void onUIOpened() {
    }

    default void onUiClosed() {
    }

    default void onPaymentUiClosed() {
    }

    default void onDashboardOpen() {
    }

    default void onDashboardClose() {
    }

    default void onPromotionBannerClosed() {
    }

    default void notifyCoverViewClicked() {
    }

    default void onSnsPostingStart() {
    }

    default void onSnsPostingSuccess() {
    }

    default void onSnsPostingCancel() {
    }

    default void onSnsPostingLoginFailed() {
    }

    default void onSnsPosted(SnsService service) {
    }

    default void onSnsPostFailed() {
    }

    default void onAchievementPosted(Achievement achievement) {
    }

    // Results of the PP requests that were made without a listener

    default void onAccountDeducted() {
    }

    /**
     * From here on, every request has a success hook and a failure hook, and neither takes
     * arguments. An override learns only which request ended and whether it worked; any result
     * data has to be read some other way.
     */
    default void onAccountDeductFailed() {
    }

    default void onAchievementListReceived() {
    }

    default void onAchievementListFailed() {
    }

    default void onAchievementPostFailed() {
    }

    default void onAppProductReceived() {
    }

    default void onAppProductFailed() {
    }

    default void onAppProductListReceived() {
    }

    default void onAppProductListFailed() {
    }

    default void onAppProductsByCategoryReceived() {
    }

    default void onAppProductsByCategoryFailed() {
    }

    default void onChargeHistoryReceived() {
    }

    default void onChargeHistoryFailed() {
    }

    default void onCustomApiSuccess() {
    }

    default void onCustomApiFailed() {
    }

    default void onDeviceUnregistered() {
    }

    default void onDeviceUnregisterFailed() {
    }

    default void onDistrictListReceived() {
    }

    default void onDistrictListFailed() {
    }

    default void onFirstPurchaseChecked() {
    }

    default void onFirstPurchaseCheckFailed() {
    }

    default void onFriendListReceived() {
    }

    default void onFriendListFailed() {
    }

    default void onFriendRankReceived() {
    }

    default void onFriendRankFailed() {
    }

    default void onFriendRankForMeReceived() {
    }

    default void onFriendRankForMeFailed() {
    }

    default void onGlobalRankReceived() {
    }

    default void onGlobalRankFailed() {
    }

    default void onGlobalRankForMeReceived() {
    }

    default void onGlobalRankForMeFailed() {
    }

    default void onIncompletePaymentListReceived() {
    }

    default void onIncompletePaymentListFailed() {
    }

    default void onInventoryReceived() {
    }

    default void onInventoryFailed() {
    }

    default void onInventoryByTypeReceived() {
    }

    default void onInventoryByTypeFailed() {
    }

    default void onLeaderboardMenusReceived() {
    }

    default void onLeaderboardMenusFailed() {
    }

    default void onMemberAppInfoReceived() {
    }

    default void onMemberAppInfoFailed() {
    }

    default void onMemberListReceived() {
    }

    default void onMemberListFailed() {
    }

    default void onMemberSearchResult() {
    }

    default void onMemberSearchFailed() {
    }

    default void onMissionListReceived() {
    }

    default void onMissionListFailed() {
    }

    default void onNoticeReceived() {
    }

    default void onNoticeFailed() {
    }

    default void onNoticeListReceived() {
    }

    default void onNoticeListFailed() {
    }

    default void onPaymentReceived() {
    }

    default void onPaymentFailed() {
    }

    default void onPaymentListReceived() {
    }

    default void onPaymentListFailed() {
    }

    default void onPhoneContactsRegistered() {
    }

    default void onPhoneContactsRegisterFailed() {
    }

    default void onProductConsumed() {
    }

    default void onProductConsumeFailed() {
    }

    default void onPromotionBannersReceived() {
    }

    default void onPromotionBannersFailed() {
    }

    default void onPurchaseProductsSuccess() {
    }

    default void onPurchaseProductsFailed() {
    }

    default void onPurchaseProductsByIdsSuccess() {
    }

    default void onPurchaseProductsByIdsFailed() {
    }

    default void onPushRegistered() {
    }

    default void onPushRegisterFailed() {
    }

    default void onPushUnregistered() {
    }

    default void onPushUnregisterFailed() {
    }

    default void onQuestReceived() {
    }

    default void onQuestFailed() {
    }

    default void onQuestCompleted() {
    }

    default void onQuestCompleteFailed() {
    }

    default void onQuestsCompleted() {
    }

    default void onQuestsCompleteFailed() {
    }

    default void onQuestListReceived() {
    }

    default void onQuestListFailed() {
    }

    default void onQuestGroupListReceived() {
    }

    default void onQuestGroupListFailed() {
    }

    default void onScorePosted() {
    }

    default void onScorePostFailed() {
    }

    default void onStorageKeysReceived() {
    }

    default void onStorageKeysFailed() {
    }

    default void onStorageValueReceived() {
    }

    default void onStorageValueFailed() {
    }

    default void onStorageValueSaved() {
    }

    default void onStorageValueSaveFailed() {
    }

    default void onTransactionCompleted() {
    }

    default void onTransactionCompleteFailed() {
    }

    default void onVaAccountListReceived() {
    }

    default void onVaAccountListFailed() {
    }

    default void onVaProductReceived() {
    }

    default void onVaProductFailed() {
    }

    default void onVaProductListReceived() {
    }

    default void onVaProductListFailed() {
    }

    default void onVaProductsByCategoryReceived() {
    }

    default void onVaProductsByCategoryFailed() {
    }
}
