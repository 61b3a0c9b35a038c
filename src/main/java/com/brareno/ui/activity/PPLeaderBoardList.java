/*
 * Shows one level of an app's leaderboard menu tree as a list, fetched with PPCore.getLeaderboards
 * using the parent menu's id, or null at the root. initContent reads the app id, parent menu and
 * top-level flag from the intent, builds the adapter and starts loadData. The load callback turns
 * each returned menu into a row that carries the menu as its value. Tapping a row calls openMenu,
 * which opens a leaderboard for a leaf and another instance of this screen for a submenu, so the
 * tree is walked one activity per level.
 */
package com.brareno.ui.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPCommonAdapter;
import com.brareno.ui.widget.PPCommonBaseItem;
import com.brareno.ui.widget.PPLinkItem;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPStaticImage;

import java.util.List;

public class PPLeaderBoardList extends PPWhiteLabelSupportingActivity {

    @Override
    final int getContentLayoutId() {
        return R.layout.ak;
    }

    /**
     * Holds the row's arrow view so setItemContent can toggle it on each bind without a lookup.
     */
    static class LeaderboardTag extends PPCommonAdapter.Tag {


        public final ImageView arrow;

        LeaderboardTag(View view) {
            super(view);
            arrow = (ImageView) view.findViewById(R.id.dH);
        }
    }

    long appId;
    LeaderboardMenu board = null;
    BitmapDrawable backgroundDrawable;
    PPCommonAdapter<PPLinkItem> adapter;

    RoundedRectListView listView = null;

    @SuppressWarnings("unused")
    private void openBoardList(LeaderboardMenu parentTag) {
        Intent intent = new Intent(getApplicationContext(), PPLeaderBoardList.class);
        intent.putExtra("BOARD", parentTag);
        intent.putExtra("APP_ID", appId);
        intent.putExtra("WHITELABEL", whiteLabel);
        intent.putExtra("WHITELABEL_TOP", false);
        startActivityForResult(intent, 1123777);
    }

    @SuppressWarnings("unused")
    private void openBoard(LeaderboardMenu board) {
        Intent intent = new Intent(getApplicationContext(), PPLeaderBoard.class);
        intent.putExtra("APP_ID", appId);
        intent.putExtra("BOARD", board);
        intent.putExtra("WHITELABEL", whiteLabel);
        startActivityForResult(intent, 1123777);
    }

    /**
     * Both branches pass the app id, the chosen menu as "BOARD" and the white-label flag. Nested
     * lists also get WHITELABEL_TOP false, so only a list started without that extra returns true
     * from canExit.
     */
    final void openMenu(LeaderboardMenu menu) {
        if (menu.isLeaf()) {
            Intent intent = new Intent(getApplicationContext(), PPLeaderBoard.class);
            intent.putExtra("APP_ID", appId);
            intent.putExtra("BOARD", menu);
            intent.putExtra("WHITELABEL", whiteLabel);
            startActivityForResult(intent, 1123777);
        } else {
            Intent intent = new Intent(getApplicationContext(), PPLeaderBoardList.class);
            intent.putExtra("BOARD", menu);
            intent.putExtra("APP_ID", appId);
            intent.putExtra("WHITELABEL", whiteLabel);
            intent.putExtra("WHITELABEL_TOP", false);
            startActivityForResult(intent, 1123777);
        }
    }

    boolean whiteLabelTop = false;

