/*
 * Shows a conversation with one member as a scrolling list of date separators and message bubbles,
 * and lets the user send new messages. onCreate reads the member id and name from the intent,
 * wires up the list, input box and buttons, shows a prefilled compose dialog when an "ETC" extra
 * is present, and starts the first load. MessageApiCallback turns each response into MessageItem
 * rows: a normal load appends them, while a pull-to-refresh puts them ahead of the rows already
 * shown. Each response also updates `before`, which is the cursor passed with the next request. A
 * successful send clears the list and reloads from a null cursor.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.DailyMessages;
import com.brareno.core.internal.model.Message;
import com.brareno.core.internal.model.Messages;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PullToRefreshListView;
import com.brareno.ui.widget.image.PPImageCallback;
import com.brareno.ui.widget.image.PPUrlImage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class PPMessageList extends PPLoadingActivity {
  /**
   * Row model for the adapter; its fields are set once in a constructor and never changed.
   */
  private static class MessageItem {
    final Type type;
    final CharSequence name;
    final CharSequence appTitle;
    final CharSequence time;
    final CharSequence content;

    /**
     * Date-separator row. Name, appTitle and content stay null, so for DATE items only time may be
     * read.
     */
    MessageItem(CharSequence time) {
      type = Type.DATE;
      name = null;
      appTitle = null;
      this.time = time;
      content = null;
    }

    /**
     * fromMe picks BYME or BYFRIEND, which decides the layout and view holder that getView uses
     * for the row.
     */
    MessageItem(boolean fromMe, CharSequence name, CharSequence content, CharSequence time, CharSequence appTitle) {
      this.type = fromMe ? Type.BYME : Type.BYFRIEND;
      this.name = name;
      this.appTitle = appTitle;
      this.time = time;
      this.content = content;
    }
  }

  /**
   * Row kinds. Each kind maps to exactly one layout and one holder class in getView.
   */
  enum Type {
    BYME, BYFRIEND, DATE
  }

  /**
   * Holder for a date-separator row. It is stored as the view's tag so getView can tell whether a
   * recycled view fits a DATE item.
   */
  class DateTag {
    final TextView dateView;

    DateTag(View v) {
      dateView = (TextView)v.findViewById(R.id.bq);
    }
  }

  /**
   * Holder shared by both message row kinds; it looks up the time, title and content views once
   * per inflated row.
   */
  class CommonTag {
    final TextView timeView;
    final TextView titleView;
    final TextView contentView;

    CommonTag(View v) {
      this.timeView = (TextView)v.findViewById(R.id.bq);
      this.titleView = (TextView)v.findViewById(R.id.dp);
      this.contentView = (TextView)v.findViewById(R.id.eL);
    }

    void bind(MessageItem item) {
      // The title is the format string R.string.do_ filled with the item's app title;
      // String.format prints a null appTitle as "null".
      titleView.setText(String.format(getString(R.string.do_), item.appTitle));
      contentView.setText(item.content);
      // item.time must not be null, because toString is called on it before formatTime reparses
      // it.
      timeView.setText(formatTime(item.type, item.time.toString()));
    }
  }

  /**
   * Adds no views of its own. It exists as a separate class so the instanceof checks in getView
   * can tell own-message rows from friend rows.
   */
  class MeTag extends CommonTag {
    MeTag(View v) {
      super(v);
    }

  }

  /**
   * Holder for a friend's message row, adding the sender name and avatar views.
   */
  class FriendTag extends CommonTag {
    final TextView nameView;
    final ImageView iconView;

    public FriendTag(View v) {
      super(v);
      iconView = (ImageView)v.findViewById(R.id.dF);
      // The avatar is cached on the activity: until friendIcon is set, each new holder builds a
      // PPUrlImage from friendImageUrl with defaultIcon and errorIcon and uses whatever getIcon
      // returns. Once the cache is filled, later holders use it directly without a new load.
      if (friendIcon == null) {
        BitmapDrawable defDrawable = defaultIcon;
        BitmapDrawable errDrawable = errorIcon;
        PPUrlImage urlImage = new PPUrlImage(defDrawable, errDrawable, friendImageUrl);
        iconView.setBackgroundDrawable(urlImage.getIcon(new PPImageCallback() {
          @Override
          public void onImageLoaded(BitmapDrawable image) {
            // Only this holder's view is updated directly; invalidate asks the list to redraw the
            // other visible rows.
            friendIcon = image;
            iconView.setBackgroundDrawable(friendIcon);
            listView.invalidate();
          }
        }));
      } else {
        iconView.setBackgroundDrawable(friendIcon);
      }
      nameView = (TextView)v.findViewById(R.id.eT);
    }

    @Override
    final void bind(MessageItem item) {
      super.bind(item);
      // Every friend row shows memberName, as set when the rows were built, not a name taken from
      // the message.
      nameView.setText(item.name);
    }

  }

  class LoadingTag {
    private LoadingTag() {
    }
  }

  /**
   * getView is fully overridden, so the layout given to the super constructor is not used to
   * inflate rows.
   */
  class MessageAdapter extends ArrayAdapter<MessageItem> {

    public MessageAdapter(Context context) {
      super(context, R.layout.aT);
    }

    @Override
    public int getCount() {
      return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // While hasHeader is false, as it is initialized, position maps straight to the item index.
      // When it is true, position 0 belongs to a header and item 0 sits at position 1.
      MessageItem message = (MessageItem)this.getItem(position - (hasHeader ? 1 : 0));
      View recycleView = convertView;

      // A recycled view is reused only when its holder class matches the item type. For example, a
      // recycled DateTag view offered for a BYME item falls through, and a new aW layout is
      // inflated.
      if (recycleView != null) {
        Object tagObj = recycleView.getTag();

        if (tagObj instanceof DateTag && message.type == Type.DATE) {
          DateTag dateTag = (DateTag)tagObj;
          dateTag.dateView.setText(formatTime(message.type, message.time.toString()));
          return recycleView;
        } else if (tagObj instanceof FriendTag && message.type == Type.BYFRIEND) {
          FriendTag friendTag = (FriendTag)tagObj;
          friendTag.bind(message);
          return recycleView;
        } else if (tagObj instanceof MeTag && message.type == Type.BYME) {
          MeTag meTag = (MeTag)tagObj;
          meTag.bind(message);
          return recycleView;
        }
      }

      // New rows are inflated with no parent, and the holder is stored as the tag for later
      // recycle checks.
      if (message.type == Type.DATE) {
        recycleView = inflater.inflate(R.layout.aS, null);
        DateTag tag = new DateTag(recycleView);
        tag.dateView.setText(formatTime(message.type, message.time.toString()));
        recycleView.setTag(tag);
      } else if (message.type == Type.BYME) {
        recycleView = inflater.inflate(R.layout.aW, null);
        MeTag tag = new MeTag(recycleView);
        tag.bind(message);
        recycleView.setTag(tag);
      } else {
        recycleView = inflater.inflate(R.layout.aT, null);
        FriendTag tag = new FriendTag(recycleView);
        tag.bind(message);
        recycleView.setTag(tag);
      }

      return recycleView;
    }
  }

  /**
   * Id used with showDialog; onCreateDialog builds the matching confirm dialog.
   */
  final int DIALOG_EMPTY_MESSAGE = 346;
  /**
   * Sets the height, in lines, of the compose dialog's text box.
   */
  private final int MAX_LINES = 4;
  private final int MAX_LENGTH = 150;

  private MessageApiCallback apiCallback;

  private LayoutInflater inflater;
  private View footerView;
  private boolean hasHeader = false;
  MessageAdapter adapter;
  PullToRefreshListView listView;
  LinearLayout loadingView;
  Button sendButton;
  EditText inputView;
  /**
   * Paging cursor from the last response. While it is null, pull-to-refresh does nothing, and a
   * request is made with a null cursor.
   */
  Date before = null;
  /**
   * Avatar shared by all FriendTag holders; it is filled by the first image-load callback.
   */
  Drawable friendIcon = null;
  String friendImageUrl;
  String memberName;
  long memberId;
  BitmapDrawable defaultIcon, errorIcon;
  /**
   * True from a pull-to-refresh until its response arrives. It tells the callback to put rows at
   * the front instead of the end.
   */
  boolean refreshing = false;

  /**
   * Asks PPCore for this member's messages at the current cursor; the rows are added later in
   * apiCallback. The notifyDataSetChanged here only redraws what is already in the adapter.
   */
  private void loadMessages() {
    PPCore.getInstance().getMessage(apiCallback, this.memberId, before);
    adapter.notifyDataSetChanged();
  }

  /**
   * Replaces any existing filters with a single 150-character LengthFilter, so input past that
   * length is dropped as it is typed.
   */
  private static void limitLength(EditText view) {
    InputFilter[] filterArray = new InputFilter[1];
    filterArray[0] = new InputFilter.LengthFilter(150);
    view.setFilters(filterArray);
  }

  @Override
  public void hideLoading() {
    loadingView.setVisibility(View.GONE);
  }

  @Override
  public void showLoading() {
    loadingView.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The content view must be set before any findViewById call below.
    setContentView(R.layout.at);

    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    apiCallback = new MessageApiCallback();
    // The intent must carry extras, or getExtras returns null here; a missing MEMBER_ID reads as
    // 0.
    memberId = getIntent().getExtras().getLong("MEMBER_ID");
    memberName = getIntent().getExtras().getString("MEMBER_NAME");

    inflater = LayoutInflater.from(this.getApplicationContext());

    footerView = inflater.inflate(R.layout.aV, null);
    footerView.setTag(Integer.valueOf(1));
    adapter = new MessageAdapter(this.getApplicationContext());
    listView = (PullToRefreshListView)findViewById(R.id.eO);
    listView.setClickable(false);
    listView.setFocusable(false);
    listView.setDivider(null);

    listView.setAdapter(adapter);

    loadingView = (LinearLayout)findViewById(R.id.ee);

    listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Without a cursor there is no older page to ask for, so the pull does nothing.
        if (before != null) {
          showLoading();
          // refreshing is set before the request so that the callback sees it.
          refreshing = true;
          loadMessages();
        }
      }

    });

    inputView = (EditText)findViewById(R.id.eS);
    limitLength(inputView);
    inputView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // On Enter key-down the current text is sent. Returning false lets the EditText still
        // handle the key.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            sendMessage(inputView.getText().toString());
          }
        }
        return false;
      }
    });
    // When an ETC extra is present, a compose dialog opens prefilled with it, and the text is sent
    // with the intent's APP_ID.
    final String etcMessage = getIntent().getExtras().getString("ETC");
    if (etcMessage != null) {
      final long appId = getIntent().getExtras().getLong("APP_ID");

      AlertDialog alertDialog = new AlertDialog.Builder(PPMessageList.this).create();
      alertDialog.setTitle(getString(R.string.dj));
      final EditText text = new EditText(PPMessageList.this);
      text.append(etcMessage);
      text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      text.setImeOptions(EditorInfo.IME_ACTION_DONE);
      text.setMaxLines(MAX_LINES);
      // setLines fixes the box at MAX_LINES rows, while setMaxLines keeps it from growing past
      // that.
      text.setLines(MAX_LINES);
      limitLength(text);
      text.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          // Enter hides the keyboard and consumes the key, so no newline is inserted even though
          // the input type allows multiple lines.
          if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
              return true;
            }
          }
          return false;
        }
      });
      alertDialog.setView(text);
      alertDialog.setButton(PPMessageList.this.getString(R.string.aj), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Sends the dialog text with appId. Blank text leads to the empty-message dialog
          // instead.
          sendMessageWithAppId(text.getText().toString(), appId);
        }
      });
      alertDialog.setButton2(PPMessageList.this.getString(R.string.Q), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      alertDialog.show();
    }
    sendButton = ((Button)findViewById(R.id.eR));
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendMessage(inputView.getText().toString());
      }
    });

    ((ImageButton)this.findViewById(R.id.gt)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View paramView) {
        // Shows the dashboard and then closes, which also sets this activity's result code.
        UIHelper.closeAndShowDashboard(PPMessageList.this);
        PPMessageList.this.close();
      }
    });
    // The placeholder icons are loaded before the first request, so FriendTag holders built from
    // any response find them set.
    defaultIcon = Utility.getDrawableFromResource(R.drawable.dn, getResources());
    errorIcon = Utility.getDrawableFromResource(R.drawable.eP, getResources());

    loadMessages();
  }

  /**
   * Builds the same compose dialog that onCreate shows, for any context. The dialog is returned
   * unshown, so the caller must show it.
   */
  private Dialog createMessageDialog(Context context, String etcMessage, final long appId) {
    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle(context.getString(R.string.dj));
    final EditText text = new EditText(context);
    text.append(etcMessage);
    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    text.setImeOptions(EditorInfo.IME_ACTION_DONE);
    text.setMaxLines(MAX_LINES);
    text.setLines(MAX_LINES);
    limitLength(text);
    text.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
          }
        }
        return false;
      }
    });
    alertDialog.setView(text);
    alertDialog.setButton(context.getString(R.string.aj), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        sendMessageWithAppId(text.getText().toString(), appId);
      }
    });
    alertDialog.setButton2(context.getString(R.string.Q), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    return alertDialog;
  }

  @Override
  protected final void loadData() {

  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_EMPTY_MESSAGE:
        // The OK action dismisses the dialog and clears the main input box. Android caches dialogs
        // created through onCreateDialog by id, so this dialog is built only once.
        dialog = UIHelper.createConfirmDialog(this, getString(R.string.aT), false, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            inputView.setText("");
          }
        }, R.string.aj);
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public final void close() {
    // The result code is set before the base close so that it is in place when the activity
    // finishes.
    setResult(1123899);
    super.close();
  }

  /**
   * Parses time with the pattern R.string.dl, then reformats it with dm for date rows and dn for
   * message rows. Text that does not parse yields an empty string.
   */
  private String formatTime(Type type, String time) {
    Date date = null;
    String formatTime = "";
    try {
      date = new SimpleDateFormat(getString(R.string.dl)).parse(time);
      if (type == Type.DATE) {
        formatTime = new SimpleDateFormat(getString(R.string.dm)).format(date);
      } else {
        formatTime = new SimpleDateFormat(getString(R.string.dn)).format(date);
      }
    } catch (ParseException e) {
    }

    return formatTime;
  }

  /**
   * Receives getMessage responses and is shared by every load this activity makes.
   */
  class MessageApiCallback extends ApiCallbackAdapter {

    private void handleMessages(Messages messages) {
      friendImageUrl = messages.getFriendProfileImgUrl();
      MessageAdapter temp = new MessageAdapter(getApplicationContext());
      if (refreshing) {
        for (DailyMessages dailyMessages : messages.getMessages()) {
          temp.add(new MessageItem(Utility.formatDate(dailyMessages.getDate())));
          for (Message message : dailyMessages.getList()) {
            temp
                .add(new MessageItem(!message.isReceive(), memberName, message.getMessageContent(), Utility.formatDate(message.getCrtDt()), message.getAppTitle()));
          }
        }
        for (int i = temp.getCount() - 1; i >= 0; i--) {
          adapter.insert(temp.getItem(i), 0);
        }
        listView.setSelection(1);
        refreshing = false;
      } else {
        for (DailyMessages dailyMessages : messages.getMessages()) {
          adapter.add(new MessageItem(Utility.formatDate(dailyMessages.getDate())));
          for (Message message : dailyMessages.getList()) {
            adapter
                .add(new MessageItem(!message.isReceive(), memberName, message.getMessageContent(), Utility.formatDate(message.getCrtDt()), message.getAppTitle()));
          }
        }
        listView.setSelection(adapter.getCount());
      }
      before = messages.getBefore();
      listView.onRefreshComplete(before);
      hideLoading();
    }

    @Override
    public void onError(Throwable e) {
      hideLoading();
      UIHelper.showSimpleAlert(PPMessageList.this, getString(R.string.aS));
      listView.onRefreshComplete();
    }

    /**
     * The result must be a Messages. Each day adds one date row followed by its messages, and
     * isReceive is negated so received messages become BYFRIEND rows.
     */
    @Override
    public void onSuccess(Object result) {
      Messages messages = (Messages)result;
      friendImageUrl = messages.getFriendProfileImgUrl();
      MessageAdapter temp = new MessageAdapter(getApplicationContext());
      if (refreshing) {
        for (DailyMessages dailyMessages : messages.getMessages()) {
          temp.add(new MessageItem(Utility.formatDate(dailyMessages.getDate())));
          for (Message message : dailyMessages.getList()) {
            temp
                .add(new MessageItem(!message.isReceive(), memberName, message.getMessageContent(), Utility.formatDate(message.getCrtDt()), message.getAppTitle()));
          }
        }
        // Inserting at index 0 from the last row back keeps the page in its own order ahead of the
        // old rows. For example, temp [D, a, b] is inserted as b, then a, then D, giving D, a, b,
        // and then the older rows.
        for (int i = temp.getCount() - 1; i >= 0; i--) {
          adapter.insert(temp.getItem(i), 0);
        }
        // After a refresh the list jumps to position 1 rather than to the bottom.
        listView.setSelection(1);
        refreshing = false;
      } else {
        for (DailyMessages dailyMessages : messages.getMessages()) {
          adapter.add(new MessageItem(Utility.formatDate(dailyMessages.getDate())));
          for (Message message : dailyMessages.getList()) {
            adapter
                .add(new MessageItem(!message.isReceive(), memberName, message.getMessageContent(), Utility.formatDate(message.getCrtDt()), message.getAppTitle()));
          }
        }
        // A normal load scrolls to the end so that the newest rows are in view.
        listView.setSelection(adapter.getCount());
      }
      // The cursor comes from every response and is handed to the list as it finishes its refresh
      // state.
      before = messages.getBefore();
      listView.onRefreshComplete(before);
      hideLoading();
    }
  }

  /**
   * Blank or whitespace-only text shows the empty-message dialog and nothing is sent. Str must not
   * be null, because trim is called on it.
   */
  public final void sendMessage(String Str) {
    String message = Str;
    if (message.trim().equals("")) {
      showDialog(DIALOG_EMPTY_MESSAGE);
    } else {
      showLoading();
      PPCore.getInstance().sendMessage(new ApiCallbackAdapter() {
        private void handleSendResult(Boolean result) {
          if (result) {
            before = null;
            adapter.clear();
            loadMessages();
            inputView.setText("");
          } else {
            hideLoading();
            UIHelper.showSimpleAlert(PPMessageList.this, PPMessageList.this.getString(R.string.aQ));
          }
        }

        @Override
        public void onSuccess(Object result) {
          // On true, the cursor is reset, the list is cleared and reloaded, and the input is
          // emptied. The loading view stays up until the load callback hides it. On false, the
          // loading view is hidden and an alert is shown.
          if ((Boolean)result) {
            before = null;
            adapter.clear();
            loadMessages();
            inputView.setText("");
          } else {
            hideLoading();
            UIHelper.showSimpleAlert(PPMessageList.this, PPMessageList.this.getString(R.string.aQ));
          }
        }
      }, memberId, message);
    }
  }

  /**
   * Works like sendMessage but also passes appId. On success it empties the main input box, even
   * though the text came from the dialog.
   */
  public final void sendMessageWithAppId(String Str, long appId) {
    String message = Str;
    if (message.trim().equals("")) {
      showDialog(DIALOG_EMPTY_MESSAGE);
    } else {
      showLoading();
      PPCore.getInstance().sendMessage(new ApiCallbackAdapter() {
        private void handleSendResult(Boolean result) {
          if (result) {
            before = null;
            adapter.clear();
            loadMessages();
            inputView.setText("");
          } else {
            hideLoading();
            UIHelper.showSimpleAlert(PPMessageList.this, PPMessageList.this.getString(R.string.aQ));
          }
        }

        @Override
        public void onSuccess(Object result) {
          if ((Boolean)result) {
            before = null;
            adapter.clear();
            loadMessages();
            inputView.setText("");
          } else {
            hideLoading();
            UIHelper.showSimpleAlert(PPMessageList.this, PPMessageList.this.getString(R.string.aQ));
          }
        }
      }, memberId, message, appId);
    }
  }

}
