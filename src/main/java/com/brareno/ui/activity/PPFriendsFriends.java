/*
 * Shows two lists: the member's friends and recommended members fed to a friend-request adapter.
 * Both are filled from one composite GET request that loadData sends at the end of initContent. On
 * success, setupViews fills the friend list and its count text, and refreshRequests fills the
 * request list; each adapter then loads further pages through its own OnMoreListener and core
 * call. requestCount starts at the recommended total and drops by one on each successful request
 * button, and an observer rewrites the request count text from it. Tapping a friend opens
 * PPFriendInfo, and clickGuard blocks further taps until onResume.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.model.BasicMember;
import com.brareno.core.model.Friend;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.R;
import com.brareno.ui.internal.SnsLoginAdapter;
import com.brareno.ui.internal.SnsLoginHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonAdapter;
import com.brareno.ui.widget.PPCommonBaseItem;
import com.brareno.ui.widget.PPFriendItem;
import com.brareno.ui.widget.PPFriendRequestAdapter;
import com.brareno.ui.widget.PPFriendRequestItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PPFriendsFriends extends PPTitleActivity {
  RoundedRectListView friendListView, requestListView;

  PPFriendRequestAdapter requestAdapter;
  PPCommonAdapter<PPCommonBaseItem> friendAdapter;
  PagingList<Friend> friendsPage;
  PagingList<BasicMember> recommPage;

  /**
   * Keys that tie each item of the composite request to its response in the result map, so
   * loadData and handleResult must use the same strings.
   */
  final String friendsKey = "frnds", recommKey = "recomm";
  /**
   * Set by the first friend tap and cleared in onResume, so repeated taps before the next screen
   * appears start only one PPFriendInfo.
   */
  AtomicBoolean clickGuard = new AtomicBoolean(false);
  BitmapDrawable placeholderDrawable, badgeDrawable;

  /**
   * Reset from the recommended total in handleResult and decremented on each successful request
   * button; the observer on requestAdapter shows this value, so it can differ from the number of
   * rows loaded.
   */
  long requestCount = 0;
  @Override
  final int getContentLayoutId() {
    return R.layout.ac;
  }

  @Override
  final void initContent() {
    setTitleText(getString(com.brareno.ui.R.string.bQ));
    placeholderDrawable = Utility.getDrawableFromResource(R.drawable.dn, getResources());
    badgeDrawable = Utility.getDrawableFromResource(R.drawable.eP, getResources());

    // The button opens the dialog that onCreateDialog builds for dialogId, an SNS login dialog
    // driven by snsLoginAdapter.
    findViewById(R.id.df).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showDialog(dialogId);
      }
    });
    requestAdapter = new PPFriendRequestAdapter(getApplicationContext()) {
      @Override
      public void onBtnSuccess(PPFriendRequestItem item) {
        // Decremented before the super call, so any change notification raised by super already
        // sees the new count when the observer below rebuilds the label.
        requestCount--;
        super.onBtnSuccess(item);
      }
    };
    requestListView = (RoundedRectListView)findViewById(R.id.fv);
    requestListView.setAdapter(requestAdapter);
    requestAdapter.setListViewHeightAutoChange(requestListView);
    requestAdapter.addEmptyGoneView(findViewById(R.id.dn));
    requestAdapter.registerDataSetObserver(new DataSetObserver() {
      public void onChanged() {
        int stringId = R.plurals.m;
        // The plural form is picked from requestCount clamped to int, so a count of 1 picks the
        // singular string; the full long count is then passed to Utility.setFormattedText for the
        // same view.
        String str = getApplicationContext().getResources().getQuantityString(stringId, Utility.clampToInt(requestCount));
        ((TextView)findViewById(R.id.dn)).setText(str);
        Utility.setFormattedText((TextView)findViewById(R.id.dn), requestCount);
      }
    });

    friendListView = (RoundedRectListView)findViewById(R.id.dl);
    friendAdapter = new PPCommonAdapter<PPCommonBaseItem>(getApplicationContext(), R.layout.aM) {
      @Override
      protected void setItemContent(int position, View itemView, PPCommonBaseItem item) {
        super.setItemContent(position, itemView, item);
        ((ImageView)itemView.findViewById(R.id.dj)).setImageResource(R.drawable.de);
      }
    };
    friendListView.setAdapter(friendAdapter);
    friendAdapter.setListViewHeightAutoChange(friendListView);
    friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(clickGuard.getAndSet(true)) return; // click guard effective until the activity's onResume() called.
        // The cast holds because setupViews and its paging callback add only PPFriendItem2 rows to
        // friendAdapter.
        PPFriendItem item = (PPFriendItem)friendListView.getAdapter().getItem(position);
        Intent intent = new Intent(getApplicationContext(), PPFriendInfo.class);
        intent.putExtra("MEMBER_NAME", item.getFrnd().getNickname());
        intent.putExtra("MEMBER_ID", item.getFrnd().getMemberId());
        intent.putExtra("IS_FRIEND", true);
        // IS_FRIEND is always true because every row here comes from the friends list;
        // onActivityResult passes results that SnsLoginHelper does not take to the superclass.
        startActivityForResult(intent, 1123777);
      }
    });
    friendAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        // The friends count text in R.id.dm is hidden while the list is empty and shown otherwise.
        boolean isEmpty = friendAdapter.isEmpty();
        ((TextView)findViewById(R.id.dm)).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
      }
    });
    loadData();
  }

  @Override
  protected final void loadData() {
    showLoading();

    // Both items start on page 0; the recommended item also gets sns_cd set to @all, the same
    // value the paging call in refreshRequests passes.
    Map<String, Object> friendParam = new PagingParam(0).toMap();
    CompositeUrlRequest request = new CompositeUrlRequest(HttpMethod.GET);
    request.addReqItem(new CompositeReqItem(friendsKey, RequestFactory.FRNDS, friendParam));

    friendParam.put("sns_cd", "@all");
    request.addReqItem(new CompositeReqItem(recommKey, RequestFactory.EXTERN_RECOMM_PP_FRIENDS, friendParam));

    // The composite call ends in onSuccess with a map keyed by friendsKey and recommKey, or in
    // onError, which shows the error instead of hiding the loading state.
    PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter() {
      private void handleResult(Map<String, CompositeRespItem> itemMap) {
        // Friends are handled first, then recommendations; hideLoading runs only after both lists
        // are set.
        friendsPage = (PagingList<Friend>)itemMap.get(friendsKey).getResultObject();
        setupViews();

        recommPage = (PagingList<BasicMember>)itemMap.get(recommKey).getResultObject();
        // The count comes from the server total, not from the number of rows on this page, and is
        // reset each time data loads.
        requestCount = recommPage.getTotal();
        refreshRequests();

        hideLoading();
      }
      
      @Override
      public void onError(Throwable ex) {
        showError(ex);
      }

      @Override
      public void onSuccess(Object result) {
        @SuppressWarnings("unchecked")
        Map<String, CompositeRespItem> itemMap = (Map<String, CompositeRespItem>)result;
        handleResult(itemMap);
        
      }
    }, request, null);
  }

  private void refreshRequests() {
    // recommended friends
    requestAdapter.clear();
    // Clearing first lets loadData run again without duplicating rows.
    for (BasicMember bm : recommPage.getList()) {
      requestAdapter.add(bm);
    }
    // nextPageParam gives the start of the next page; onMore receives it and getRecommFriendList
    // fetches that page with the same @all filter.
    requestAdapter.setPagingParam(recommPage.nextPageParam());
    requestAdapter.setOnMoreListener(new OnMoreListener() {
      @Override
      public void onMore(PagingParam newParam) {
        PPCore.getInstance().getRecommFriendList(
            requestAdapter.new MoreApiCallback<BasicMember>() {
              @Override
              public void addItem(List<BasicMember> moreItems) {
                for (BasicMember bm : moreItems) {
                  requestAdapter.add(bm);
                }
              }
            }, "@all", newParam);
      }
    });
    // A single notification after all adds, which also fires the count observer registered in
    // initContent.
    requestAdapter.notifyDataSetChanged();
  }

  private void setupViews() {
    int stringId = R.plurals.o;
    // The plural form is picked from the total clamped to int, while the unclamped long total goes
    // to setFormattedText.
    String fstr = getApplicationContext().getResources().getQuantityString(stringId, Utility.clampToInt(friendsPage.getTotal()));
    ((TextView)findViewById(R.id.dm)).setText(fstr);
    Utility.setFormattedText((TextView)findViewById(R.id.dm), friendsPage.getTotal());

    friendAdapter.clear();
    for (Friend ph : friendsPage.getList()) {
      // Each row uses the drawables loaded in initContent, which are set before loadData is called
      // there.
      friendAdapter.add(new PPFriendItem2(ph, placeholderDrawable, badgeDrawable));
    }

    friendAdapter.setPagingParam(friendsPage.nextPageParam());
    friendAdapter.setOnMoreListener(new OnMoreListener() {
      @Override
      public void onMore(PagingParam newParam) {
        PPCore.getInstance().listFriends(
            friendAdapter.new MoreApiCallback<Friend>() {
              @Override
              public void addItem(List<Friend> moreItems) {
                for (Friend ph : moreItems) {
                  friendAdapter.add(new PPFriendItem2(ph, placeholderDrawable, badgeDrawable));
                }
              }
            }, newParam);
      }
    });
    friendAdapter.notifyDataSetChanged();
  }

  /**
   * Changes only the bottom line of a friend row: when lastAccessStr is set, R.string.cn is
   * formatted with the friend's recent app title and that string; otherwise the row has no bottom
   * text.
   */
  class PPFriendItem2 extends PPFriendItem {
    public PPFriendItem2(Friend frnd, BitmapDrawable placeholderDrawable, BitmapDrawable badgeDrawable) {
      super(frnd, placeholderDrawable, badgeDrawable);
    }

    @Override
    public CharSequence getBottomString(Context context) {
      if (lastAccessStr != null) {
        return context.getString(R.string.cn, frnd.getRecentAppTitle(), lastAccessStr);
      } 
      else {
        return null;
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // SnsLoginHelper gets first chance at every result, so results of the login started from the
    // dialog are consumed here; anything else goes to the superclass.
    if (!SnsLoginHelper.handleActivityResult(requestCode, resultCode, data, this, snsLoginAdapter) ) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * The id that the button's onClick passes to showDialog and that onCreateDialog checks; any
   * other id yields no dialog.
   */
  private int dialogId = 1;
  private SnsLoginAdapter snsLoginAdapter = new SnsLoginAdapter();

  @Override
  protected Dialog onCreateDialog(int id) {
    return id == dialogId ? UIHelper.createSnsLoginDialog(this, snsLoginAdapter) : null;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    setResult(RESULT_OK);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-enables friend taps once this screen is back in front, for example after returning from
    // PPFriendInfo.
    clickGuard.set(false);
  }
}
