/*
 * This is the main screen: a list of apps and one banner, both filled from a single composite
 * request, with taps leading to one of two confirmation dialogs. setupViews wires up the list and
 * its click handler, then calls loadData. loadData checks the inherited loading flag, fetches the
 * first page of apps together with the banners, fills the adapter and the banner view, and then
 * calls onLoaded. A tap on an item or on the banner stores its target in the shared fields
 * bannerUrl, targetPackage and appName before calling showDialog, and the dialog listeners built
 * in onCreateDialog read those fields when a button is pressed.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.Banner;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPGameAdapter;
import com.brareno.ui.widget.PPGameItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;
import java.util.Map;

/**
 * BrareNo 메인 화면.
 *
 */
public class PPMainPP extends PPMainActivity {

    /**
     * Both ids are compile-time constants because onCreateDialog uses them as case labels, so they
     * must stay final with constant initializers.
     */
    final int bannerDialogId = 1;
    final int launchDialogId = 2;

    /**
     * One adapter is shared by the click listener, loadAppList and the more-page callback.
     */
    PPGameAdapter gameAdapter;
    private PackageManager packageManager;
    /**
     * Set from an app's shop URL or from the banner's URL just before the banner dialog is shown;
     * the positive button reads it at click time, so the most recent assignment is the one that
     * opens.
     */
    String bannerUrl;
    /**
     * Set only when the tapped app has a launch intent, and read by the launch dialog's positive
     * button.
     */
    String targetPackage;
    String appName;

