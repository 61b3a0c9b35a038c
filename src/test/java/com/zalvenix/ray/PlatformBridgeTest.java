/*
 * Runs the game's bridge to the brareno SDK end to end. The engine's side is played by calling
 * Natives methods, some of them private and reached by reflection. Results are read back from the
 * native trace as lines such as NativePPAccessToken. setUp resets the ApiStandIn server, registers
 * app 7001 under the game's package, passes the engine's key and secret to Natives, and opens the
 * game screen. Most tests then log in through logIn, which signs a member up through PPCore and
 * waits for the access token in the trace. logIn returns its trace mark, so later waits see only
 * newer calls. Purchases go through PurchaseTestSupport, which follows the started activities from
 * the game to Google Play's checkout.
 */
package com.zalvenix.ray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.ScorePostResult;
import com.brareno.core.model.SnsBundle;
import com.brareno.ui.PPImpl;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.activity.PPPaymentGoogleplayInputActivity;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.PPPurchaseGoogleChooserActivity;
import com.brareno.ui.activity.PurchaseTestSupport;
import com.brareno.ui.dialog.SnsPostingController;
import com.zalvenix.ray.google.R;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlatformBridgeTest {
    /**
     * The game screen opened in setUp; tests start activities from it and read its dialogs and
     * strings.
     */
    private MainActivity game;

    @Before
    public void setUp() {
        ApiStandIn api = ApiStandIn.shared();
        // api is shared between tests, so it is reset before this test's app is added.
        api.reset();
        api.addApp(7001, "Ray", Host.app().getPackageName()); // the operator's part
        // Uses the same app id 7001 registered above; tests add their products, gateways and
        // banners under that id.
        Natives.RegistPubKeySalt("", 7001, "ray-key", "ray-secret"); // the engine's, as it starts
        game = Host.game().get();
    }

    /** The engine's calls into Natives that are private to it. */
    private static Object engine(String method, ClassParameter<?>... args) {
        // callStaticMethod looks the method up by name and parameter types, so each ClassParameter
        // must match the private signature exactly, for example int.class and not Integer.class.
        return ReflectionHelpers.callStaticMethod(Natives.class, method, args);
    }

    private static int send(BrareNoManager.ActionId action, long id, long value) {
        // The action is sent as its ordinal, so the order of the ActionId constants decides the
        // number the native side receives.
        return (Integer) engine("PPSendMessage", ClassParameter.from(int.class, action.ordinal()),
                ClassParameter.from(long.class, id), ClassParameter.from(long.class, value));
    }

    /** A member who signed up on this device earlier, then the engine's auto-login. */
    private long logIn() throws Exception {
        // The member is registered through PPCore first, so the auto-login below logs in as that
        // member instead of as the guest shown in the next test.
        SdkTestSupport.call(cb -> PPCore.getInstance().register(cb, "player@example.com", "Player", "secret1"));
        // The mark is taken before AutoLogin and returned, so a caller can wait for later login
        // lines, such as prices, in the same slice of the trace.
        long mark = Host.traceMark();
        Natives.AutoLogin();
        Host.waitForTrace(mark, "NativePPAccessToken", 10000);
        return mark;
    }

    @Test
    public void autoLoginGivesTheEngineTheMemberTokenAndPrices() throws Exception {
        // addProduct returns the product's id, which appears in the NativePPAddProduct line.
        long gem = ApiStandIn.shared().addProduct(7001, "Gem 100", "gem", "990", "KRW", "CONSUMABLE", "gem100");
        String trace = Host.waitForTrace(logIn(), "NativePPRegiPrice", 10000);

        // The store id is the game's package followed by the in-app id gem100, and the price given
        // as "990" comes back as 990.00.
        assertTrue(trace, trace.contains("NativePPAddProduct " + gem + " com.zalvenix.ray.google.gem100 Gem 100 1.0\n"
                + "NativePPRegiPrice com.zalvenix.ray.google.gem100 Gem 100 990.00"));

        // (?s) lets .* cross newlines. The member line holds an id, the name Player, a field that
        // may be empty, a 0 where the guest below gets 1, and a number.
        assertTrue(trace, trace.matches("(?s).*NativePPsetMemberInfo \\d+ Player \\S* 0 \\d+\n.*"));
        assertTrue(trace, trace.contains("NativePPTargetRealSvr\nNativePPAccessToken " + PPCore.getInstance().getAccessToken()));
        // Read through the private PPGetLoginState; reflection returns the int boxed.
        assertEquals(2, (int) (Integer) engine("PPGetLoginState"));
        assertTrue(Natives.PPisConnected());
    }

    @Test
    public void aNewDeviceLogsInAsAGuestWhoseBuyWaitsForSignUp() throws Exception {
        long mark = Host.traceMark();
        // No member was registered on this device, so auto-login makes a guest.
        Natives.AutoLogin();
        String trace = Host.waitForTrace(mark, "NativePPAccessToken", 10000);
        assertTrue(trace, trace.matches("(?s).*NativePPsetMemberInfo \\d+ Guest\\d* \\S* 1 \\d+\n.*"));

        // A guest's buy does not reach the store: it sets loginPending and queues the join-member
        // dialog, and idle lets that dialog appear.
        engine("PPBuyItem", ClassParameter.from(String.class, "gem100"));
        Host.idle();

        assertTrue(BrareNoManager.getInstance().loginPending);
        assertEquals(game.getString(R.string.text_Msg_JoinMember),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Google Play on the device, the product gem100 on sale, the member logged in and the prices loaded. */
    private InAppBillingStandIn gemOnSale() throws Exception {
        // The billing service is installed before anything else, so checkout can reach Google Play
        // once the buy starts.
        InAppBillingStandIn billing = PurchaseTestSupport.installBilling();
        ApiStandIn.shared().addProduct(7001, "Gem 100", "gem", "990.00", "KRW", "CONSUMABLE", "gem100");
        // Waiting for the price line makes sure the products are loaded before any buy is made.
        Host.waitForTrace(logIn(), "NativePPRegiPrice", 10000);
        return billing;
    }

    /** The engine's buy of its product (store in-app id gem100), up to Google Play's checkout. */
    private PPPaymentGoogleplayInputActivity checkout() {
        // The full store id is passed here, where the guest test passed gem100 alone.
        engine("PPBuyItem", ClassParameter.from(String.class, "com.zalvenix.ray.google.gem100"));
        // Each follow step reaches the next screen started by the one before it: first the router,
        // then the Google Play input screen.
        PPPurchaseActivity router = PurchaseTestSupport.follow(game, PPPurchaseActivity.class);
        PPPaymentGoogleplayInputActivity in = PurchaseTestSupport.follow(router, PPPaymentGoogleplayInputActivity.class);
        // The input screen opens Google Play through an IntentSender, so a recorded request means
        // checkout is open.
        SdkTestSupport.await(() -> shadowOf(in).getLastIntentSenderRequest() != null);
        return in;
    }

    private static List<String> owned(InAppBillingStandIn billing) {
        // Asks the billing service, at API version 3, for the owned in-app items; an unconsumed
        // purchase stays in this list.
        return billing.getPurchases(3, Host.app().getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void theBuyOpensGooglePlayAndLeavingItPaysNothing() throws Exception {
        InAppBillingStandIn billing = gemOnSale();

        PPPaymentGoogleplayInputActivity checkout = checkout();
        long mark = Host.traceMark();
        // RESULT_CANCELED for request 100 stands for the user leaving Google Play; the bridge must
        // report exactly one failure.
        shadowOf(checkout).callOnActivityResult(100, Activity.RESULT_CANCELED, new Intent());

        assertEquals("NativePPPurchaseFail\n", Host.traceSince(mark));
        assertTrue(owned(billing).isEmpty());
    }

    @Test
    public void aConfirmedBuyIsVerifiedRegisteredAndConsumedAtTheNextLogin() throws Exception {
        InAppBillingStandIn billing = gemOnSale();
        // confirm supplies the result intent for a completed gem100 buy; the purchase is then
        // owned and not yet consumed.
        shadowOf(checkout()).callOnActivityResult(100, Activity.RESULT_OK, billing.confirm("gem100"));
        assertEquals(1, owned(billing).size());

        long mark = Host.traceMark();
        // A new login finds the owned purchase. The trace must show it registered with the engine,
        // and the empty list awaited below shows it was consumed.
        Natives.AutoLogin();

        Host.waitForTrace(mark, "NativePPdidRegister com.zalvenix.ray.google.gem100 0", 10000);
        SdkTestSupport.await(() -> owned(billing).isEmpty());
    }

    @Test
    public void withTwoGatewaysTheBuyOpensTheChooser() throws Exception {
        // Two payment gateways are enabled for app 7001, so the router opens the chooser instead
        // of going straight to Google Play.
        ApiStandIn.shared().addPgCode(7001, "PAYGATE", "Y");
        ApiStandIn.shared().addPgCode(7001, "MARKET", "Y");
        gemOnSale();
        // Waits until the SDK holds both gateway codes before buying, so the router sees both.
        SdkTestSupport.await(() -> PPCore.getInstance().getPgCodes().size() == 2);

        engine("PPBuyItem", ClassParameter.from(String.class, "com.zalvenix.ray.google.gem100"));
        PPPurchaseActivity router = PurchaseTestSupport.follow(game, PPPurchaseActivity.class);
        PPPurchaseGoogleChooserActivity chooser = PurchaseTestSupport.follow(router, PPPurchaseGoogleChooserActivity.class);

        TextView name = chooser.findViewById(com.brareno.ui.R.id.gw);
        // The name is filled in asynchronously, so the test waits for non-empty text.
        SdkTestSupport.await(() -> name.length() > 0);
        assertEquals("Gem 100", name.getText().toString());
    }

    @Test
    public void storedDataReadsBackAndTheServersKeysReplaceTheDevices() throws Exception {
        logIn();
        long me = PPImpl.getInstance().getLoginMember().getMemberId();
        long mark = Host.traceMark();

        // Values are sent as ISO-8859-1 bytes, so each character is one byte.
        engine("PPSendSetStorageData", ClassParameter.from(String.class, "slot1"),
                ClassParameter.from(byte[].class, "level 7".getBytes(StandardCharsets.ISO_8859_1)), ClassParameter.from(int.class, 1));
        Host.waitForTrace(mark, "NativePPSucessStorageAction slot1", 10000);
        // Reads slot1 back for this member; its trace line holds the key, the value and a trailing
        // flag.
        engine("PPSendGetStorageData", ClassParameter.from(String.class, "slot1"), ClassParameter.from(int.class, 1),
                ClassParameter.from(long.class, me));
        Host.waitForTrace(mark, "NativePPLoadStorage slot1 level 7 1", 10000);

        engine("PPSendSetStorageData", ClassParameter.from(String.class, "slot2"),
                ClassParameter.from(byte[].class, "gold 300".getBytes(StandardCharsets.ISO_8859_1)), ClassParameter.from(int.class, 2));
        Host.waitForTrace(mark, "NativePPSucessStorageAction slot2", 10000);
        // A new mark, so the waits below ignore the earlier storage lines.
        mark = Host.traceMark();
        // The device's key list names only slot1, while the server holds both slot1 and slot2. The
        // bridge then offers to change the data, ChangeUserData accepts, and the trace shows the
        // engine's data cleared and both server entries loaded.
        Natives.SetKeylist("slot1");
        Natives.EndKeylist();
        Host.waitForTrace(mark, "NativeShowChangeDataPopup", 10000);
        Natives.ChangeUserData();
        String trace = Host.waitForTrace(mark, "NativeLoadAll", 10000);

        assertTrue(trace, trace.contains("NativeClearMyData"));
        assertTrue(trace, trace.contains("NativePPLoadStorage slot1 level 7 0"));
        assertTrue(trace, trace.contains("NativePPLoadStorage slot2 gold 300 1"));
    }

    @Test
    public void savesAndStoredDocumentsReachTheEngine() throws Exception {
        logIn();
        long mark = Host.traceMark();

        // Saves slot1 and the key list in one call, with names and values as ISO-8859-1 bytes.
        engine("PPSendSaveDatas", ClassParameter.from(String.class, "slot1"), ClassParameter.from(String.class, "keys"),
                ClassParameter.from(byte[].class, "slot1".getBytes(StandardCharsets.ISO_8859_1)),
                ClassParameter.from(byte[].class, "level 7".getBytes(StandardCharsets.ISO_8859_1)));
        Host.waitForTrace(mark, "NativeSetEndIngameOutSavingEnd", 10000);
        // LoadPT parses the JSON object and hands each pair to the engine as a NativePPLoadStorage
        // line, followed by NativeLoadAll.
        Natives.LoadPT("{\"slot1\":\"level 7\",\"keys\":\"slot1\"}");
        // The server does not serve the path /ray/none, so the download fails with HTTP 404, and
        // the bridge passes that on in NativePPFailedPTDownload.
        engine("PPSendGetPT", ClassParameter.from(String.class, ApiStandIn.shared().baseUrl() + "/ray/none"));
        String trace = Host.waitForTrace(mark, "NativePPFailedPTDownload", 10000);

        assertTrue(trace, trace.contains("NativePPLoadStorage slot1 level 7 0\nNativePPLoadStorage keys slot1 1\nNativeLoadAll"));
        assertTrue(trace, trace.contains("NativePPFailedPTDownload java.io.IOException: HTTP 404"));
    }

    @Test
    public void purchaseResultsReachTheEngineAndPostsOpenTheSnsScreen() throws Exception {
        logIn();
        long mark = Host.traceMark();

        // With false as the last argument, the engine gets a register line for the prefixed
        // product id; with true, it gets a purchase failure.
        PPImpl.getInstance().getDelegate().notifyPurchaseSuccess("gem100", "tx1", 1000L, false);
        PPImpl.getInstance().getDelegate().notifyPurchaseSuccess("gem100", "tx2", 2000L, true);
        assertEquals("NativePPdidRegister com.zalvenix.ray.google.gem100 0\nNativePPPurchaseFail\n", Host.traceSince(mark));

        // Posting starts SnsPostingController with svc set to FB and the message carried in a
        // serialized SnsBundle.
        Natives.PPPostFaceBook("Stage 3 cleared");
        Intent post = shadowOf(game).getNextStartedActivity();
        assertEquals(SnsPostingController.class.getName(), post.getComponent().getClassName());
        assertEquals("FB", post.getStringExtra("svc"));
        assertEquals("Stage 3 cleared", ((SnsBundle) post.getSerializableExtra("bundle")).getMessage());
    }

    @Test
    public void theRankingAroundTheMemberReachesTheEngine() throws Exception {
        // Leaderboard 5, named Stage 1, is set up before login so the member's score can be posted
        // to it.
        ApiStandIn.shared().addLeaderboardMenu(7001, 0, "Stage 1", 5, "pt", true);
        logIn();
        long me = PPImpl.getInstance().getLoginMember().getMemberId();
        // Posts a score of 1200 to leaderboard 5, which makes the member rank 1 on that board.
        SdkTestSupport.<ScorePostResult>call(cb -> PPImpl.getInstance().postScore2(new ScorePostParam(5, 1200), cb));
        long mark = Host.traceMark();

        // Sends RANKING with id 5 and value 2. It returns RESULT_OK right away, and the ranking
        // arrives later in the trace with the member's id and rank 1.
        assertEquals(BrareNoManager.RESULT_OK, send(BrareNoManager.ActionId.RANKING, 5, 2));

        Host.waitForTrace(mark, "NativePPRankingInfos " + me + " 1\n", 10000);
    }

    @Test
    public void eachNewProfilePhotoReachesTheEngineAsItsFile() throws Exception {
        logIn();
        // The photo file the engine reads is the member id plus .jpg in the external data path;
        // its folder is created in case it does not exist yet.
        File saved = new File(MainActivity.getExternalDataPath(), PPImpl.getInstance().getLoginMember().getMemberId() + ".jpg");
        saved.getParentFile().mkdirs();

        // Each colour is uploaded in turn, so the second upload must replace the first file.
        for (Color color : new Color[] {Color.RED, Color.BLUE}) {
            BufferedImage photo = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = photo.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 8, 8);
            File file = new File(Host.app().getCacheDir(), "photo.png");
            ImageIO.write(photo, "png", file);
            long mark = Host.traceMark();

            SdkTestSupport.call(cb -> PPCore.getInstance().uploadProfileImage(cb, file.getPath()));

            assertTrue(Host.traceSince(mark).contains("NativePPOnChangeMyProfileImage"));
            Color got = new Color(ImageIO.read(saved).getRGB(4, 4));
            // JPEG is lossy, so the centre pixel is compared with a tolerance: the summed red and
            // blue difference must be under 40.
            assertTrue(color + " " + got, Math.abs(got.getRed() - color.getRed()) + Math.abs(got.getBlue() - color.getBlue()) < 40);
        }
    }

    @Test
    public void theDashboardActionOpensTheDashboardOnItsFirstTab() throws Exception {
        logIn();

        assertEquals(BrareNoManager.RESULT_OK, send(BrareNoManager.ActionId.DASHBOARD, 0, 0));
        // The intent started by the dashboard action is built into a real activity, so its tab
        // host can be read.
        BrareNoMain dashboard = Robolectric.buildActivity(BrareNoMain.class, shadowOf(game).getNextStartedActivity()).setup().get();

        assertEquals(BrareNoMain.TabId.Game.toString(), dashboard.getTabHost().getCurrentTabTag());
    }

    @Test
    public void theEnginesBannerPositionShowsTheBannerForIt() throws Exception {
        ApiStandIn.shared().addAppBanner(7001, "Spring event", "http://event.example/spring", "title");
        ApiStandIn.shared().addAppBanner(7001, "New songs", "http://event.example/songs", "result");
        logIn();

        // Only the banner for position result, New songs, should show; the title banner must stay
        // hidden.
        engine("PPCallPromotionBanners", ClassParameter.from(String.class, "result"));

        // Banners are added as windows, so the test scans the views held by WindowManagerGlobal,
        // read by reflection from mViews. This is the live list, so the await also sees windows
        // added later.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        SdkTestSupport.await(() -> windows.stream().anyMatch(w -> shows(w, "New songs")));
        assertTrue(windows.stream().noneMatch(w -> shows(w, "Spring event")));
    }

    /**
     * Searches depth first for a TextView with exactly this text; the ViewGroup check in the loop
     * condition means a plain View has no children to scan.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView) {
            return text.equals(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withoutLoginTheJoinDialogComesFirstAndLeadsToLogin() throws Exception {
        // There is no login in this test, so a leaderboard action returns RESULT_NEED_LOGIN and
        // queues the join dialog, which idle then shows.
        assertEquals(BrareNoManager.RESULT_NEED_LOGIN, send(BrareNoManager.ActionId.LEADERBOARD, 0, 0));
        Host.idle();

        AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.text_Msg_JoinMember), shadowOf(join).getMessage().toString());
        // Accepting the dialog must start an activity; the test checks only that one was started.
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(shadowOf(game).getNextStartedActivity() != null);
    }
}