    @Override
    final void initContent() {
        appId = getIntent().getExtras().getLong("APP_ID");
        // A null board marks the root level. The title then comes from a string resource, and
        // loadData asks for a null menu id.
        board = (LeaderboardMenu) getIntent().getExtras().getSerializable("BOARD");
        if (getIntent().getExtras() != null) {
            whiteLabelTop = getIntent().getExtras().getBoolean("WHITELABEL_TOP", true);
        }
        if (board == null) {
            setTitleText(getString(R.string.hl));
        } else {
            setTitleText(board.getMenuName());
        }
        backgroundDrawable = Utility.getDrawableFromResource(R.drawable.cO, getResources());

        adapter = new PPCommonAdapter(getApplicationContext(), R.layout.aQ) {
            protected Tag getTagFromView(View view) {
                Tag tag = (Tag) view.getTag();

                // A view without a tag is a new row. The tag is made once and stored on the view,
                // so recycled rows reuse it, and the arrow gap is hidden only when the row is
                // created.
                if (tag == null) {
                    tag = new LeaderboardTag(view);
                    view.setTag(tag);

                    if (!showArrow()) {
                        View arrowGap = view.findViewById(R.id.fy);
                        if (arrowGap != null) {
                            arrowGap.setVisibility(View.GONE);
                        }
                    }
                }

                return tag;
            }

            @Override
            protected void setItemContent(int position, View view, PPCommonBaseItem callLoginItem) {
                PPLinkItem item = (PPLinkItem) callLoginItem;
                super.setItemContent(position, view, item);

                LeaderboardTag tag = (LeaderboardTag) view.getTag();
                // The arrow shows only for items flagged default, and only when Util.isTapSonic is
                // false for the configured server and app id. Every other case hides it, so a
                // recycled row keeps no stale arrow.
                if (item.isDefault() && !Util.isTapSonic(PPCore.getInstance().getConfig().targetServer, PPCore.getInstance().getConfig().appId)) {
                    tag.arrow.setVisibility(View.VISIBLE);
                } else {
                    tag.arrow.setVisibility(View.GONE);
                }

            }

            private void bindLinkItem(int position, View view, PPLinkItem item) {
                super.setItemContent(position, view, item);

                LeaderboardTag tag = (LeaderboardTag) view.getTag();
                if (item.isDefault() && !Util.isTapSonic(PPCore.getInstance().getConfig().targetServer, PPCore.getInstance().getConfig().appId)) {
                    tag.arrow.setVisibility(View.VISIBLE);
                } else {
                    tag.arrow.setVisibility(View.GONE);
                }
            }

        };

        listView = (RoundedRectListView) this.findViewById(R.id.e);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row value is the LeaderboardMenu that addMenus stored in the PPLinkItem,
                // which is what makes this cast hold.
                LeaderboardMenu menu = (LeaderboardMenu) adapter.getItem(position).getValue();
                openMenu(menu);
            }

        });

        adapter.setListViewHeightAutoChange(listView);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The empty view is only ever made visible here; a later non-empty change leaves
                // it showing.
                if (adapter.isEmpty()) {
                    findViewById(R.id.cV).setVisibility(View.VISIBLE);
                }
            }
        });
        loadData();
    }

    @Override
    protected final void loadData() {
        showLoading();
        ApiCallbackAdapter callback = new ApiCallbackAdapter() {
            private void addMenus(List<LeaderboardMenu> boards) {
                for (LeaderboardMenu board : boards) {
                    // Every row gets the same background drawable, the menu name as text, the menu
                    // itself as value, and its default flag, which setItemContent reads for the
                    // arrow.
                    PPLinkItem item = new PPLinkItem(new PPStaticImage(backgroundDrawable), board.getMenuName(), board, board.isDefault());
                    adapter.add(item);
                }
                // A single notify runs after all rows are added, then the indicator is hidden. On
                // failure onError goes to handleError instead.
                adapter.notifyDataSetChanged();
                hideLoading();
            }

            @Override
            public void onSuccess(Object result) {
                @SuppressWarnings("unchecked")
                List<LeaderboardMenu> boards = (List<LeaderboardMenu>) result;
                addMenus(boards);
            }

            @Override
            public void onError(Throwable e) {
                handleError(e);
            }

        };
        // The parent id is sent as a decimal string, so menu id 42 becomes "42".
        PPCore.getInstance().getLeaderboards(callback, appId, board != null ? Long.toString(board.getMenuId()) : null);
    }

    @Override
    final PPDelegate.UIType getUiType() {
        return PPDelegate.UIType.LEADERBOARD;
    }

    @Override
    final boolean canExit() {
        return whiteLabelTop;
    }
}
