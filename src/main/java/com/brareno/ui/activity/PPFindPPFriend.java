/*
 * Member search screen: a search box inflated above the content, a view switcher flipped while a
 * request runs, and a list adapter that pages in further results on demand. The search button or
 * the keyboard search action calls performSearch. It requests the first page through searchMembers
 * and fills the adapter from the result. The adapter's more listener then requests later pages
 * with the same keyword. loadData is empty, so nothing loads until the first search.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPFriendRequestAdapter;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;

/**
 * PP 친구 찾기 클래스
 *
 */
public class PPFindPPFriend extends PPTitleActivity {
    InputMethodManager inputMethodManager;
    RoundedRectListView resultList;
    /**
     * Cleared and refilled on each new search; pages fetched through onMore are appended to it.
     */
    PPFriendRequestAdapter adapter;
    ViewSwitcher switcher;
    View emptyView;
    EditText searchInput;

    @Override
    final int getContentLayoutId() {
        return R.layout.Z;
    }

    @Override
    final void initContent() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setTitleText(getString(R.string.fW));

        // Added as the first child of the root view, ahead of the existing content.
        View inputView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.aa, null);
        ViewGroup rootView = (ViewGroup) findViewById(R.id.go);
        rootView.addView(inputView, 0);

        switcher = (ViewSwitcher) findViewById(R.id.ef);
        emptyView = findViewById(R.id.cV);

        searchInput = (EditText) findViewById(R.id.fN);

        ImageButton inviteButton = (ImageButton) findViewById(R.id.fM);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action unconsumed even after a search has
                // started.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                }
                return false;
            }
        });

        resultList = (RoundedRectListView) findViewById(R.id.dl);
        resultList.setFocusable(false);
        adapter = new PPFriendRequestAdapter(getApplicationContext());
        resultList.setAdapter(adapter);
        adapter.setListViewHeightAutoChange(resultList);
        loadData();
    }

    @Override
    protected final void loadData() {

    }

    final void performSearch() {
        final String keyword = searchInput.getText().toString();
        // Only an exactly empty keyword shows the alert. A keyword of spaces is not equal to ""
        // and is still searched.
        if (keyword.equals("")) {
            UIHelper.showSimpleAlert(this, getString(R.string.aK));
            return;
        }

        // This showNext must be matched by the showPrevious in each callback path. Otherwise the
        // switcher stays on its other child.
        switcher.showNext();
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        // The first page starts at PagingParam(0L). The keyword, "all", -1L and 0 are passed
        // unchanged to every page request.
        PPCore.getInstance().searchMembers(new ApiCallbackAdapter<PagingList<MemberInfo>>() {
            private void showResults(PagingList<MemberInfo> result) {
                adapter.clear();
                // An empty first page shows the empty view in place of the list.
                if (result.getList().size() > 0) {
                    for (MemberInfo info : result.getList()) {
                        adapter.add(info);
                    }

                    // The stored paging param is handed back by the adapter to onMore, which
                    // requests the following page with the same arguments as the first search.
                    adapter.setPagingParam(result.nextPageParam());

                    adapter.setOnMoreListener(new OnMoreListener() {
                        @Override
                        public void onMore(PagingParam param) {
                            PPCore.getInstance().searchMembers(
                                    adapter.new MoreApiCallback<MemberInfo>() {
                                @Override
                                public void addItem(List<MemberInfo> list) {
                                    for (MemberInfo info : list) {
                                        adapter.add(info);
                                    }
                                }
                            }, keyword, "all", param, -1L, 0);
                        }
                    });

                    adapter.notifyDataSetChanged();
                    resultList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    resultList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                switcher.showPrevious();
            }

            @Override
            public void onError(Throwable t) {
                switcher.showPrevious();
                handleError(t);
            }

            @Override
            public void onSuccess(PagingList<MemberInfo> result) {
                showResults(result);
            }
        }, keyword, "all", new PagingParam(0L), -1L, 0);
    }
}
