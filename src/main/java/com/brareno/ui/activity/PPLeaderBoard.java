/*
 * Shows an app's leaderboard screen with a global ranking list, a friend ranking list for
 * registered members, a panel with the player's own rank, section buttons for periods or family
 * boards, and an optional region selector. initContent reads the app and board from the intent,
 * builds a LeaderboardParam from the county, period and board fields, and calls reloadLeaderboard.
 * That method sends either one global request (logged out) or one composite request keyed "total",
 * "frnd" and "app". Responses flow into applyFriendScores and applyScores, which refill the two
 * PPLBAdapter lists, set up load-more paging and, on the first response only, build the section
 * buttons. Section clicks, district picks and friend-info results change the shared fields and
 * fetch again, so buildLeaderboardParam must run before each request.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.WrappedApiCallback;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.District;
import com.brareno.core.model.Leaderboard;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.LeaderboardParam;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.ScoreBoardEvent;
import com.brareno.core.model.ScoreBoardEventPeriod;
import com.brareno.core.model.Scores;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.YN;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.R;
import com.brareno.ui.internal.SnsLoginAdapter;
import com.brareno.ui.internal.SnsLoginHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonBaseAdapter;
import com.brareno.ui.widget.PPCommonBaseItem;
import com.brareno.ui.widget.PPTitle;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PPLeaderBoard extends PPWhiteLabelSupportingActivity {
  /**
   * Section button for one board of a family. It counts as selected when its board serial equals
   * the boardSrl captured at construction, so later changes to the activity's boardSrl don't
   * change isSelected for items already built.
   */
  class FamilySectionItem implements SectionItem {
    Leaderboard.FamilyBoard board;
    long boardSrl;

    public FamilySectionItem(Leaderboard.FamilyBoard board, long boardSrl) {
      this.board = board;
      this.boardSrl = boardSrl;
    }

    @Override
    public final boolean isSelected() {
      return board.getBoardSrl() == boardSrl;
    }

    @Override
    public final String getLabel() {
      return board.getBoardName();
    }

    @Override
    public final long getId() {
      return board.getBoardSrl();
    }
  }

  /**
   * Handles the single global ranking request made when nobody is logged in. onSuccess casts the
   * result to Scores, applies it to the total list and hides the loading state, and errors go to
   * handleError. requestScores extends it to also hide and restore the list views.
   */
  class NonLoggedInUserCallback extends ApiCallbackAdapter {


    public void onScoresLoaded(Scores scores) {
      applyScores(scores);
      hideLoading();

    }


    public void onError(Throwable e) {
      handleError(e);
    }

    @Override
    public void onSuccess(Object result) {
      onScoresLoaded((Scores) result);
    }

  }

  /**
   * Row click handler shared by both lists. isFriendList picks the adapter the row is read from:
   * true reads totalAdapter and false reads friendAdapter. bindViews sets it to true for the total
   * list and to false for the friend list.
   */
  public class OnItemClickListenerEx implements AdapterView.OnItemClickListener {

    public boolean isFriendList = false;

    public OnItemClickListenerEx() {
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      PPLeaderBoard.PPLB mrank = null;
      if (isFriendList) {
        mrank = (PPLeaderBoard.PPLB) totalAdapter.getItem(position);
      } else {
        mrank = (PPLeaderBoard.PPLB) friendAdapter.getItem(position);
      }
      // The player's own row opens dialog 56 instead of a profile screen; that confirm dialog
      // leads on to member merge or the SNS dialog.
      if (mrank != null && mrank.isMine()) {
        showDialog(56);
        return;
      }
      Object o = parent.getItemAtPosition(position);
      if (o instanceof RankingMember) {
        // Remembers the adapter the row came from, so that onActivityResult for request 1124002
        // can index LIST_POSITION into the same list.
        clickedAdapter = isFriendList ? totalAdapter : friendAdapter;
        RankingMember member = (RankingMember) o;
        Intent intent = new Intent(getApplicationContext(), PPFriendInfo.class);
        intent.putExtra("MEMBER_NAME", member.getRanker().getNickname());
        intent.putExtra("MEMBER_ID", member.getRanker().getMemberId());
        intent.putExtra("LIST_POSITION", position);
        intent.putExtra("IS_FRIEND", member.isFriend());
        intent.putExtra("IS_FRIEND_REQUESTED", member.isRequested());
        // The friend info screen can return REQUEST_FRIEND and DONE_REQUEST_FRIEND ids together
        // with this position; onActivityResult applies them to the row.
        startActivityForResult(intent, 1124002);
      }
    }

  }

  /**
   * Row model for both ranking lists. It adds the rank, the score text, whether the row is the
   * player's own, and the friendship state to the common item's top and bottom strings and icon.
   */
  interface PPLB extends PPCommonBaseItem {
    public long getRanking();

    public String getScoreText();

    public boolean isMine();

    public boolean isRequested();

    public boolean isFriend();
  }

  static class PPLBAdapter extends PPCommonBaseAdapter {
    /**
     * The own row is painted in color aa and every other row in color W; both colors are read once
     * when the adapter is created.
     */
    int selectedColor = getContext().getResources().getColor(R.color.aa);
    int normalColor = getContext().getResources().getColor(R.color.W);

    int largeTextSize, smallTextSize;

    public PPLBAdapter(Context context) {
      super(context, R.layout.aP);

      // Below 300 dpi the T and U dimensions are used as they are. At 300 dpi or more both are cut
      // to three quarters and truncated, so for example 42 px becomes 31.
      if (300 > getContext().getResources().getDisplayMetrics().densityDpi) {
        largeTextSize = getContext().getResources().getDimensionPixelSize(R.dimen.T);
        smallTextSize = getContext().getResources().getDimensionPixelSize(R.dimen.U);
      } else {
        largeTextSize = (int) (getContext().getResources().getDimensionPixelSize(R.dimen.T) * .75f);
        smallTextSize = (int) (getContext().getResources().getDimensionPixelSize(R.dimen.U) * .75f);
      }
    }

    /**
     * Binds a row from a PPLB with the same steps as setItemContent.
     */
    private void bindItem(final View view, PPLB item) {
      PPLBTag tag = (PPLBTag) view.getTag();

      if (tag == null) {
        tag = new PPLBTag(view);
        view.setTag(tag);
      }

      long rank = item.getRanking();
      int color = item.isMine() ? selectedColor : normalColor;

      TextView topText = tag.topText;
      topText.setText(item.getTopString());
      topText.setTextColor(color);

      TextView bottomText = tag.bottomText;
      bottomText.setTextColor(color);
      bottomText.setText(item.getBottomString(getContext()));

      TextView scoreText = tag.scoreText;
      if (rank >= 100) {
        scoreText.setTextSize(largeTextSize);
      } else {
        scoreText.setTextSize(smallTextSize);
      }
      scoreText.setTextColor(color);
      Utility.setFormattedText(scoreText, new Object[] {rank});

      PPImage iconImg = item.getIcon();
      tag.iconView.setBackgroundDrawable(iconImg.getIcon(new PPImage.OnImageLoadComplete() {

        @Override
        public void onImageLoadComplete(BitmapDrawable image) {
          notifyDataSetChanged();
        }
      }));

      if (item.isFriend()) {
        tag.badgeView.setImageResource(R.drawable.de);
      } else if (item.isRequested()) {
        tag.badgeView.setImageResource(R.drawable.dg);
      } else {
        tag.badgeView.setImageResource(R.drawable.dd);
      }
    }

    @Override
    protected void setItemContent(int pos, View view, Object item) {
      PPLB mrank = (PPLB) item;
      PPLBTag tag = (PPLBTag) view.getTag();

      if (tag == null) {
        tag = new PPLBTag(view);
        view.setTag(tag);
      }

      long rank = mrank.getRanking();
      int color = mrank.isMine() ? selectedColor : normalColor;

      TextView topText = tag.topText;
      topText.setText(mrank.getTopString());
      topText.setTextColor(color);

      TextView bottomText = tag.bottomText;
      bottomText.setTextColor(color);
      bottomText.setText(mrank.getBottomString(getContext()));

      TextView scoreText = tag.scoreText;
      // Rankings of 100 or more take largeTextSize and lower ones take smallTextSize; for example
      // rank 99 gets the small size and rank 100 the large one.
      if (rank >= 100) {
        scoreText.setTextSize(largeTextSize);
      } else {
        scoreText.setTextSize(smallTextSize);
      }
      scoreText.setTextColor(color);
      Utility.setFormattedText(scoreText, new Object[] {rank});

      PPImage iconImg = mrank.getIcon();
      // When a remote image finishes loading, the callback refreshes the whole list so the row
      // redraws with the loaded bitmap.
      tag.iconView.setBackgroundDrawable(iconImg.getIcon(new PPImage.OnImageLoadComplete() {

        @Override
        public void onImageLoadComplete(BitmapDrawable image) {
          notifyDataSetChanged();
        }
      }));

      // The badge order matters: a friend shows de even if a request is also marked, requested
      // non-friends show dg, and everyone else shows dd.
      if (mrank.isFriend()) {
        tag.badgeView.setImageResource(R.drawable.de);
      } else if (mrank.isRequested()) {
        tag.badgeView.setImageResource(R.drawable.dg);
      } else {
        tag.badgeView.setImageResource(R.drawable.dd);
      }
    }
  }

  /**
   * View holder stored as a row view's tag, so findViewById runs once per row view instead of on
   * every bind.
   */
  static class PPLBTag {
    final ImageView iconView;
    final ImageView badgeView;
    final TextView topText;
    final TextView bottomText;
    final TextView scoreText;

    PPLBTag(View view) {
      badgeView = (ImageView) view.findViewById(R.id.dj);
      iconView = (ImageView) view.findViewById(R.id.dF);
      topText = (TextView) view.findViewById(R.id.eT);
      bottomText = (TextView) view.findViewById(R.id.fi);
      scoreText = (TextView) view.findViewById(R.id.ft);
    }

  }

  /**
   * Section button for one period of the board's first event. Its selection follows the server's
   * default flag, and its label comes from getPeriodName using the period code.
   */
  class PerioidSectionItem implements SectionItem {
    ScoreBoardEventPeriod period;

    public PerioidSectionItem(ScoreBoardEventPeriod period) {
      this.period = period;
    }

    @Override
    public final boolean isSelected() {
      return period.isDefault();
    }

    @Override
    public final String getLabel() {
      return getPeriodName(period.getPeriodName());
    }

    @Override
    public final long getId() {
      return period.getPeriodSrl();
    }
  }

  /**
   * One ranker row. requested and friendAccepted are local marks set after the friend info screen
   * returns; they are layered over the server's friend flag.
   */
  class RankingMember implements PPLB {
    Ranker ranker;
    boolean requested = false;
    boolean friendAccepted = false;
    PPImage icon;
    String unit;

    public RankingMember(Ranker ranker, String unit) {
      this.ranker = ranker;
      // Each row builds its own PPUrlImage from the profile URL, using the placeholder and error
      // drawables loaded in bindViews, so bindViews must run before any row is created.
      this.icon = new PPUrlImage(placeholderImage, errorImage, ranker.getProfileImgUrl());
      this.unit = unit;
    }

    private String getUnit() {
      return unit;
    }

    @Override
    public final long getRanking() {
      return ranker.getRanking();
    }

    @Override
    public final String getScoreText() {
      return ranker.getScoreFmt();
    }

    @Override
    public final boolean isMine() {
      // myMemberId stays -1 unless initContent found a logged-in member.
      return ranker.getMemberId() == myMemberId;
    }

    @Override
    public final boolean isFriend() {
      // The row counts as a friend if the server reports Y, or if markAccepted was called while
      // this screen was open.
      return ranker.getFriendYn() == YN.Y || friendAccepted;
    }

    @Override
    public final boolean isRequested() {
      return requested;
    }

    public final Ranker getRanker() {
      return ranker;
    }

    public final void markRequested() {
      requested = true;
    }

    @Override
    public CharSequence getBottomString(Context context) {
      // Joins the formatted score and the unit with no space; for example "1,200" and "m" give
      // "1,200m".
      StringBuilder builder = new StringBuilder();
      builder.append(ranker.getScoreFmt()).append(unit);
      return builder.toString();
    }

    @Override
    public PPImage getIcon() {
      return icon;
    }

    @Override
    public CharSequence getTopString() {
      return ranker.getNickname();
    }

    public final void markAccepted() {
      friendAccepted = true;
    }
  }

  interface SectionItem {
    public boolean isSelected();

    public String getLabel();

    public long getId();
  }

  /**
   * Sentinel county meaning "use the device area name if known, else county 9999"; see
   * buildLeaderboardParam and updateCountyTitle.
   */
  static final int DEFAULT_COUNTY = -100;

  /**
   * The current query. buildLeaderboardParam rebuilds it before each request, and the load-more
   * callbacks also send it.
   */
  LeaderboardParam leaderboardParam;
  ViewSwitcher switcher;
  ImageView headerIcon;
  PagingList<Ranker> totalRankers, friendRankers;
  PPLBAdapter friendAdapter, totalAdapter;
  /** The list whose row opened the friend info screen; LIST_POSITION indexes it. */
  PPLBAdapter clickedAdapter;
  RoundedRectListView friendList, totalList;
  TextView totalCountText, friendCountText;
  PPTitle title;
  long appId;
  App app;

  String countFormat;
  BitmapDrawable placeholderImage;
  BitmapDrawable errorImage;
  Button[] periodButtons;

  Button geoButton;
  TextView periodText;

  /**
   * Same value as the dialog id shown for the player's own row.
   */
  final int geoDialogId = 56;

  /**
   * Member ids that were sent a friend request from this screen; showRankers marks the matching
   * rows again each time it rebuilds the total list. doneFriendIds is cleared on each rebuild.
   */
  HashSet<Long> requestedFriendIds = new HashSet<Long>();
  HashSet<Long> doneFriendIds = new HashSet<Long>();

  int sortOrder = 0;
  /**
   * -1 means no period was chosen; buildLeaderboardParam sends periodSrl only when it is 0 or
   * more. applyScores overwrites it with the period of each response.
   */
  long periodSrl = -1;

  /**
   * Region state: DEFAULT_COUNTY, 0, 9999 or a specific county serial. It is set by the geo setup
   * and by the district picker result.
   */
  int countySrl = DEFAULT_COUNTY;
  String areaName = null;
  long boardSrl = -1;
  boolean useGeo = false;
  String boardName = "";

  /**
   * Field initializers run once, when the activity object is built, so these two fields record the
   * login state at that moment and don't follow later logins.
   */
  boolean anonymousLogin = isAnonymousUser();
  boolean loggedIn = PPCore.getInstance().isLoggedIn();

  long myMemberId = -1;
  long myRanking = -1;
  long totalRankCount = -1;
  boolean whiteLabelTop = false;

  /**
   * Guards the one-time geo button setup, so repeated score responses don't run it again.
   */
  AtomicBoolean geoInitialized = new AtomicBoolean(false);

  /**
   * SNS result handler passed to SnsLoginHelper and to the SNS dialogs. For an anonymous user,
   * both success and failure end the white-label flow.
   */
  private SnsLoginAdapter snsLoginCallback = new SnsLoginAdapter() {

    @Override
    public final void onLoginSuccess() {
      if (anonymousLogin) {
        finishWhiteLabel(PPLeaderBoard.this);
      }
    }

    @Override
    public final void onLoginFailure() {
      if (anonymousLogin) {
        finishWhiteLabel(PPLeaderBoard.this);
      }
    }

    @Override
    public final String getLoginInfo() {
      String msg = "";
      // The share text is built only after reloadLeaderboard has stored app and the player has a
      // positive rank; otherwise it is the empty string. A calcPercentage result above 50 picks
      // string fS, otherwise fT.
      if (app != null && myRanking > 0) {
        int resId = Utility.calcPercentage(myRanking, totalRankCount) > 50 ? R.string.fS : R.string.fT;
        msg =
          getString(resId, app.getAppTitle(), myRanking, Utility.getProgressLabel(myRanking, totalRankCount, getResources()), Integer
              .valueOf(Utility.toDisplayPercent(myRanking, totalRankCount)), app.getShortShopUrl());
      }
      return msg;
    }
  };

  final String TOTAL_KEY = "total";
  final String FRIEND_KEY = "frnd";
  final String APP_KEY = "app";

  /**
   * Builds the list dialog behind dialog id 3. The resource array and the services array are
   * chosen together, so the clicked index maps to the matching service: Weibo and Kaixin in
   * Chinese SNS mode, otherwise Facebook and Twitter.
   */
  private Dialog createSnsLoginDialog(final SnsLoginAdapter loginAdapter) {

    int resId;
    final SnsService[] services;

    if (PPCore.getInstance().isUsingChineseSNS()) {
      resId = R.array.e;
      services = new SnsService[] {SnsService.WEIBO, SnsService.KAIXIN};
    } else {
      resId = R.array.d;
      services = new SnsService[] {SnsService.FB, SnsService.TWT};
    }
    return UIHelper.createListDialog(this, R.string.gO, resId, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {

        SnsService snsService = services[which];
        // A service that is already connected goes straight to posting. Otherwise login starts
        // with request 1123401, and its result comes back through
        // SnsLoginHelper.handleActivityResult.
        if (snsService == null || PPCore.getInstance().isSnsConnected(snsService)) {
          UIHelper.startPostOnSns(PPLeaderBoard.this, snsService, loginAdapter);
        } else {
          SnsLoginHelper.startSnsLogin(PPLeaderBoard.this, snsService, 1123401);
        }
      }
    });
  }

  /**
   * Builds one section button. FILL_PARENT width with weight 1 makes the buttons share the row
   * equally. The item id is stored as the tag, boxed as a Long, and the click listener reads it
   * back.
   */
  private Button createSectionButton(View.OnClickListener listener, final SectionItem item, int resId) {
    Button button = new Button(this);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.weight = 1;
    button.setLayoutParams(lp);
    button.setText(item.getLabel());
    button.setTextAppearance(getApplicationContext(), R.style.Y);
    button.setEllipsize(TextUtils.TruncateAt.END);
    button.setSingleLine(true);
    button.setTag(item.getId());
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getApplicationContext().getResources().getDimensionPixelSize(R.dimen.e));

    button.setBackgroundResource(resId);

    if (item.isSelected()) {
      button.setSelected(true);
    }
    button.setOnClickListener(listener);

    return button;
  }

  /**
   * Composite request for the first page (offset 0) under the current leaderboardParam. The total
   * ranking is always included under "total", the friend ranking under "frnd" when friends is
   * true, and app info under "app" when the second flag is true. The total and friend items share
   * the same params map.
   */
  private CompositeUrlRequest buildCompositeRequest(boolean friends, boolean incoemplete) {

    CompositeUrlRequest request = new CompositeUrlRequest(HttpMethod.GET);
    PagingParam startPaging = new PagingParam(0L);

    Map<String, Object> params = leaderboardParam.toMap();
    params.putAll(startPaging.toMap());

    CompositeReqItem totalGlobal = new CompositeReqItem(TOTAL_KEY, RequestFactory.APP_LB_GLOBAL_LOGIN, params);
    request.addReqItem(totalGlobal);

    if (friends) {
      CompositeReqItem friendGlobal = new CompositeReqItem(FRIEND_KEY, RequestFactory.APP_LB_FRIEND, params);
      request.addReqItem(friendGlobal);
    }

    if (incoemplete) {
      CompositeReqItem incompApp =
        new CompositeReqItem(APP_KEY, RequestFactory.APP_INFO, Util.newMap("app_id", appId, "device_cd", "ANDROID"));
      request.addReqItem(incompApp);
    }
    return request;
  }

  /**
   * Maps a period code to the string resource pp_lb_period_<code>; for example the code "week"
   * looks up pp_lb_period_week. Every code the server sends needs such a resource.
   */
  private String getPeriodName(String code) {
    String name = "pp_lb_period_" + code;
    int resId = getResources().getIdentifier(name, "string", getApplicationContext().getPackageName());

    return getString(resId);
  }

  /**
   * Applies a total-ranking response. It stores the rank, the total count and the response's
   * period, refills the total list, sets up the geo button once, builds the section buttons once,
   * and refreshes the region title and the own-rank panel.
   */
  private void applyScores(Scores scores) {
    myRanking = scores.getMyRanking();
    totalRankCount = scores.getRankers().getTotal();

    periodSrl = scores.getPeriodSrl();

    showRankers(scores, totalRankCount);


    useGeo = YN.getBoolean(scores.getBoard().getUseGeoYn());
    boardName = scores.getBoard().getName();

    // Runs on the first response from a geo board only. If the device area name is known, the
    // county stays DEFAULT_COUNTY; without one it becomes 9999.
    if (useGeo && !geoInitialized.getAndSet(true)) {
      geoButton.setVisibility(View.VISIBLE);

      areaName = PPCore.getInstance().getAreaName();
      if (areaName != null) {
        countySrl = DEFAULT_COUNTY;
      } else {
        countySrl = 9999;
      }

      geoButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          openDistrictSelect();
        }
      });
    }

    setTitleText(boardName);

    // Section buttons are built only from the first response; responses after a period or board
    // switch leave the existing buttons in place.
    if (!sectionsBuilt) {

      ScoreBoardEvent event = scores.getBoard().getActiveEvent();

      ArrayList<SectionItem> items = new ArrayList<SectionItem>();
      LinearLayout periodLayout = (LinearLayout) findViewById(R.id.dK);
      // An active event shows its start and end dates instead of section buttons.
      if (event != null) {
        Utility.setFormattedText(periodText, event.getStartDate(), event.getEndDate());
        periodText.setVisibility(View.VISIBLE);
      } else {
        setTitleText(boardName);

        // For the TapSonic target the buttons pick family boards. Otherwise they pick periods of
        // the first event, so the board must report at least one event here.
        if (Util.isTapSonic(PPCore.getInstance().getConfig().targetServer, appId)) {

          List<Leaderboard.FamilyBoard> familyBoards = scores.getBoard().getFamilies();
          if (familyBoards != null) {
            for (Leaderboard.FamilyBoard board : familyBoards) {
              items.add(new FamilySectionItem(board, boardSrl));
            }
          }

        } else {
          List<ScoreBoardEvent> events = scores.getBoard().getEvents();
          ScoreBoardEvent firstEvent = events.get(0);
          for (ScoreBoardEventPeriod period : firstEvent.getPeriod()) {
            items.add(new PerioidSectionItem(period));
          }
        }

        final BtnSelectProcessor processor;

        if (Util.isTapSonic(PPCore.getInstance().getConfig().targetServer, appId)) {
          processor = new BtnSelectProcessor() {
            @Override
            public void onSelected(long id) {
              if (boardSrl != id) {
                boardSrl = id;
                requestScores();
              }
            }
          };
        } else {
          processor = new BtnSelectProcessor() {
            @Override
            public void onSelected(long id) {
              if (periodSrl != id) {
                periodSrl = id;
                requestScores();
              }
            }
          };
        }

        // Non-TapSonic boards need at least two periods to show buttons, and TapSonic boards need
        // at least one family board. For example one period hides the row, while one family board
        // shows a single button.
        if (Util.isTapSonic(PPCore.getInstance().getConfig().targetServer, appId) || items.size() >= 2) {

          if (!Util.isTapSonic(PPCore.getInstance().getConfig().targetServer, appId) || items.size() != 0) {

            int count = items.size();
            periodButtons = new Button[count];

            View.OnClickListener listener = new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                // Selects only the clicked button, then passes its id tag to the processor, which
                // requests new scores only if the id differs from the current one.
                for (Button button : periodButtons) {
                  button.setSelected(button == v);
                }
                processor.onSelected((Long) v.getTag());
              }
            };

            for (int i = 0; i < count; i++) {
              SectionItem item = items.get(i);
              // Background by position: the first button gets dS, the last dY and the middle ones
              // dV. A single button counts as the first.
              int resId = R.drawable.dV;
              if (i == 0) {
                resId = R.drawable.dS;
              } else if (i == count - 1) {
                resId = R.drawable.dY;
              }

              Button button = createSectionButton(listener, item, resId);
              periodButtons[i] = button;
              periodLayout.addView(button);
            }
            periodLayout.invalidate();
          } else {
            periodLayout.setVisibility(View.GONE);
          }
        } else {
          periodLayout.setVisibility(View.GONE);
        }
      }
      sectionsBuilt = true;
    }

    // The region label taken from the server's county name is shown only while no specific region
    // has been picked.
    if (useGeo && (countySrl == 9999 || countySrl == DEFAULT_COUNTY)) {
      updateCountyTitle(scores.getCountyName(), null);
    }

    updateMyRanking(scores, myRanking, totalRankCount);
  }

  /**
   * Rebuilds the total list from a response: the count label, the rows with their request marks
   * applied again, and a load-more listener bound to this response's unit.
   */
  private void showRankers(Scores scores, long size) {

    // The plural form is picked by the count clamped to int, and then the long count is formatted
    // into it; a count of 1, for instance, picks the singular form.
    String textFormat = getApplicationContext().getResources().getQuantityString(R.plurals.l, Utility.clampToInt(size));
    totalCountText.setText(String.format(textFormat, size));

    totalRankers = scores.getRankers();
    final String unit = scores.getUnit();

    totalAdapter.clear();
    doneFriendIds.clear();

    for (Ranker ranker : totalRankers.getList()) {
      RankingMember rankingMember = new RankingMember(ranker, unit);
      if (requestedFriendIds.size() > 0) {
        if (requestedFriendIds.contains(rankingMember.getRanker().getMemberId())) {
          rankingMember.markRequested();
        }
      }
      totalAdapter.add(rankingMember);
    }

    // Load-more uses this response's next paging param and the current leaderboardParam. Only
    // pages fetched by load-more are filtered by isTopRanker; the first page is added as it is.
    totalAdapter.setPagingParam(totalRankers.nextPageParam());
    totalAdapter.setOnMoreListener(new OnMoreListener() {

      @Override
      public void onMore(final PagingParam paging) {
        PPCore.getInstance().listLeaderboardRankInGlobal(new WrappedApiCallback(totalAdapter.new MoreApiCallback<Ranker>() {

          @Override
          public void addItem(final List<Ranker> morePage) {
            for (Ranker ranker : morePage) {
              if (isTopRanker(ranker)) {
                totalAdapter.add(new RankingMember(ranker, unit));
              }
            }

          }
        }) {

          // Passes the page of rankers to the adapter's wrapped callback, then refreshes the
          // own-rank panel from the same response.
          private void notifyScores(Scores scores) {
            getOrignial().onSuccess(scores.getRankers());
            updateMyRanking(scores, scores.getMyRanking(), scores.getRankers().getTotal());
          }


          public void onSuccess(Object result) {
            notifyScores((Scores) result);
          }

        }, leaderboardParam, paging);
      }
    });

    totalAdapter.notifyDataSetChanged();

    // The no-result panel shows when the total is below 1.
    if (scores.getRankers().getTotal() < 1) {
      LinearLayout noresultlayout = (LinearLayout) findViewById(R.id.cV);
      noresultlayout.setVisibility(View.VISIBLE);
    } else {
      View noresultlayout = findViewById(R.id.cV);
      noresultlayout.setVisibility(View.GONE);
    }

  }

  /**
   * Fills the own-rank panel. The rank text uses scores.getMyRanking(), while the progress label
   * and the percent use the size and totalCount passed in. With no positive rank the panel is
   * hidden.
   */
  private void updateMyRanking(Scores scores, long size, long totalCount) {

    if (scores.getMyRanking() > 0) {
      TextView rankingText = (TextView) findViewById(R.id.dO);
      StringBuilder scoreText = new StringBuilder().append(scores.getMyRanking()).append(PPLeaderBoard.this.getString(R.string.gc)).append("\n").append(scores.getMyScoreFmt())
          .append(scores.getUnit());
      rankingText.setText(scoreText.toString());
      TextView progressText = (TextView) findViewById(R.id.dR);
      progressText.setText(Utility.getProgressLabel(size, totalCount, getResources()));
      TextView percentText = (TextView) findViewById(R.id.dP);
      Utility.setFormattedText(percentText, new Object[] {Integer.valueOf(Utility.toDisplayPercent(size, totalCount))});

      findViewById(R.id.gn).setVisibility(View.VISIBLE);

      if (PPCore.getInstance().isLoggedIn()) {
        // The profile image is fetched asynchronously and resized to the icon view's height and
        // width at the time it loads.
        ImageGetter.getImage(new ImageCallbackAdapter() {

          @Override
          public void onLoad(Bitmap bitmap) {
            ImageView profileIcon = (ImageView) findViewById(R.id.dN);
            BitmapDrawable drawable = new BitmapDrawable(ImageGetter.resize(bitmap, null, new int[] {profileIcon.getHeight(), profileIcon.getWidth()}));
            profileIcon.setBackgroundDrawable(drawable);
          }
        }, PPCore.getInstance().getLoginMember().getProfileImgUrl(), true);
      }

    } else {
      findViewById(R.id.gn).setVisibility(View.GONE);
    }

  }

  /**
   * Cutoff for load-more pages: rank 999 is kept and rank 1000 is dropped.
   */
  static boolean isTopRanker(Ranker ranker) {
    return ranker.getRanking() < 1000L;
  }

  /**
   * Builds section buttons from a response with the same rules as applyScores, using
   * buildSectionItems and createProcessor. It neither checks nor sets sectionsBuilt.
   */
  private void showSectionButtons(Scores scores) {
    ScoreBoardEvent event = scores.getBoard().getActiveEvent();
    LinearLayout periodLayout = (LinearLayout) findViewById(R.id.dK);
    if (event != null) {
      Utility.setFormattedText(periodText, event.getStartDate(), event.getEndDate());
      periodText.setVisibility(View.VISIBLE);
    } else {
      setTitleText(boardName);

      ArrayList<SectionItem> items = buildSectionItems(scores);
      final BtnSelectProcessor processor = createProcessor();

      if (!Util.isTapSonic(PPCore.getInstance().getConfig().targetServer, appId) && items.size() < 2) {
        periodLayout.setVisibility(View.GONE);
      } else if (!Util.isTapSonic(PPCore.getInstance().getConfig().targetServer, appId) || items.size() != 0) {
        int count = items.size();
        periodButtons = new Button[count];

        View.OnClickListener listener = new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            for (Button button : periodButtons) {
              button.setSelected(button == v);
            }
            processor.onSelected((Long) v.getTag());
          }
        };

        for (int i = 0; i < count; i++) {
          SectionItem item = items.get(i);
          int resId = R.drawable.dV;
          if (i == 0) {
            resId = R.drawable.dS;
          } else if (i == count - 1) {
            resId = R.drawable.dY;
          }

          Button button = createSectionButton(listener, item, resId);
          periodButtons[i] = button;
          periodLayout.addView(button);
        }
        periodLayout.invalidate();
      } else {
        periodLayout.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Uses the same item rules as applyScores: family boards for the TapSonic target, periods of the
   * first event otherwise.
   */
  private ArrayList<SectionItem> buildSectionItems(Scores scores) {

    ArrayList<SectionItem> items = new ArrayList<SectionItem>();
    if (Util.isTapSonic(PPCore.getInstance().getConfig().targetServer, appId)) {

      List<Leaderboard.FamilyBoard> familyBoards = scores.getBoard().getFamilies();

      if (familyBoards != null) {
        for (Leaderboard.FamilyBoard board : familyBoards) {
          items.add(new FamilySectionItem(board, boardSrl));
        }
      }
    } else {
      List<ScoreBoardEvent> events = scores.getBoard().getEvents();
      ScoreBoardEvent firstEvent = events.get(0);
      for (ScoreBoardEventPeriod period : firstEvent.getPeriod()) {
        items.add(new PerioidSectionItem(period));
      }
    }

    return items;
  }


  /**
   * Rebuilds the friend list like showRankers, but without request marks and without refreshing
   * the own-rank panel. The plural format is stored as the count view's tag before the total is
   * passed to Utility.setFormattedText.
   */
  private void applyFriendScores(Scores scores) {
    friendCountText.setTag(getApplicationContext().getResources().getQuantityString(R.plurals.k, Utility.clampToInt(scores.getRankers().getTotal())));

    friendRankers = scores.getRankers();
    final String unit = scores.getUnit();

    friendAdapter.clear();

    for (Ranker ranker : friendRankers.getList()) {
      friendAdapter.add(new RankingMember(ranker, scores.getUnit()));
    }

    friendAdapter.setPagingParam(friendRankers.nextPageParam());
    friendAdapter.setOnMoreListener(new OnMoreListener() {

      @Override
      public void onMore(final PagingParam paging) {

        PPCore.getInstance().listFriendRanking(new WrappedApiCallback(friendAdapter.new MoreApiCallback<Ranker>() {

          @Override
          public void addItem(final List<Ranker> morePage) {
            for (Ranker ranker : morePage) {
              if (isTopRanker(ranker)) {
                friendAdapter.add(new RankingMember(ranker, unit));
              }
            }
          }
        }) {


          private void notifyScores(Scores scores) {
            getOrignial().onSuccess(scores.getRankers());
          }

          @Override
          public void onSuccess(Object result) {
            notifyScores((Scores) result);
          }
        }, leaderboardParam, paging);

      }
    });

    friendAdapter.notifyDataSetChanged();

    Utility.setFormattedText(friendCountText, new Object[] {scores.getRankers().getTotal()});
  }

  /**
   * Looks up the views and loads the placeholder and error drawables that RankingMember needs. It
   * inserts the extra layout at index 0 of view go, wires the login and share buttons by member
   * type, and creates both adapters with auto height and with count views that hide when the list
   * is empty.
   */
  private void bindViews() {
    title = (PPTitle) findViewById(R.id.gl);
    countFormat = "%,d%s";

    placeholderImage = Utility.getDrawableFromResource(R.drawable.dn, getResources());
    errorImage = Utility.getDrawableFromResource(R.drawable.eP, getResources());

    View extraLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.al, null);
    ((ViewGroup) findViewById(R.id.go)).addView(extraLayout, 0);

    periodText = (TextView) findViewById(R.id.dL);
    geoButton = (Button) findViewById(R.id.gP);
    totalCountText = (TextView) findViewById(R.id.dV);
    friendCountText = (TextView) findViewById(R.id.dU);

    switcher = (ViewSwitcher) findViewById(R.id.dY);

    LinearLayout layout = (LinearLayout) findViewById(R.id.gm);
    layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), 0);

    Button btn = (Button) findViewById(R.id.dQ);

    // Anonymous members get a visible login button and a relabelled dQ button; both start member
    // merge, each with its own request code. For registered members dQ opens dialog 3, and
    // logged-out users get no listener.
    if (isAnonymousUser()) {
      Button loginBtn = (Button) findViewById(R.id.ae);
      loginBtn.setVisibility(View.VISIBLE);
      loginBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          UIHelper.startMemberMerge(PPLeaderBoard.this, 1123922, PPCore.getInstance().getLoginMember().getNickname());
        }
      });

      btn.setText(getString(R.string.fZ));

      btn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          UIHelper.startMemberMerge(PPLeaderBoard.this, 1123923, PPCore.getInstance().getLoginMember().getNickname());
        }
      });

    } else if (isRegisteredMember()) {
      btn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          showDialog(3);
        }
      });
    }

    OnItemClickListenerEx onFriedndClickListener = new OnItemClickListenerEx();
    OnItemClickListenerEx onTotalClickListener = new OnItemClickListenerEx();
    // These flags make the total list read totalAdapter and the friend list read friendAdapter
    // inside OnItemClickListenerEx.
    onFriedndClickListener.isFriendList = false;
    onTotalClickListener.isFriendList = true;

    friendList = (RoundedRectListView) findViewById(R.id.dS);
    friendAdapter = new PPLBAdapter(getApplicationContext());
    friendList.setAdapter(friendAdapter);
    friendAdapter.setListViewHeightAutoChange(friendList);
    friendAdapter.addEmptyGoneView(friendCountText);
    friendList.setOnItemClickListener(onFriedndClickListener);

    totalList = (RoundedRectListView) findViewById(R.id.dT);
    totalAdapter = new PPLBAdapter(getApplicationContext());
    totalList.setAdapter(totalAdapter);
    totalAdapter.setListViewHeightAutoChange(totalList);
    totalAdapter.addEmptyGoneView(totalCountText);
    totalList.setOnItemClickListener(onTotalClickListener);

    View loadingGroup = findViewById(R.id.gm);
    loadingGroup.setPadding(0, loadingGroup.getPaddingTop(), 0, loadingGroup.getPaddingBottom());
  }

  /**
   * Wires the login buttons the same way bindViews does.
   */
  private void bindLoginButtons() {
    Button btn = (Button) findViewById(R.id.dQ);

    if (isAnonymousUser()) {
      Button loginBtn = (Button) findViewById(R.id.ae);
      loginBtn.setVisibility(View.VISIBLE);
      loginBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          UIHelper.startMemberMerge(PPLeaderBoard.this, 1123922, PPCore.getInstance().getLoginMember().getNickname());
        }
      });

      btn.setText(getString(R.string.fZ));

      btn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          UIHelper.startMemberMerge(PPLeaderBoard.this, 1123923, PPCore.getInstance().getLoginMember().getNickname());
        }
      });

    } else if (isRegisteredMember()) {
      btn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          showDialog(3);
        }
      });
    }
  }

  /**
   * Both checks require a login, so a logged-out user is neither anonymous nor registered.
   */
  private static boolean isAnonymousUser() {
    return PPCore.getInstance().isLoggedIn() && PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y;
  }

  static boolean isRegisteredMember() {
    return PPCore.getInstance().isLoggedIn() && PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.N;
  }

  /**
   * Same one-time geo setup as in applyScores, but without the useGeo check.
   */
  private void applyGeoSetting() {
    if (!geoInitialized.getAndSet(true)) {
      geoButton.setVisibility(View.VISIBLE);

      areaName = PPCore.getInstance().getAreaName();
      if (areaName != null) {
        countySrl = DEFAULT_COUNTY;
      } else {
        countySrl = 9999;
      }

      geoButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          openDistrictSelect();
        }
      });
    }
  }

  /**
   * Full reload: clears both lists and fetches again. Logged-out users, judged by the loggedIn
   * field from construction time, get only the global ranking. Logged-in users get one composite
   * request that also asks for app info, and that includes friend rankings only for registered
   * members.
   */
  private void reloadLeaderboard() {
    showLoading();

    totalAdapter.clear();
    friendAdapter.clear();

    // Captured before the request, so the response is read with the same flag that decided whether
    // "frnd" was requested.
    final boolean registered = isRegisteredMember();

    if (!loggedIn) {
      friendAdapter.notifyDataSetChanged();
      PPCore.getInstance().listLeaderboardRankInGlobal(new NonLoggedInUserCallback(), leaderboardParam, new PagingParam(0L));
    } else {
      ApiCallbackAdapter callback = new ApiCallbackAdapter() {

        private void applyResponse(Map<String, CompositeRespItem> response) {

          // APP_KEY is present because reloadLeaderboard always asks for app info. getLoginInfo
          // needs app to be non-null.
          app = (App) response.get(APP_KEY).getResultObject();

          // Friend scores are applied before total scores, so the own-rank update and section
          // setup in applyScores run last.
          if (registered) {
            applyFriendScores((Scores) response.get(FRIEND_KEY).getResultObject());
          } else {
            friendAdapter.clear();
            friendAdapter.notifyDataSetChanged();
          }

          applyScores((Scores) response.get(TOTAL_KEY).getResultObject());
          hideLoading();
        }

        @Override
        public void onSuccess(Object result) {
          applyResponse((Map<String, CompositeRespItem>) result);
        }

        @Override
        public void onError(Throwable e) {
          handleError(e);
        }
      };

      PPCore.getInstance().executeCompositeReq(callback, buildCompositeRequest(registered, true), null);
    }
  }

  /**
   * Builds the query from the current state. With countySrl at DEFAULT_COUNTY the area name is
   * sent as the address if known, and county 9999 otherwise; countySrl 0 or a county serial is
   * sent as it is. A periodSrl of -1 is left out, while boardSrl and appId are always set.
   */
  final LeaderboardParam buildLeaderboardParam() {
    LeaderboardParam lbparams = new LeaderboardParam();

    switch (countySrl) {
      case DEFAULT_COUNTY:
        String areaName = PPCore.getInstance().getAreaName();
        if (areaName != null) {
          lbparams.setAddr(areaName);
        } else {
          lbparams.setCounty(9999L);
        }
        break;
      default:
        lbparams.setCounty(countySrl);
        break;
    }

    if (periodSrl >= 0) {
      lbparams.setPeriodSrl(periodSrl);
    }
    lbparams.setBoardSrl(boardSrl);
    lbparams.setAppId(appId);
    return lbparams;
  }

  /**
   * Fetches again after a section change, without asking for app info. The switcher flips forward
   * in onPrepare and flips back on both success and error.
   */
  private void requestScores() {

    leaderboardParam = buildLeaderboardParam();

    if (!loggedIn) {
      PPCore.getInstance().listLeaderboardRankInGlobal(new NonLoggedInUserCallback() {

        @Override
        public final void onScoresLoaded(Scores scores) {
          super.onScoresLoaded(scores);
          friendList.setVisibility(View.VISIBLE);
          totalList.setVisibility(View.VISIBLE);
          showPreviousPage();
        }

        @Override
        public void onError(Throwable e) {
          friendList.setVisibility(View.VISIBLE);
          totalList.setVisibility(View.VISIBLE);
          showPreviousPage();
          super.onError(e);
        }

        @Override
        public void onPrepare() {
          // Hides both lists while loading, so stale rows aren't shown.
          setupViews();

          friendList.setVisibility(View.GONE);
          totalList.setVisibility(View.GONE);
        }
      }, leaderboardParam, new PagingParam(0L));

    } else {
      // isRegisteredMember is checked here to build the request, and again when the response
      // arrives to decide whether to read "frnd".
      CompositeUrlRequest request = buildCompositeRequest(isRegisteredMember(), false);

      ApiCallbackAdapter callback = new ApiCallbackAdapter() {

        private void applyCompositeResponse(Map<String, CompositeRespItem> response) {
          if (isRegisteredMember()) {
            applyFriendScores((Scores) response.get(FRIEND_KEY).getResultObject());
          }
          applyScores((Scores) response.get(TOTAL_KEY).getResultObject());

          ScrollView scrollView = (ScrollView) findViewById(R.id.ec);
          // The scroll to the top is posted, so it runs after the refreshed lists have been laid
          // out.
          scrollView.post(new Runnable() {
            public void run() {
              scrollView.setSmoothScrollingEnabled(false);
              scrollView.scrollTo(0, 0);
            }
          });

          showPreviousPage();
          friendCountText.requestFocus();
        }

        @Override
        public void onPrepare() {
          setupViews();
        }

        @Override
        public void onSuccess(Object result) {
          applyCompositeResponse((Map<String, CompositeRespItem>) result);
        }

        @Override
        public void onError(Throwable e) {
          showPreviousPage();
          handleError(e);
        }
      };
      PPCore.getInstance().executeCompositeReq(callback, request, null);
    }
  }


  /**
   * Reaction to a section button click; it receives the button's item id.
   */
  interface BtnSelectProcessor {
    public void onSelected(long id);
  }

  /**
   * Returns the same processors as applyScores: for the TapSonic target a click switches boardSrl,
   * otherwise periodSrl. Each one requests scores only on an actual change.
   */
  private BtnSelectProcessor createProcessor() {

    final BtnSelectProcessor processor;

    if (Util.isTapSonic(PPCore.getInstance().getConfig().targetServer, appId)) {
      processor = new BtnSelectProcessor() {
        @Override
        public void onSelected(long id) {
          if (boardSrl != id) {
            boardSrl = id;
            requestScores();
          }
        }
      };
    } else {
      processor = new BtnSelectProcessor() {
        @Override
        public void onSelected(long id) {
          if (periodSrl != id) {
            periodSrl = id;
            requestScores();
          }
        }
      };
    }

    return processor;
  }

  /**
   * Sets the geo button label from countySrl. DEFAULT_COUNTY uses string av with the area name or
   * its default, 0 uses aw, 9999 keeps countryName, and any other value joins the country and city
   * with a space. When DEFAULT_COUNTY has no device area name the label is shown as it is;
   * otherwise it is wrapped in string cv.
   */
  private void updateCountyTitle(String countryName, String cityName) {
    String label = countryName;
    switch (countySrl) {
      case PPLeaderBoard.DEFAULT_COUNTY:
        label = getString(R.string.av, Utility.getAreaNameOrDefault(getResources()));
        break;
      case 0:
        label = getString(R.string.aw);
        break;
      case 9999:
        break;
      default:
        label = countryName + " " + cityName;
        break;
    }

    if (countySrl == DEFAULT_COUNTY && PPCore.getInstance().getAreaName() == null) {
      geoButton.setText(label);
    } else {
      geoButton.setText(getString(R.string.cv, label));
    }

  }

  /**
   * Opens the district picker with the current county; the pick comes back under request 1123304
   * together with the white-label flag.
   */
  private void openDistrictSelect() {
    Intent intent = new Intent(PPLeaderBoard.this, PPSelectDistrict.class);
    intent.putExtra("county_srl", countySrl);
    intent.putExtra("WHITELABEL", whiteLabel);
    startActivityForResult(intent, 1123304);
  }

  @Override
  final int getContentLayoutId() {
    return R.layout.ai;
  }

  @Override
  final boolean hasExtraBar() {
    return true;
  }

  @Override
  final void initContent() {


    // Binds the views first, because the following steps and reloadLeaderboard use them.
    bindViews();

    // getExtras() is used here without a null check, so the intent must carry extras including
    // APP_ID. BOARD supplies the board serial, geo flag and name; without it, BOARD_SRL supplies
    // only the serial and a generic title is shown.
    appId = getIntent().getExtras().getLong("APP_ID");
    LeaderboardMenu chosenLBM = (LeaderboardMenu) getIntent().getExtras().get("BOARD");

    if (chosenLBM != null) {
      boardSrl = chosenLBM.getBoardSrl();
      useGeo = chosenLBM.isUseGeo();
      boardName = chosenLBM.getMenuName();

      setTitleText(boardName);
    } else {
      boardSrl = getIntent().getExtras().getLong("BOARD_SRL");
      setTitleText(getString(R.string.cu));
    }

    if (PPCore.getInstance().isLoggedIn()) {
      myMemberId = PPCore.getInstance().getMemerId();
    }

    leaderboardParam = buildLeaderboardParam();
    reloadLeaderboard();
  }

  @Override
  protected final void loadData() {
    reloadLeaderboard();
  }

  @Override
  public final int getExtraLayoutId() {
    return R.layout.aj;
  }

  @Override
  final PPDelegate.UIType getUiType() {
    return PPDelegate.UIType.LEADERBOARD;
  }

  /**
   * Set by applyScores after the first response, so the section buttons aren't added twice.
   */
  private boolean sectionsBuilt = false;

  @Override
  final boolean canExit() {
    // True only when the WHITELABEL_TOP extra was set; onCreate reads it.
    return whiteLabelTop;
  }

  /**
   * Flips the switcher to its next child before a request; showPreviousPage flips it back.
   */
  protected final void setupViews() {
    switcher.showNext();
    findViewById(R.id.dY).requestLayout();
  }

  protected final void showPreviousPage() {

    findViewById(R.id.dW).invalidate();
    switcher.showPrevious();

    ScrollView scrollView = (ScrollView) findViewById(R.id.ec);
    if (scrollView != null) {
      scrollView.setSmoothScrollingEnabled(false);
      // Posted, so the scroll runs after any pending layout pass.
      scrollView.post(new Runnable() {
        public void run() {
          scrollView.scrollTo(0, 0);
        }
      });
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // SNS login results are consumed first and return early, which also skips super.
    boolean hasHandled = SnsLoginHelper.handleActivityResult(requestCode, resultCode, data, this, snsLoginCallback);
    if (hasHandled) {
      return;
    }

    // -1 is Activity.RESULT_OK; the request codes below act only on success.
    if (resultCode == -1) {
      switch (requestCode) {
        case 1123304:
          District district = (District) data.getExtras().getSerializable("county");
          // The district serial chooses the mode: -100 means DEFAULT_COUNTY, 0 and 9999 are kept,
          // and anything else takes the county serial and puts the district and county names in
          // the title. The query is rebuilt before the reload.
          countySrl = district.getCountySrl();
          switch (district.getDistrictSrl()) {
            case PPLeaderBoard.DEFAULT_COUNTY:
              countySrl = PPLeaderBoard.DEFAULT_COUNTY;
              updateCountyTitle(null, null);
              break;
            case 0:
              countySrl = 0;
              updateCountyTitle(district.getDistrictName(), null);
              break;
            case 9999:
              countySrl = 9999;
              updateCountyTitle(district.getDistrictName(), null);
              break;
            default:
              countySrl = district.getCountySrl();
              updateCountyTitle(district.getDistrictName(), district.getCountyName());
              break;
          }
          leaderboardParam = buildLeaderboardParam();
          reloadLeaderboard();
          break;
        // After a member merge started from the login button, opens the friends-of-friends screen
        // and ends the white-label flow.
        case 1123922: {
          Intent intent = new Intent(PPLeaderBoard.this, PPFriendsFriends.class);
          startActivityForResult(intent, 1123777);
          finishWhiteLabel(PPLeaderBoard.this);
          break;
        }
        // After a merge started from the dQ button, ends the white-label flow and opens the Me
        // tab.
        case 1123923:
          finishWhiteLabel(PPLeaderBoard.this);
          UIHelper.openMainTab(PPLeaderBoard.this, BrareNoMain.TabId.Me);
          break;
        case 1123928: {
          // Shows the display nickname again, then reloads so the lists match the new account
          // state.
          TextView profileIdText = (TextView) findViewById(R.id.gs);
          if (profileIdText != null) {
            try {
              Context context = getApplicationContext();
              profileIdText.setText(UIHelper.getNicknameForDisplay());
            } catch (Exception e) {

            }
          }
          reloadLeaderboard();
          break;
        }

        // After a merge started from the own-row confirm dialog, continues to the SNS dialog.
        case 1123929: {
          showDialog(3);
          break;
        }

      }
    }

    super.onActivityResult(requestCode, resultCode, data);
    // This runs after super and whatever the resultCode is. A returned id of 0 means nothing
    // changed, and a missing position (-1) skips the update. The returned position indexes
    // the list the row was opened from.
    if (requestCode == 1124002) {
      if (data != null) {
        int position = data.getIntExtra("LIST_POSITION", -1);
        if (position >= 0) {
          long requestedId = data.getLongExtra("REQUEST_FRIEND", 0);

          if (requestedId != 0) {
            requestedFriendIds.add(requestedId);
          }

          long acceptedId = data.getLongExtra("DONE_REQUEST_FRIEND", 0);
          if (acceptedId != 0) {
            doneFriendIds.add(acceptedId);
          }

          // The row is marked in place and redrawn only when an id came back. Requested ids also
          // stay in requestedFriendIds, so a later rebuild of the total list keeps the mark.
          PPLB mrank = (PPLB) clickedAdapter.getItem(position);
          if (mrank != null) {
            if (requestedId != 0) {
              ((RankingMember) mrank).markRequested();
            }

            if (acceptedId != 0) {
              ((RankingMember) mrank).markAccepted();
            }

            if (requestedId != 0 || acceptedId != 0) {
              clickedAdapter.notifyDataSetChanged();
            }
          }

        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Extras may be absent here; without them whiteLabelTop stays false.
    if (getIntent().getExtras() != null) {
      whiteLabelTop = getIntent().getExtras().getBoolean("WHITELABEL_TOP", false);
    }
  }

  /**
   * Dialog ids: 3 builds this class's SNS list dialog, 2 builds UIHelper's SNS login dialog, and
   * 56 builds the own-row confirm dialog. On the positive button of 56, an anonymous member goes
   * to member merge with request 1123929, which shows dialog 3 on success; any other member gets
   * dialog 3 directly.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog = null;

    if (dialogId == 3) {
      dialog = createSnsLoginDialog(snsLoginCallback);
    } else if (dialogId == 2) {
      dialog = UIHelper.createSnsLoginDialog(this, snsLoginCallback);
    }
    else if (dialogId == 56) {
      return UIHelper.createConfirmDialog(this, getString(R.string.gP), true, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              if (isAnonymousUser()) {
                UIHelper.startMemberMerge(PPLeaderBoard.this, 1123929, PPCore.getInstance().getLoginMember().getNickname());
              } else {
                showDialog(3);
              }
              break;
          }
        }
      }, R.string.aj);
    } else {
      dialog = super.onCreateDialog(dialogId);
    }
    return dialog;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }
}