    @Override
    final void setupViews() {
        packageManager = getApplication().getPackageManager();

        RoundedRectListView myGameListView = (RoundedRectListView) findViewById(R.id.dq);
        gameAdapter = new PPGameAdapter(getApplicationContext());
        myGameListView.setAdapter(gameAdapter);
        gameAdapter.setListViewHeightAutoChange(myGameListView);
        // An installed app offers to launch it; any other opens its shop page.
        myGameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                App app = gameAdapter.getItem(position).getApp();
                // String.valueOf keeps null out of the lookup, because a null launch info becomes
                // the text "null".
                if (packageManager.getLaunchIntentForPackage(String.valueOf(app.getMobileLaunchInfo())) != null) {
                    appName = app.getAppTitle();
                    targetPackage = app.getMobileLaunchInfo();
                    // The launch dialog's message contains appName and is built only in
                    // onCreateDialog, while onPrepareDialog does nothing. Removing the cached
                    // dialog forces a rebuild, so the message shows the app just tapped and not
                    // the one tapped before.
                    removeDialog(launchDialogId);
                    showDialog(launchDialogId);
                } else {
                    bannerUrl = app.getShopUrl();
                    // The banner dialog is not removed because its text is fixed and its listener
                    // reads bannerUrl only when clicked.
                    showDialog(bannerDialogId);
                }
            }
        });

        loadData();
    }

    @Override
    final int getContentLayoutId() {
        return R.layout.ap;
    }

    @Override
    protected final void loadData() {
        // 로딩은 한 번만 시작한다
        if (!loading.get()) {
            // The flag is set before the request is sent, so a second call while this one is in
            // flight returns without requesting again.
            loading.set(true);

            // The app catalogue's first page and the banners come in one composite request.
            CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);
            // Offset 0 asks for the first page. The names "apps" and "banners" are the keys
            // onSuccess uses to look up each response, so they must match.
            req.addReqItem(new CompositeReqItem("apps", RequestFactory.APPS, new PagingParam(0L).toMap()));
            req.addReqItem(new CompositeReqItem("banners", RequestFactory.MISC_BANNERS,
                    Util.newMap("banner_type", "PP")));
            PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter() {
                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(Object result) {
                    Map<String, CompositeRespItem> map = (Map<String, CompositeRespItem>) result;
                    loadAppList((PagingList<App>) map.get("apps").getResultObject());
                    List<Banner> banners = (List<Banner>) map.get("banners").getResultObject();
                    // An empty or missing banner list leaves the banner view untouched, and the
                    // app list still loads.
                    if (banners != null && banners.size() > 0) {
                        loadBanners(banners);
                    }
                    // Called only after both the app list and any banner have been applied.
                    onLoaded();
                }

                @Override
                public void onError(Throwable e) {
                    handleError(e);
                }
            }, req, null);
        }
    }

    private void loadAppList(PagingList<App> appPagingList) {
        final BitmapDrawable drawable = Utility.getDrawableFromResource(R.drawable.dk,
                getResources());
        final int itemHeight = getResources().getDimensionPixelSize(R.dimen.N);

        // Clearing first means a reload replaces the list and does not append to it.
        gameAdapter.clear();

        // Every item on this page shares one drawable and one row height, and later pages reuse
        // them.
        for (final App app : appPagingList.getList()) {
            gameAdapter.add(new PPGameItem(app, drawable, itemHeight) {
                @Override
                public CharSequence getBottomString(Context context) {
                    // The short description becomes the item's bottom line, or null when the app
                    // has none.
                    return (app.getShortDesc() != null) ?
                            app.getShortDesc() : null;
                }
            });
        }

        // The adapter keeps the next page's parameters and passes them to onMore when more items
        // are wanted.
        gameAdapter.setPagingParam(appPagingList.nextPageParam());
        gameAdapter.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMore(PagingParam pagingParam) {
                // Each later page arrives through the adapter's MoreApiCallback, and addItem
                // appends its apps in the same form as the first page.
                PPCore.getInstance().getAppList(gameAdapter.new MoreApiCallback<App>() {
                    @Override
                    public void addItem(List<App> list) {
                        for (final App app : list) {
                            gameAdapter.add(new PPGameItem(app, drawable, itemHeight) {
                                @Override
                                public CharSequence getBottomString(Context context) {
                                    return (app.getShortDesc() != null) ?
                                            app.getShortDesc() : null;
                                }
                            });
                        }
                    }
                }, pagingParam);
            }
        });
        gameAdapter.notifyDataSetChanged();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than the two known ones returns null.
        AlertDialog confirmDialog = null;
        switch (id) {
            case bannerDialogId:
                confirmDialog = UIHelper.createConfirmDialog(
                        this,
                        getString(R.string.ao),
                        true,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Only the positive button acts, and it opens whichever
                                        // URL bannerUrl holds at that moment.
                                        UIHelper.openUrlInBrowser(getApplicationContext(), bannerUrl);
                                        break;
                                }
                            }
                        }, R.string.aj);
                break;

            case launchDialogId:
                confirmDialog = UIHelper.createConfirmDialog(
                        this,
                        getString(R.string.ap, appName),
                        true,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The launch runs only when both fields are set. The
                                        // lookup is repeated here because targetPackage may have
                                        // changed since the item was tapped.
                                        if (packageManager != null && targetPackage != null) {
                                            startActivity(packageManager
                                                    .getLaunchIntentForPackage(targetPackage));
                                        }
                                        // fall through: 어느 버튼이든 다이얼로그를 제거한다
                                    default:
                                        // Reached by every button, including the positive one
                                        // after the launch, so the next tap builds a fresh dialog.
                                        removeDialog(launchDialogId);
                                        break;
                                }
                            }
                        }, R.string.aj);
                break;

            default:
                break;
        }
        return confirmDialog;
    }

    /**
     * Nothing is refreshed here, which is why the launch dialog is removed and rebuilt rather than
     * reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

    }

    private void loadBanners(List<Banner> bannerList) {
        final ImageView bannerView = (ImageView) findViewById(R.id.ai);
        // Only the first banner is shown. loadData calls this only with a non-empty list.
        final Banner banner = bannerList.get(0);

        ImageGetter.getImage(new ImageCallbackAdapter() {
            @Override
            public void onLoad(Bitmap bitmap) {
                bannerView.setImageBitmap(bitmap);
            }
        }, banner.getImgUrl(), true);

        bannerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The URL is copied when the banner is tapped, so a shop URL stored earlier by a
                // list tap is replaced.
                bannerUrl = banner.getUrl();
                showDialog(bannerDialogId);
            }
        });
    }
}
