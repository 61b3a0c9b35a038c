/*
 * Turns delegate events into on-screen toasts: achievement changes, score changes, SNS links and
 * member logins each build an ExtendedToastInfo and pass it to showToastInfo. showToastInfo
 * inflates the toast layout, labels messages on non-production servers, sets the icon, wraps the
 * view in a padded layout, and shows the toast either at once or after an image URL has loaded.
 * Two toasts are kept: a banner toast that is reused and shown through showText, and a default
 * toast that is rebuilt each time with a ToastExpiryListener. Default toasts taken from
 * ExtendedToastQueueHelper are shown with the expiry flag set, so when one expires it pulls the
 * next toast from the queue. onMemberChanged also retries transactions, reports the install and
 * registers GCM, while most of the other callbacks do nothing.
 */
package com.brareno.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.ToastBannerType;
import com.brareno.ui.internal.ExtendedToast;
import com.brareno.ui.internal.ExtendedToastInfo;
import com.brareno.ui.internal.ExtendedToastQueueHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

public class PPDelegateImpl implements PPDelegate {

    /**
     * Holds the last default toast built by getToast; each default show replaces it, so it only
     * refers to the most recent one.
     */
    private ExtendedToast toast;

    /**
     * Created lazily on the first banner show and reused after that, so all banner toasts share
     * one instance with top gravity and short duration, and none of them has an expiry listener.
     */
    private ExtendedToast bannerToast;

    // The banner toast is reused; a default toast is created anew each time.
    private ExtendedToast getToast(Context ctx, boolean isBannerToast, boolean isDefaultToastExpired) {
        ExtendedToast toast;
        if (isBannerToast) {
            if (this.bannerToast == null) {

                this.bannerToast = new ExtendedToast(ctx);
                bannerToast.setGravity(Gravity.TOP, 0, 0);
                bannerToast.setDuration(Toast.LENGTH_SHORT);
            }

            toast = bannerToast;
        } else {

            this.toast = new ExtendedToast(ctx);
            this.toast.setGravity(Gravity.TOP, 0, 0);
            this.toast.setDuration(Toast.LENGTH_SHORT);
            // The listener carries isDefaultToastExpired, so only toasts shown by showQueuedToast
            // (true) pull the next queued toast when they expire; others shown with false leave
            // the queue alone.
            this.toast.setListener(new ToastExpiryListener(this, isDefaultToastExpired));

            toast = this.toast;
        }
        return toast;
    }

    /**
     * Shows toastInfo as a default toast whose expiry does not pull the queue.
     */
    private void showToast(final ExtendedToastInfo toastInfo) {
        showToastInfo(toastInfo, false, false);
    }

