/*
 * The delegate counts onPromotionBannerClosed and notifyCoverViewClicked, so tests can assert that
 * the SDK called back into the game. The promotion test loads two banners with
 * requestPromotionBanners before showNotice opens PPPromotionBanner. The cover-view tests build a
 * visible game activity and toggle setFullScreen, reading coverViewManager's fields on PPImpl
 * directly.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.brareno.core.PPConfig;
import com.brareno.core.model.AppBanner;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.widget.PPCoverViewWindow;
import com.brareno.ui.widget.PPPromotionSlideItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerScreenTest {
    /**
     * Instance fields start at 0 for each test, because JUnit creates a new test instance per test
     * method.
     */
    int closed;
    int coverClicks;

    final PPDelegate delegate = new PPDelegate() {
        @Override
        public void onPromotionBannerClosed() {
            closed++;
        }

        @Override
        public void notifyCoverViewClicked() {
            coverClicks++;
        }
    };

    @Test
    public void promotionBannersSlideOpenTheirLinkAndTellTheGameWhenClosed() {
        SdkTestSupport.start(delegate, null);
        ApiStandIn api = ApiStandIn.shared();
        api.addAppBanner(SdkTestSupport.APP_ID, "Spring event", "http://event.example/spring", "main");
        api.addAppBanner(SdkTestSupport.APP_ID, "New songs", "http://event.example/songs", "main");
        // The banners are fetched before showNotice, which then returns true and starts the banner
        // screen.
        SdkTestSupport.<List<AppBanner>>call(cb -> PPImpl.getInstance().requestPromotionBanners(cb));

        Activity game = Screens.game();
        assertTrue(PPImpl.getInstance().showNotice(null, game));
        PPPromotionBanner banners = Screens.openStarted(game, PPPromotionBanner.class);
        PPPromotionSlideItemView first = (PPPromotionSlideItemView) banners.findViewById(R.id.B);
        assertEquals("Spring event", first.getBanner().banner.getTitle());
        // On the first slide R.id.j is disabled; R.id.l moves on to the second banner, shown in
        // R.id.C.
        assertFalse(banners.findViewById(R.id.j).isEnabled());

        banners.findViewById(R.id.l).performClick();
        PPPromotionSlideItemView second = (PPPromotionSlideItemView) banners.findViewById(R.id.C);
        assertEquals("New songs", second.getBanner().banner.getTitle());
        second.performClick();
        // The banner's link is opened as ACTION_VIEW from the application context, with the tapped
        // banner's URL.
        Intent link = shadowOf(banners.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://event.example/songs", link.getDataString());

        // R.id.h is not enabled at once, so the test waits for it. Clicking it finishes the screen
        // and calls onPromotionBannerClosed exactly once.
        SdkTestSupport.await(() -> banners.findViewById(R.id.h).isEnabled());
        banners.findViewById(R.id.h).performClick();
        assertTrue(banners.isFinishing());
        assertEquals(1, closed);
    }

    @Test
    public void coverViewShowsOverTheGameAndItsTapOpensTheLink() {
        // Built and made visible before start, since the cover window is shown over this activity.
        Activity game = Robolectric.buildActivity(Activity.class).setup().visible().get();
        PPConfig.OptionalConfig options = new PPConfig.OptionalConfig();
        options.popupBannerType = PPConfig.PopupBannerType.DEFAULT;
        SdkTestSupport.start(delegate, options);

        PPImpl.getInstance().setFullScreen(game, true);
        PPCoverViewWindow cover = ((PPImpl) PPImpl.getInstance()).coverViewManager.coverViewWindow;
        assertTrue(cover.isShowing());
        ((ImageView) cover.getContentView().findViewById(R.id.bm)).performClick();
        // The tap opens an ACTION_VIEW link from the application context and calls
        // notifyCoverViewClicked once.
        Intent link = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(1, coverClicks);

        PPImpl.getInstance().setFullScreen(game, false);
        // Leaving full screen hides the same window that was shown.
        assertFalse(cover.isShowing());
    }

    @Test
    public void theCoverViewShownIsAnotherAppsThatDoesNotExcludeThisOne() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().visible().get();
        PPConfig.OptionalConfig options = new PPConfig.OptionalConfig();
        options.popupBannerType = PPConfig.PopupBannerType.DEFAULT;
        SdkTestSupport.start(delegate, options);
        ApiStandIn api = ApiStandIn.shared();
        // Three cover views exist: 7002 with no exclusion, 7003 excluding "7001", which equals
        // APP_ID, and this game's own. Only 7002 is neither excluded nor this game, so it is the
        // one shown.
        api.setCoverView(7002, "Drum", "http://market.example/drum");
        api.setCoverView(7003, "Bass", "http://market.example/bass", "7001");
        api.setCoverView(SdkTestSupport.APP_ID, "Ray", "http://market.example/ray");
        PPImpl impl = (PPImpl) PPImpl.getInstance();
        // The cover-view data loads asynchronously and must be present before going full screen.
        SdkTestSupport.await(() -> impl.coverViewManager.coverViewData != null);

        impl.setFullScreen(game, true);
        assertTrue(impl.coverViewManager.coverViewWindow.isShowing());
        ((ImageView) impl.coverViewManager.coverViewWindow.getContentView().findViewById(R.id.bm)).performClick();
        String link = shadowOf(game.getApplication()).getNextStartedActivity().getDataString();
        assertTrue(link, link.startsWith("http://market.example/drum?coverview_id="));
        // The link is the cover view's URL with a coverview_id query added, followed by
        // from_app_id 7001 and to_app_id 7002.
        assertTrue(link, link.contains("&from_app_id=7001&to_app_id=7002&"));
    }
}
