/*
 * Calls each data job of PP as a game does after a logged-in start, against the shared ApiStandIn.
 * Each test first seeds the records it needs through api, then calls PP, and checks values that
 * follow from what it seeded and sent. SdkTestSupport.call blocks until the callback succeeds and
 * returns its value. callFailing instead returns the Throwable the callback failed with, so error
 * cases check the exception type and resultCode. Tests that change process-wide settings (the API
 * base URL property, the request timeout) restore them in finally so later tests see the defaults.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.brareno.core.ErrorCode;
import com.brareno.core.PPConfig;
import com.brareno.core.PPPlatformCode;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.Mission;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.District;
import com.brareno.core.model.Friend;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.LeaderboardParam;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.Notice;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.Quest;
import com.brareno.core.model.QuestCompleteType;
import com.brareno.core.model.QuestGroup;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.ScorePostResult;
import com.brareno.core.model.Scores;
import com.brareno.core.model.Storage;
import com.brareno.core.model.Payment;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.ProductLifeType;
import com.brareno.core.model.purchase.PurchaseResultLog;
import com.brareno.core.model.purchase.VaAccount;
import com.brareno.core.model.purchase.VaChargeHistory;
import com.brareno.core.model.purchase.VaProduct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ApiStandIn;

/**
 * The data jobs of PP, called as a game calls them after PPImpl.initialize, against the API
 * stand-in: what comes back is what the stand-in computed from what was sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PPDataJobsTest {
    /**
     * The logged-in app's id; every record seeded through api is attached to it so that PP's calls
     * see it.
     */
    private static final long APP = SdkTestSupport.APP_ID;

    private ApiStandIn api;
    private PP pp;

    @Before
    public void setUp() {
        // A delegate with no overrides and no optional config: login alone is needed here, unlike
        // PushTest.
        pp = SdkTestSupport.startLoggedIn(new PPDelegate() {
        }, null);
        api = ApiStandIn.shared();
    }

    /**
     * Only the board serial is set; the score calls below need nothing else to pick the board.
     */
    private static LeaderboardParam board(long boardSrl) {
        LeaderboardParam p = new LeaderboardParam();
        p.setBoardSrl(boardSrl);
        return p;
    }

    @Test
    public void sessionAndLogout() {
        assertTrue(pp.isLoggedIn2());
        // A fresh startLoggedIn session is anonymous, hence "Y".
        assertEquals("Y", String.valueOf(pp.getLoginMember().getAnonymousYn()));
        // Logout goes through PPCore directly and is awaited, so the session is gone before the
        // next line.
        SdkTestSupport.<Object>call(cb -> PPCore.getInstance().logout(cb));
        assertFalse(pp.isLoggedIn2());
        // a token-auth call made after logout is refused
        Throwable e = SdkTestSupport.<List<String>>callFailing(
                cb -> pp.requestStorageKeys(Storage.StorageType.PRIVATE, cb));
        assertTrue(String.valueOf(e), e instanceof TokenExpiredException);
    }

    @Test
    public void leaderboards() {
        // The menu's board serial 11 is what postScore2 and board(11) use below.
        api.addLeaderboardMenu(APP, 0, "Stage 1", 11, "pts", true);
        List<LeaderboardMenu> menus = SdkTestSupport.call(cb -> pp.requestLeaderboardMenus(null, cb));
        assertEquals("Stage 1", menus.get(0).getMenuName());
        assertEquals(11, menus.get(0).getBoardSrl());

        ScorePostResult posted = SdkTestSupport.call(cb -> pp.postScore2(new ScorePostParam(11, 4200), cb));
        // The player is the only one on board 11, so a post of 4200 ranks 1.
        assertEquals(1, posted.getRanking());

        Scores global = SdkTestSupport.call(cb -> pp.requestScorePages(board(11), new PagingParam(0, 10), cb));
        assertEquals(1, global.getMyRanking());
        assertEquals(1, global.getRankers().getList().size());
        // The friends view also ranks the player 1 with no friends, so the player counts in their
        // own friend ranking.
        Scores friends = SdkTestSupport.call(cb -> pp.requestScores(board(11), new PagingParam(0, 10), cb));
        assertEquals(1, friends.getMyRanking());
        List<Ranker> aroundMe = SdkTestSupport.call(cb -> pp.requestRankerList(board(11), 5, cb));
        assertEquals(4200, aroundMe.get(0).getScore());
        List<Ranker> friendsAroundMe = SdkTestSupport.call(cb -> pp.requestFriendRankerList(board(11), 5, cb));
        // A size of 1 means the list around the player in the friends view holds just the player.
        assertEquals(1, friendsAroundMe.size());
    }

    @Test
    public void achievementsListAndStatus() {
        long id = api.addAchievement(APP, "First clear", "Clear a song", 10);
        List<Achievement> list = SdkTestSupport.call(cb -> pp.requestAchievementList(cb));
        // A new achievement starts as LOCK until a status is sent for it.
        assertEquals(Achievement.Status.LOCK, list.get(0).getStatus());

        // Returns the achievement with the new status, and the list reflects the change too.
        Achievement done = SdkTestSupport.call(cb -> pp.requestAchievements(id, Achievement.Status.DONE, cb));
        assertEquals(Achievement.Status.DONE, done.getStatus());
        list = SdkTestSupport.call(cb -> pp.requestAchievementList(cb));
        assertEquals(Achievement.Status.DONE, list.get(0).getStatus());

        // an achievement the app does not have: the server's error with its code
        Throwable e = SdkTestSupport.<Achievement>callFailing(
                cb -> pp.requestAchievements(424242, Achievement.Status.DONE, cb));
        assertTrue(e instanceof ApiFailException);
        assertNotNull(((ApiFailException) e).resultCode);
        assertTrue(((ApiFailException) e).resultCode != ErrorCode.API_OK);
    }

    @Test
    public void questsAndMissions() {
        long group = api.addQuestGroup(APP, "Daily");
        // Both quests count toward a goal, 3 for q1 and 5 for q2, in group "Daily".
        long q1 = api.addQuest(APP, group, "Play 3 songs", "", "DAILY", "COUNT", 3);
        long q2 = api.addQuest(APP, group, "Play 5 songs", "", "DAILY", "COUNT", 5);
        api.addMission(APP, "Clear hard mode", "");

        List<QuestGroup> groups = SdkTestSupport.call(cb -> pp.requestQuestGroups(cb));
        assertEquals("Daily", groups.get(0).getTitle());
        List<Quest> quests = SdkTestSupport.call(cb -> pp.requestQuests(group, null, null, cb));
        assertEquals(2, quests.size());
        Quest one = SdkTestSupport.call(cb -> pp.requestQuest(q1, cb));
        assertEquals("Play 3 songs", one.getTitle());

        // a count short of the goal leaves the quest open
        Quest notYet = SdkTestSupport.call(cb -> pp.completeQuest2(q1, QuestCompleteType.COUNT, 2, "", cb));
        assertEquals("N", String.valueOf(notYet.getDoneYn()));
        Quest done = SdkTestSupport.call(cb -> pp.completeQuest2(q1, QuestCompleteType.COUNT, 3, "", cb));
        assertEquals("Y", String.valueOf(done.getDoneYn()));
        List<Quest> both = SdkTestSupport.call(
                cb -> pp.completeQuests2(new long[]{q1, q2}, QuestCompleteType.COUNT, 5, "", cb));
        assertEquals("Y", String.valueOf(both.get(1).getDoneYn()));

        // requestMissions takes the callback before the paging argument, unlike most calls here.
        PagingList<Mission> missions = SdkTestSupport.call(cb -> pp.requestMissions(cb, new PagingParam(0, 10)));
        assertEquals("Clear hard mode", missions.getList().get(0).getTitle());
    }

    @Test
    public void membersFriendsAndDistricts() {
        long me = pp.getLoginMember().getMemberId();
        PagingList<Friend> friends = SdkTestSupport.call(cb -> pp.requestFriends(new PagingParam(0, 10), cb));
        // The new member starts with no friends.
        assertEquals(0, friends.getList().size());

        String nick = pp.getLoginMember().getNickname();
        PagingList<MemberInfo> found = SdkTestSupport.call(
                cb -> pp.searchMembers2(nick, Friend.SearchMembersOption.NICKNAME, 0, 10, 0, true, cb));
        assertEquals(me, found.getList().get(0).getMemberId());
        // An empty nickname makes searchMembers2 return false directly, with no callback.
        assertFalse(pp.searchMembers2("", Friend.SearchMembersOption.NICKNAME, 0, 10, 0, true, null));

        List<MemberInfo> byId = SdkTestSupport.call(cb -> pp.requestMembersByMemberSrls(new long[]{me}, cb));
        assertEquals(nick, byId.get(0).getNickname());
        MemberAppInfo appInfo = SdkTestSupport.call(cb -> pp.requestMemberAppInfo(cb));
        assertEquals(APP, appInfo.getAppId());

        int county = api.addCounty("Seoul");
        api.addDistrict(county, "Mapo");
        // County 0 asks for the list of counties. A county id asks for its districts, whose names
        // are also read through getCountyName.
        List<District> counties = SdkTestSupport.call(cb -> pp.requestDistricts(0, cb));
        assertEquals("Seoul", counties.get(0).getCountyName());
        List<District> districts = SdkTestSupport.call(cb -> pp.requestDistricts(county, cb));
        assertEquals("Mapo", districts.get(districts.size() - 1).getCountyName());
    }

    @Test
    public void cloudStorage() {
        // setStorage reports success as Boolean true through the callback.
        assertTrue(SdkTestSupport.<Boolean>call(cb -> pp.setStorage(Storage.StorageType.PRIVATE, "stage", "9", cb)));
        long me = pp.getLoginMember().getMemberId();
        Storage read = SdkTestSupport.call(cb -> pp.requestStorage(Storage.StorageType.PRIVATE, me, "stage", cb));
        assertEquals("9", read.getValue());
        List<String> keys = SdkTestSupport.call(cb -> pp.requestStorageKeys(Storage.StorageType.PRIVATE, cb));
        assertEquals("stage", keys.get(0));

        // another member's private value is not readable
        Throwable e = SdkTestSupport.<Storage>callFailing(
                cb -> pp.requestStorage(Storage.StorageType.PRIVATE, me + 1, "stage", cb));
        assertTrue(e instanceof ApiFailException);
    }

    @Test
    public void noticesAndBanners() {
        api.addNotice(APP, "Maintenance", "Tuesday 2:00");
        long latest = api.addNotice(APP, "New songs", "Five new songs");
        api.addAppBanner(APP, "Spring event", "http://event.example/spring", "main");

        PagingList<Notice> notices = SdkTestSupport.call(cb -> pp.requestNoticeList(cb, new PagingParam(0, 10)));
        assertEquals(2, notices.getList().size());
        Notice one = SdkTestSupport.call(cb -> pp.requestNotice(cb, latest));
        assertEquals("Five new songs", one.getContent());
        // An id of -1 returns the most recent notice, which is the one added last.
        Notice recent = SdkTestSupport.call(cb -> pp.requestNotice(cb, -1));
        assertEquals(latest, recent.getNoticeId());

        List<AppBanner> banners = SdkTestSupport.call(cb -> pp.requestPromotionBanners(cb));
        assertEquals("Spring event", banners.get(0).getTitle());
    }

    @Test
    public void productCatalog() {
        // Each product has a name, category, price, currency, life type and store product id. Only
        // "Skin" is in category "skins".
        long gem = api.addProduct(APP, "Gem pack", "gems", "1200", "KRW", "CONSUMABLE", "gem_pack");
        api.addProduct(APP, "Skin", "skins", "3300", "KRW", "NONCONSUMABLE", "skin_1");
        long gold = api.addAccount(APP, "GOLD");
        // A virtual product tied to the GOLD account that grants 100 of it, as getVcashAmount
        // shows below.
        long goldPack = api.addVaProduct(APP, "Gold 100", "gold", "1000", "KRW", "gold_100", gold, 100);

        assertEquals(2, SdkTestSupport.<List<AppProduct>>call(cb -> pp.requestAppProducts(cb)).size());
        List<AppProduct> skins = SdkTestSupport.call(cb -> pp.requestAppProductList("skins", cb));
        assertEquals("Skin", skins.get(0).getProductName());
        AppProduct one = SdkTestSupport.call(cb -> pp.requestAppProduct(gem, cb));
        assertEquals("gem_pack", one.getStoreProductId());

        assertEquals(1, SdkTestSupport.<List<VaProduct>>call(cb -> pp.requestVaProductList(cb)).size());
        assertEquals(1, SdkTestSupport.<List<VaProduct>>call(cb -> pp.requestVaProducts("gold", cb)).size());
        VaProduct pack = SdkTestSupport.call(cb -> pp.requestVaProductById(goldPack, cb));
        assertEquals(100, pack.getVcashAmount());

        // by store code: a receipt the store does not know is refused
        Throwable e = SdkTestSupport.<AppProduct>callFailing(
                cb -> pp.registerTstoreProduct(cb, "tstore-app", "tstore-item", "tid-1", "receipt"));
        assertEquals(ErrorCode.API_ERR_PAY_VERIFY, ((ApiFailException) e).resultCode);
    }

    @Test
    public void gameCurrencyAndInventory() {
        long me = pp.getLoginMember().getMemberId();
        long ruby = api.addAccount(APP, "RUBY");
        long gold = api.addAccount(APP, "GOLD");
        // In-game pricing: the gold pack costs 5 RUBY for 100 GOLD, the potion 10 GOLD
        // (consumable), the sword 50 GOLD (non-consumable). The 10 RUBY charged below cover the
        // pack.
        long goldPack = api.addVaProduct(APP, "Gold 100", "gold", "5", "RUBY", "gold_100", gold, 100);
        long potion = api.addProduct(APP, "Potion", "items", "10", "GOLD", "CONSUMABLE", "potion");
        long sword = api.addProduct(APP, "Sword", "items", "50", "GOLD", "NONCONSUMABLE", "sword");
        api.chargeAccount(me, ruby, 10);

        // start runs the call without blocking, and the lambda asserts that requestVaProduct's
        // immediate return is not empty. The purchase result is then awaited separately.
        SdkTestSupport.Result<VaProduct> bought = SdkTestSupport.start(cb -> assertFalse(
                pp.requestVaProduct(cb, goldPack, 0).isEmpty()));
        SdkTestSupport.await(() -> bought.succeeded);
        List<VaAccount> accounts = SdkTestSupport.call(cb -> pp.requestVaAccounts(cb));
        assertEquals(2, accounts.size());
        // 100 GOLD from the pack minus 20 leaves 80, and the history's newest entry is the -20
        // deduction.
        VaAccount afterUse = SdkTestSupport.call(cb -> pp.deductVaAccount(gold, 0, 20, 0, "", cb));
        assertEquals(80, afterUse.getBalance());
        PagingList<VaChargeHistory> history = SdkTestSupport.call(
                cb -> pp.requestVaChargeHistory(gold, new PagingParam(0, 10), cb));
        assertEquals(-20, history.getList().get(0).getAmount());

        // Each purchase call gets its own transaction id ("t1", "t2", "t3"). Buying 2 potions at
        // 10 GOLD returns two logs, one per unit, and leaves 60 GOLD; the sword then leaves 10.
        List<PurchaseResultLog> potions = SdkTestSupport.call(cb -> pp.requestPurchaseLogs(gold, potion, 2, "t1", cb));
        assertEquals(2, potions.size());
        List<PurchaseResultLog> swords = SdkTestSupport.call(
                cb -> pp.requestPurchaseLogsByIds(gold, new long[]{sword}, "t2", cb));
        assertEquals(sword, swords.get(0).getProductId());
        // a non-consumable is bought once
        assertTrue(SdkTestSupport.<List<PurchaseResultLog>>callFailing(
                cb -> pp.requestPurchaseLogs(gold, sword, 1, "t3", cb)) instanceof ApiFailException);
        // The sword is already owned, so this is no longer its first purchase.
        assertFalse(SdkTestSupport.<Boolean>call(cb -> pp.requestFirstPurchaseOfNonconsumable(sword, cb)));

        // Logs are keyed by life type name; the two potion logs fall under "CONSUMABLE".
        Map<String, List<PurchaseResultLog>> byLife = SdkTestSupport.call(cb -> pp.requestPurchaseLogMap(cb));
        assertEquals(2, byLife.get("CONSUMABLE").size());
        assertEquals(1, SdkTestSupport.<List<PurchaseResultLog>>call(
                cb -> pp.requestPurchaseLogsByLife(ProductLifeType.NONCONSUMABLE, cb)).size());
        PurchaseResultLog used = SdkTestSupport.call(
                cb -> pp.requestPurchaseResult(potion, potions.get(0).getBuyId(), cb));
        // Using one potion through its buy id lowers that log's remaining count by exactly one.
        assertEquals(potions.get(0).getRemainCount() - 1, used.getRemainCount());
    }

    @Test
    public void payments() {
        api.addProduct(APP, "Gem pack", "gems", "1200", "KRW", "CONSUMABLE", "gem_pack");
        String tid = pp.createTransactionId();
        // Asking for the store request info creates the payment record for tid on the server; the
        // calls below find it by tid.
        SdkTestSupport.<Object>call(cb -> PPCore.getInstance().getGoogleIAPRequestInfo("gem_pack", tid, cb));

        Payment payment = SdkTestSupport.call(cb -> pp.requestPayment(cb, tid));
        assertEquals("READY", payment.getPayStatus());
        assertEquals(1, SdkTestSupport.<List<Payment>>call(cb -> pp.requestPayments(cb)).size());
        // requestPayments lists the new payment while requestPaymentList returns none, so the two
        // lists filter differently.
        assertEquals(0, SdkTestSupport.<List<Payment>>call(cb -> pp.requestPaymentList(cb)).size());
        // a payment that was never paid cannot be completed
        Throwable e = SdkTestSupport.<Boolean>callFailing(cb -> pp.completePayment(cb, tid, "OK"));
        assertEquals(ErrorCode.API_ERR_TRANSACTION_NOT_EXIST, ((ApiFailException) e).resultCode);
    }

    @Test
    public void deviceCalls() {
        assertEquals(0L, (long) SdkTestSupport.<Long>call(cb -> pp.requestShopId(cb)));
        // the device's uuid file and its settings are forgotten
        pp.setLanguage("Busan");
        assertTrue(SdkTestSupport.context().getFileStreamPath("brareno.uuid").exists());
        assertTrue(SdkTestSupport.<Boolean>call(cb -> pp.requestUnregisterDevice(cb)));
        // A successful unregister deletes the brareno.uuid file and clears the area name.
        assertFalse(SdkTestSupport.context().getFileStreamPath("brareno.uuid").exists());
        assertNull(PPCore.getInstance().getAreaName());
    }

    @Test
    public void deviceUnregisterThatTheServerRefusesKeepsTheDevicesData() {
        // a base url under which nothing is served: the unregister call answers 404
        System.setProperty("brareno.api.url", api.baseUrl() + "/gone");
        try {
            SdkTestSupport.<Boolean>callFailing(cb -> pp.requestUnregisterDevice(cb));
        } finally {
            System.setProperty("brareno.api.url", api.baseUrl());
        }
        // The failed unregister leaves the uuid file in place; data is dropped only after the
        // server accepts.
        assertTrue(SdkTestSupport.context().getFileStreamPath("brareno.uuid").exists());
    }

    @Test
    public void customApiAndSettings() {
        // A null body on a GET still works, and the raw response text is passed back unparsed.
        String raw = SdkTestSupport.call(cb -> pp.requestCustomApi("/storage/keylist", "GET", null, cb));
        assertTrue(raw, raw.contains("result_code"));

        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put("subscription_ids", "gold|silver");
        pp.setExtraParams(extra);
        // The "|"-separated string is stored in the params as a two-element list.
        assertEquals(2, ((List<?>) ((PPImpl) pp).getParams().get("subscription_ids")).size());
        pp.setBackgroundTileMode("bg.png", PP.BgTileMode.Tile);
        assertEquals("bg.png", pp.getVersion());
        assertEquals(PP.BgTileMode.Tile, pp.getBackgroundTileMode());
        pp.setLanguage("Busan");
        assertEquals("Busan", PPCore.getInstance().getAreaName());
        pp.setUserName("mina");
        assertEquals("mina", PPCore.getInstance().getSessionExtraString());
        pp.setPlatformCode(PPPlatformCode.KAKAO, "kakao-session");
        // The external session id contains the session string passed with the platform code.
        assertTrue(PPCore.getInstance().getExternalSessionId().contains("kakao-session"));

        // an image the stand-in serves, once loaded, is handed out by getBitmap
        api.addAppBanner(APP, "Spring event", "http://event.example/spring", "main");
        String url = SdkTestSupport.<List<AppBanner>>call(cb -> pp.requestPromotionBanners(cb)).get(0).getImgUrl();
        final boolean[] loaded = new boolean[1];
        // The final flag is true. onError rethrows as an AssertionError carrying the url, so a
        // failed load reports which url failed.
        ImageGetter.getImage(new ImageCallbackAdapter() {
            @Override
            public void onLoad(Bitmap bitmap) {
                loaded[0] = true;
            }

            @Override
            public void onError(Throwable t) {
                throw new AssertionError(url, t);
            }
        }, url, true);
        SdkTestSupport.await(() -> loaded[0]);
        // Once onLoad has run, getBitmap returns the loaded image for the same url.
        assertNotNull(pp.getBitmap(url));
    }

    @Test
    public void errorPaths() {
        // a path the server does not have: a non-200 status
        Throwable e = SdkTestSupport.<String>callFailing(cb -> pp.requestCustomApi("/no/such/path", "GET", null, cb));
        assertTrue(String.valueOf(e), e instanceof RequestFailException);

        // a server that answers too late
        try {
            // The handler sleeps 1000 ms and then answers 200 with no body. That is well past the
            // 200 ms timeout set below.
            api.route("/slow", ex -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                ex.sendResponseHeaders(200, -1);
                ex.close();
            });
        } catch (IllegalArgumentException alreadyThere) {
        }
        int timeout = PPCore.HTTP_TIMEOUT;
        // The default is saved first and restored in finally, since the timeout is global for
        // every later request.
        PPCore.setRequestTimeout(200);
        try {
            e = SdkTestSupport.<String>callFailing(cb -> pp.requestCustomApi("/slow", "GET", null, cb));
            assertTrue(String.valueOf(e), e instanceof TimeoutException);
        } finally {
            PPCore.setRequestTimeout(timeout);
        }

        // the same call again while the first still runs (from its onPrepare, before it is sent)
        final SdkTestSupport.Result<List<Achievement>> second = new SdkTestSupport.Result<List<Achievement>>();
        SdkTestSupport.Result<List<Achievement>> first = new SdkTestSupport.Result<List<Achievement>>() {
            @Override
            public void onPrepare() {
                // onPrepare runs before the first request is sent, so this second identical call
                // arrives while the first is still running.
                pp.requestAchievementList(second);
            }
        };
        pp.requestAchievementList(first);
        SdkTestSupport.await(() -> first.succeeded);
        // The duplicate is refused once, through alreadyRunning, and never succeeds, while the
        // first completes normally.
        assertEquals(1, second.alreadyRunning);
        assertFalse(second.succeeded);
    }
}