    private void showToastInfo(final ExtendedToastInfo toastInfo, final boolean isBannerToast, final boolean isDefaultToastExpired) {
        // The context, the layout resources and the server config all come from the PPCore
        // singleton, so PPCore must be set up before any toast is shown.
        Context ctx = PPCore.getInstance().getCtx();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // The view is inflated with a null root, so the layout's own root params are not applied;
        // it gets MATCH_PARENT by WRAP_CONTENT params when it is added to the wrapper below.
        View toastView = inflater.inflate(R.layout.aw, null);

        final TextView messageText = (TextView) toastView.findViewById(R.id.eW);
        PPConfig.ApiServer targetServer = PPCore.getInstance().getConfig().targetServer;
        // Only the REAL and REAL_GLOBAL servers show the bare message; any other target server
        // prefixes its enum constant name in brackets, giving text of the form "[NAME] message".
        if (targetServer == PPConfig.ApiServer.REAL || targetServer == PPConfig.ApiServer.REAL_GLOBAL) {
            messageText.setText(toastInfo.message);
        } else {
            messageText.setText("[" + targetServer.name() + "] " + toastInfo.message);
        }

        View newBtn = toastView.findViewById(R.id.eV);
        // GONE rather than INVISIBLE, so a hidden new mark takes up no space in the row.
        newBtn.setVisibility(toastInfo.showNewMark ? View.VISIBLE : View.GONE);

        final ImageView icon = (ImageView) toastView.findViewById(R.id.eU);
        // The resource icon is set first; when an imageUrl is present, onLoad replaces it with the
        // loaded bitmap.
        icon.setImageDrawable(ctx.getResources().getDrawable(toastInfo.iconResId));
        // getToast runs after the content view is built but before it is attached: a banner reuses
        // the shared instance, and a default toast gets a new instance and listener.
        ExtendedToast toast = getToast(ctx, isBannerToast, isDefaultToastExpired);

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(toastView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The left and right padding use the same dimension and the top uses another; the bottom
        // padding is zero.
        final int leftpad = PPCore.getInstance().getCtx().getResources().getDimensionPixelSize(R.dimen.Z);
        layout.setPadding(leftpad, PPCore.getInstance().getCtx().getResources().getDimensionPixelSize(R.dimen.aa), leftpad, 0);
        toast.setView(layout);

        final ExtendedToast toastRef = toast;
        // With an imageUrl, the toast is shown only from onLoad, the only callback overridden
        // here, so it appears after the bitmap arrives; without one, it is shown at once. In both
        // paths a banner goes through showText with the message view and text, and a default toast
        // goes through show.
        if (toastInfo.imageUrl != null) {
            ImageGetter.getImage(new ImageCallbackAdapter() {
                @Override
                public void onLoad(Bitmap bitmap) {
                    icon.setImageBitmap(bitmap);
                    if (!isBannerToast) {
                        toastRef.show();
                    } else
                        toastRef.showText(messageText, toastInfo.message);

                }

            }, toastInfo.imageUrl, true);
        } else {
            if (!isBannerToast)
                toastRef.show();
            else
                toastRef.showText(messageText, toastInfo.message);

        }

    }

    private void showBannerToast(ExtendedToastInfo toastInfo) {
        showToastInfo(toastInfo, true, false);
    }

    /**
     * Only adds to the queue's default slot and shows nothing; showQueuedToast later draws from
     * the same helper.
     */
    private static void enqueueToast(ExtendedToastInfo toastInfo) {
        ExtendedToastQueueHelper.getInstance().enqueueDefault(toastInfo);
    }

    /**
     * A null from nextToast means nothing is queued, and the call does nothing. A found toast is
     * shown as a default toast with isDefaultToastExpired true, so its ToastExpiryListener calls
     * back here with PP.FLAG_TWO when it expires, and the chain repeats until the queue returns
     * null.
     */
    public final void showQueuedToast(int flag) {
        ExtendedToastInfo toastInfoNext = ExtendedToastQueueHelper.getInstance().nextToast(flag);
        if (toastInfoNext != null) {
            showToastInfo(toastInfoNext, false, true);
        }
    }

    @Override
    public final void onAchievementChanged(Achievement getAchievement) {

        // Without Achievement in UIHelper.toastBannerTypes, no toast is built at all.
        if (UIHelper.toastBannerTypes.contains(ToastBannerType.Achievement)) {
            int achievmentImg = R.drawable.do_;
            String imgUrl = null;
            String achievmentMsg = "";

            // A LOCK achievement, or one with a non-empty image URL, uses its URL; any other
            // achievement switches the icon to cy. Example: UNLOCK with a null URL gives icon cy
            // and no URL, so the toast shows at once; LOCK with a null URL keeps the do_ icon and
            // a null URL, and also shows at once.
            if (getAchievement.getStatus() == Achievement.Status.LOCK || (getAchievement.getImgUrl() != null && getAchievement.getImgUrl().length() > 0)) {
                imgUrl = getAchievement.getImgUrl();
            } else
                achievmentImg = R.drawable.cy;
            // DONE and UNLOCK each format the title into their own string; any other status, such
            // as LOCK, leaves the message as the empty string.
            if (getAchievement.getStatus() == Achievement.Status.DONE) {
                achievmentMsg = PPCore.getInstance().getCtx().getResources().getString(R.string.eu, getAchievement.getTitle());
            } else if (getAchievement.getStatus() == Achievement.Status.UNLOCK) {
                achievmentMsg = PPCore.getInstance().getCtx().getResources().getString(R.string.ev, getAchievement.getTitle());
            }
            // State 0 shows the toast now as a default toast that does not pull the queue; state 1
            // adds it to the default queue for showQueuedToast; any other state drops it.
            switch (ExtendedToastQueueHelper.getInstance().getMainState()) {
                case 0:
                    showToastInfo(new ExtendedToastInfo(achievmentImg, achievmentMsg, imgUrl, false), false, false);
                    break;
                case 1:
                    ExtendedToastInfo toastInfo = new ExtendedToastInfo(achievmentImg, achievmentMsg, imgUrl, false);
                    ExtendedToastQueueHelper.getInstance().enqueueDefault(toastInfo);
                    break;
            }
        }

    }

    @Override
    public final void requestGameAuth(String msg) {

        // The game's auth for an id is the id itself: it is handed back through setCustomData.
        PPImpl.getInstance().setCustomData(msg);

    }

    @Override
    public void onMemberChanged(Member member) {

        // TSTORE builds first retry the pending transactions for the new member;
        // retryUnfinished(null) then runs for every PG.
        if (PPCore.getInstance().getConfig().optionalConfig.pg == PPConfig.PG.TSTORE) {
            Utility.retryPendingTransactions(member);
        }
        Utility.retryUnfinished(null);

        UIHelper.reportInstall(PPCore.getInstance().getCtx(), member);

        // The welcome toast appears only when PPCore has no external session id. It uses the
        // member's profile image URL and the new mark, so when a URL is present it waits for that
        // image to load.
        if (PPCore.getInstance().getExternalSessionId() == null) {

            showToastInfo(new ExtendedToastInfo(R.drawable.eP, PPCore.getInstance().getCtx().getString(R.string.cN, member.getNickname()),
                    member.getProfileImgUrl(), true), false, false);
        }

        // registerGcm runs after the toast has been requested, whether or not its image has loaded.
        PPImpl.getInstance().registerGcm(PPCore.getInstance().getCtx());

        if (PPCore.getInstance().getConfig().optionalConfig.pg == PPConfig.PG.GOOGLEPLAY) {
            PPCore.getInstance().getPgCode();
        }

    }

    @Override
    public final void onScoreChanged() {

        // Score changes use the shared banner toast with no image URL, so the message shows at
        // once through showText.
        if (UIHelper.toastBannerTypes.contains(ToastBannerType.Score)) {
            showToastInfo(new ExtendedToastInfo(R.drawable.cO, PPCore.getInstance().getCtx().getResources().getString(R.string.ey), null, false), true, false);
        }

    }

    @Override
    public final void onSnsChanged(SnsService service) {

        if (UIHelper.toastBannerTypes.contains(ToastBannerType.Sns)) {
            // TWT picks the hf string and every other service picks hc; the chosen name is
            // formatted into ez and shown as a default toast that does not pull the queue.
            int resStringId = service == SnsService.TWT ? R.string.hf : R.string.hc;

            String serviceString = PPCore.getInstance().getCtx().getResources().getString(resStringId);
            showToastInfo(
                    new ExtendedToastInfo(R.drawable.cJ, PPCore.getInstance().getCtx().getString(R.string.ez, serviceString), null, false), false,
                    false);

        }

    }

    /**
     * Unlike the onEventN handlers around it, onEvent27 is not final, so a subclass may override
     * it.
     */
    @Override
    public void onEvent27() {
    }

    @Override
    public final void onEvent1() {
    }

    @Override
    public final void onEvent2() {
    }

    @Override
    public final void onEvent3() {
    }

    @Override
    public final void onEvent4() {
    }

    @Override
    public final void onEvent5() {
    }

    @Override
    public final void onEvent6() {
    }

    @Override
    public final void onEvent7() {
    }

    @Override
    public final void onEvent8() {
    }

    @Override
    public final void onEvent9() {
    }

    @Override
    public final void onEvent10() {
    }

    @Override
    public final void onEvent11() {
    }

    @Override
    public final void onEvent12() {
    }

    @Override
    public final void onEvent13() {
    }

    @Override
    public final void onEvent14() {
    }

    @Override
    public final void onEvent15() {
    }

    @Override
    public final void onEvent16() {
    }

    @Override
    public final void onEvent17() {
    }

    @Override
    public final void onEvent18() {
    }

    @Override
    public final void onEvent19() {
    }

    @Override
    public final void onEvent20() {
    }

    @Override
    public final void onEvent21() {
    }

    @Override
    public final void onEvent22() {
    }

    @Override
    public final void onEvent23() {
    }

    @Override
    public final void onEvent24() {
    }

    @Override
    public final void onEvent25() {
    }

    @Override
    public final void onEvent26() {
    }

    @Override
    public final void onEvent80() {
    }

    @Override
    public final void onEvent88() {
    }

    @Override
    public final void onEvent89() {
    }

    /**
     * This callback and the other non-final no-ops below (onError, onRequestCompleted,
     * onRequestFailed and the profile, nickname, SNS, member-info, result, transaction and logout
     * callbacks) can be overridden by a subclass; the final onEventN handlers cannot.
     */
    @Override
    public void onAmountChanged(long gold, String keyType, long changedAmount) {
    }

    /**
     * The Throwable is neither shown nor logged here unless a subclass overrides this method.
     */
    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onRequestCompleted(String request, String response, long amount, boolean result) {
    }

    @Override
    public final void onEvent90() {
    }

    @Override
    public final void onEvent91() {
    }

    @Override
    public final void onEvent92() {
    }

    @Override
    public final void onEvent93() {
    }

    @Override
    public final void onEvent94() {
    }

    @Override
    public final void onEvent95() {
    }

    @Override
    public final void onEvent96() {
    }

    @Override
    public final void onEvent97() {
    }

    @Override
    public final void onEvent98() {
    }

    @Override
    public final void onEvent99() {
    }

    @Override
    public void onRequestFailed(String url, long amount, Throwable ex) {
    }

    @Override
    public final void onEvent100() {
    }

    @Override
    public final void onEvent101() {
    }

    @Override
    public final void onEvent102() {
    }

    @Override
    public final void onEvent103() {
    }

    @Override
    public final void onEvent104() {
    }

    @Override
    public final void onEvent105() {
    }

    @Override
    public final void onEvent106() {
    }

    @Override
    public final void onEvent107() {
    }

    @Override
    public final void onEvent108() {
    }

    @Override
    public final void onEvent109() {
    }

    @Override
    public final void onEvent110() {
    }

    @Override
    public final void onEvent28() {
    }

    @Override
    public final void onEvent29() {
    }

    @Override
    public final void onEvent30() {
    }

    @Override
    public final void onEvent31() {
    }

    @Override
    public final void onEvent32() {
    }

    @Override
    public final void onEvent33() {
    }

    @Override
    public final void onEvent34() {
    }

    @Override
    public final void onEvent35() {
    }

    @Override
    public final void onEvent36() {
    }

    @Override
    public final void onEvent37() {
    }

    @Override
    public final void onEvent38() {
    }

    @Override
    public final void onEvent39() {
    }

    @Override
    public final void onEvent40() {
    }

    @Override
    public final void onEvent41() {
    }

    @Override
    public final void onEvent42() {
    }

    @Override
    public final void onEvent43() {
    }

    @Override
    public final void onEvent44() {
    }

    @Override
    public final void onEvent45() {
    }

    @Override
    public final void onEvent46() {
    }

    @Override
    public final void onEvent47() {
    }

    @Override
    public final void onEvent48() {
    }

    @Override
    public final void onEvent49() {
    }

    @Override
    public final void onEvent50() {
    }

    @Override
    public final void onEvent51() {
    }

    @Override
    public final void onEvent52() {
    }

    @Override
    public final void onEvent53() {
    }

    @Override
    public final void onEvent54() {
    }

    @Override
    public final void onEvent55() {
    }

    @Override
    public final void onEvent56() {
    }

    @Override
    public final void onEvent57() {
    }

    @Override
    public final void onEvent58() {
    }

    @Override
    public final void onEvent59() {
    }

    @Override
    public final void onEvent60() {
    }

    @Override
    public final void onEvent61() {
    }

    @Override
    public final void onEvent62() {
    }

    @Override
    public final void onEvent63() {
    }

    @Override
    public final void onEvent64() {
    }

    @Override
    public final void onEvent65() {
    }

    @Override
    public final void onEvent66() {
    }

    @Override
    public final void onEvent67() {
    }

    @Override
    public final void onEvent68() {
    }

    @Override
    public final void onEvent69() {
    }

    @Override
    public final void onEvent70() {
    }

    @Override
    public final void onEvent71() {
    }

    @Override
    public final void onEvent72() {
    }

    @Override
    public final void onEvent73() {
    }

    @Override
    public final void onEvent74() {
    }

    @Override
    public final void onEvent75() {
    }

    @Override
    public final void onEvent76() {
    }

    @Override
    public final void onEvent77() {
    }

    @Override
    public final void onEvent78() {
    }

    @Override
    public final void onEvent79() {
    }

    @Override
    public final void onEvent81() {
    }

    @Override
    public final void onEvent82() {
    }

    @Override
    public final void onEvent83() {
    }

    @Override
    public final void onEvent84() {
    }

    @Override
    public final void onEvent85() {
    }

    @Override
    public final void onEvent86() {
    }

    @Override
    public final void onEvent87() {
    }

    @Override
    public void onProfileImageChanged() {
    }

    @Override
    public void onNicknameChanged(String nickname) {
    }

    @Override
    public void onSnsConnectStatusChanged(SnsService service, boolean connected) {
    }

    @Override
    public void onMemberInfoChanged(Member member) {
    }

    @Override
    public void onResult(boolean success, Throwable exception) {
    }

    @Override
    public void onTransaction(String transactionId) {
    }
    /**
     * Logging out leaves the toast fields and the toast queue as they are.
     */
    @Override
    public void onLogout() {

    }
}
