/*
 * Collects static helpers that the UI layer uses to start its activities, build dialogs,
 * notifications and a promotion popup, and turn gallery, camera or emoticon results into image
 * items that can be uploaded as a profile image. Activities launched for a result use the
 * request-code constants declared here, and callers match the replies against them, for instance
 * isCaptureRequest, then getImageFromResult, then uploadProfileImage. Several static fields are
 * shared across calls: a cached orientation that is reset before login or dashboard screens open,
 * a lazily built QA-server flag, the registered main screen, and button corner radii read once
 * from resources.
 */
package com.brareno.ui.internal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareno.external.adtrack.AdTrackLogger;
import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageLibraryItem;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.ToastBannerType;
import com.brareno.core.model.YN;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPChooseEmoticon;
import com.brareno.ui.activity.PPEula;
import com.brareno.ui.activity.PPFindPPFriend;
import com.brareno.ui.activity.PPFindSnsFriend;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.brareno.ui.activity.PPInLinkWebViewActivity;
import com.brareno.ui.activity.PPMemberSetting;
import com.brareno.ui.activity.PPMemberSettingInput;
import com.brareno.ui.activity.PPPostOnSns;
import com.brareno.ui.activity.PPPromotionBanner;
import com.brareno.ui.activity.PPWhiteLabelSupportingActivity;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.dialog.login.LoginController;
import com.brareno.ui.dialog.login.MemberMergeController;
import com.brareno.ui.dialog.login.MembershipProcessController;
import com.brareno.ui.widget.PPCommonButtonItem;
import com.brareno.ui.widget.PPPlayerInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All members are static, so the state kept in the static fields below is shared by every caller
 * in the process.
 */
public class UIHelper {
    /**
     * Request codes passed to startActivityForResult; isCaptureRequest and getImageFromResult
     * recognise exactly the gallery, camera and emoticon codes in this first group.
     */
    public static final int REQUEST_GALLERY_PICK = 1123123;
    public static final int REQUEST_CAMERA_CAPTURE = 1123125;
    public static final int REQUEST_EMOTICON = 1123131;
    public static final int REQUEST_CODE_1223200 = 1223200;
    public static final int REQUEST_CODE_1123200 = 1123200;
    public static final int REQUEST_CODE_1123202 = 1123202;
    /**
     * startNicknameChange passes this as the ATTR_CODE extra value rather than as a request code,
     * even though it sits among the request codes.
     */
    public static final int ATTR_NICKNAME = 1123204;
    public static final int REQUEST_CODE_1123304 = 1123304;
    public static final int REQUEST_CODE_1123401 = 1123401;
    /**
     * Request code used when a friend-menu choice needs an SNS login first, passed to
     * SnsLoginHelper.startSnsLogin.
     */
    public static final int REQUEST_SNS_LOGIN = 1123403;
    public static final int REQUEST_CODE_1123404 = 1123404;
    public static final int REQUEST_CODE_1123501 = 1123501;
    /**
     * Request code for the friend-find and SNS posting screens when they are launched for a
     * result.
     */
    public static final int REQUEST_SNS_ACTIVITY = 1123777;
    public static final int REQUEST_CODE_1123888 = 1123888;
    public static final int REQUEST_CODE_1123899 = 1123899;
    public static final int REQUEST_CODE_1123922 = 1123922;
    public static final int REQUEST_CODE_1123923 = 1123923;
    /**
     * startMemberMerge uses its action both as the request code and as the ETC extra; when the
     * action equals this value, DASHBOARD_TAPID is also added explicitly as null.
     */
    public static final int REQUEST_MERGE_DASHBOARD = 1123924;
    public static final int REQUEST_CODE_1123925 = 1123925;
    public static final int REQUEST_CODE_1123927 = 1123927;
    public static final int REQUEST_CODE_1123928 = 1123928;
    public static final int REQUEST_CODE_1123929 = 1123929;
    public static final int REQUEST_CODE_1124001 = 1124001;
    public static final int REQUEST_CODE_1124002 = 1124002;
    public static final int REQUEST_CODE_1124003 = 1124003;
    public static final int REQUEST_CODE_1124004 = 1124004;
    /**
     * Intent extra keys shared with the launched activities; the sender and the receiving screen
     * must use the same string.
     */
    public static final String SNS_LOGIN_CB = "SNS_LOGIN_CB";
    public static final String APP_ID = "APP_ID";
    public static final String BOARD = "BOARD";
    public static final String BOARD_SRL = "BOARD_SRL";
    public static final String SNS = "SNS";
    public static final String SNS_CANCEL = "sns_cancel";
    public static final String SNS_LOGIN_REGISTER = "SNS_LOGIN_REGISTER";
    public static final String SNS_LOGIN_TOKEN = "SNS_LOGIN_TOKEN";
    public static final String SNS_LOGIN_TOKEN_SECRET = "SNS_LOGIN_TOKEN_SECRET";
    public static final String SNS_OPEN_POSTING = "SNS_OPEN_POSTING";
    public static final String MEMBER_ID = "MEMBER_ID";
    public static final String MEMBER_NAME = "MEMBER_NAME";
    public static final String COUNTY = "county";
    public static final String COUNTY_SRL = "county_srl";
    public static final String APP_TITLE = "APP_TITLE";
    public static final String EMAIL = "EMAIL";
    public static final String IMG_URL = "IMG_URL";
    public static final String ERROR_TYPE = "ERROR_TYPE";
    public static final String ATTR_CODE = "ATTR_CODE";
    public static final String ATTR_VALUE = "ATTR_VALUE";
    public static final String WHITELABEL = "WHITELABEL";
    public static final String WHITELABEL_TOP = "WHITELABEL_TOP";
    public static final String ETC = "ETC";
    public static final String UI_TYPE = "UI_TYPE";
    public static final String GAMEAUTH = "GAMEAUTH";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final String INAPP_ID = "INAPP_ID";
    public static final String PRODUCT_TYPE = "PRODUCT_TYPE";
    public static final String TO_MEMBER_ID = "TO_MEMBER_ID";
    public static final String TID = "TID";
    public static final String PAYMENT_REQUEST_INFO = "PAYMENT_REQUEST_INFO";
    public static final String DASHBOARD_TAPID = "DASHBOARD_TAPID";
    public static final String APPBANNER_IDX = "APPBANNER_IDX";
    public static final String IS_FRIEND = "IS_FRIEND";
    public static final String IS_FRIEND_REQUESTED = "IS_FRIEND_REQUESTED";
    public static final String LIST_POSITION = "LIST_POSITION";
    public static final String REQUEST_FRIEND = "REQUEST_FRIEND";
    public static final String DONE_REQUEST_FRIEND = "DONE_REQUEST_FRIEND";
    public static final String CHANGE_NICKNAME = "change_nickname";
    public static final String PG_TYPE = "PG_TYPE";
    public static final String PARAM_INAPP_ID = "inapp_id";
    public static final String PARAM_TRANSACTION_ID = "transaction_id";
    public static final String PARAM_TIME = "time";
    public static final String PARAM_APPLICATION_ID = "application_id";
    public static final String PARAM_GAMEAUTH = "gameauth";
    public static final String PARAM_TXID = "txid";
    public static final String PARAM_RECEIPT = "receipt";
    public static final int RESULT_CODE_1123888 = 1123888;
    /**
     * closeAndShowDashboard sets this as the activity result before finishing the current screen.
     */
    public static final int RESULT_CLOSE_DASHBOARD = 1123899;
    public static final int RESULT_CODE_1123898 = 1123898;
    public static final int CODE_303 = 303;
    public static final int CODE_1122000 = 1122000;
    public static final int CODE_1122001 = 1122001;
    public static final int CODE_1122002 = 1122002;
    public static final int CODE_1122003 = 1122003;
    public static final int CODE_1122004 = 1122004;
    public static final int CODE_1122005 = 1122005;
    /**
     * Extra keys that createGcmNotification copies from the incoming push intent into the gateway
     * intent; gcm_url is copied only when it is non-empty.
     */
    public static final String GCM_NOTI = "gcm_noti";
    public static final String GCM_NOTI_ID = "gcm_noti_id";
    public static final String GCM_GCM = "gcm_gcm";
    public static final String GCM_TYPE = "gcm_type";
    public static final String GCM_TITLE = "gcm_title";
    public static final String GCM_CONTENT = "gcm_content";
    public static final String GCM_URL = "gcm_url";
    public static final String GCM_IMG = "gcm_img";
    /**
     * createConfirmDialog gives its message TextView this id (it writes the literal 888), so a
     * findViewById with this value on the dialog returns the message view.
     */
    public static final int CONFIRM_MESSAGE_VIEW_ID = 888;
    /**
     * Null until getNicknameForDisplay or isQaServer first runs; either one then fills it from the
     * configured target server. enableQaMode dereferences it directly, so one of those two calls
     * must come first.
     */
    public static AtomicBoolean qaServerFlag = null;
    /**
     * Each row holds a minimum long side and a minimum short side in density-independent pixels,
     * ordered from smallest to largest; the size checks scan from the last row down and stop at
     * the first row that both sides reach.
     */
    private static final int[][] screenSizeTable = { { 426, 320 },
            { 470, 320 },
            { 640, 480 },
            { 960, 720 },
    };
    /**
     * Row indexes into screenSizeTable; indexDefault lies past the table and is only chosen when
     * the display metrics contain a zero.
     */
    public static int indexLow = 0;
    public static int indexMidLow = 1;
    public static int indexMidHigh = 2;
    public static int indexHigh = 3;
    // used when the display metrics cannot be read
    public static int indexDefault = 4;
    /**
     * 0 means no orientation has been cached yet. Otherwise it holds 1, 2 or 3 as returned by
     * getOrientation.
     */
    private static int orientationCache = 0;
    public static final String ACTION_BADGE_UPDATE = "com.brareno.bc.badge.update";
    /**
     * Regex for splitting on a literal pipe; the backslashes escape the pipe, which would
     * otherwise mean alternation.
     */
    public static final String PIPE_SEPARATOR_REGEX = "\\|";

    /**
     * Starts at 0, which matches none of the BANNER_POSITION constants below.
     */
    public static int bannerDirection = 0;

    public final static int BANNER_POSITION_LEFT = 1;
    public final static int BANNER_POSITION_RIGHT = 2;

    public final static int BANNER_POSITION_TOP = 3;
    public final static int BANNER_POSITION_BOTTOM = 4;

    public final static int BANNER_SHOW_DURATION = 1000;

    /**
     * The registered main screen, which closeAndShowDashboard finishes. Because the reference is
     * static, the activity stays reachable until clearMainActivity runs.
     */
    public static BrareNoMain mainActivity = null;
    // failed attempts counted by the MOP payment screen
    public static int counter = 0;
    /**
     * Starts with every ToastBannerType value; it is public and mutable, so other code can narrow
     * the set.
     */
    public static EnumSet<ToastBannerType> toastBannerTypes = EnumSet.allOf(ToastBannerType.class);

    /**
     * The value -1 marks the radii as not yet loaded. Whichever of updateButtonProgress or
     * applyRoundedBackground runs first fills this field and the three arrays below from the
     * button_corner_radius dimension, and later calls reuse them.
     */
    static int cornerRadius = -1;

    /**
     * RoundRectShape takes eight outer radii, an x and y pair for each corner from top-left
     * clockwise, so cornerRadiusTop rounds only the two top corners and cornerRadiusBottom only
     * the two bottom ones.
     */
    static float[] cornerRadiusTop = null;
    static float[] cornerRadiusBottom = null;
    static float[] cornerRadiusAll = null;

    public static String getSuffixText() {
        // Reads the suffix through the core context, so PPCore must already hold a context.
        return PPCore.getInstance().getCtx().getString(R.string.qa_server_suffix);
    }

    /**
     * Classifies the display by its size in dp and returns true only for the largest table row or
     * for unreadable metrics. Example: 1280x800 pixels at density 1.0 gives 1280 by 800 dp, which
     * meets the 960 by 720 row, index 3, so the result is true; 800x480 at density 1.5 gives about
     * 533 by 320 dp, which first fits the 470 by 320 row, index 1, so the result is false.
     */
    private static boolean isLargeScreen(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        // Stays 0 when no row fits, and the final check treats that as small.
        int screenSizeIndex = 0;
        // Any zero metric selects indexDefault, which is 4, and the final check counts it as
        // large.
        if (density == 0 || heightPixels == 0 || widthPixels == 0) {
            // error case
            screenSizeIndex = indexDefault;
        } else {
            // The two local names are swapped relative to the pixel fields, but the table test
            // only uses max and min, so all that matters is which side is longer.
            double screenWidth = heightPixels / density;
            double screenHeight = widthPixels / density;

            for (int i = indexHigh; i >= indexLow; i--) {
                if ((screenSizeTable[i][0] <= Math.max(screenWidth, screenHeight))
                        && (screenSizeTable[i][1] <= Math.min(screenWidth, screenHeight))) {
                    screenSizeIndex = i;
                    break;
                }
            }
        }
        // Only index 3 or indexDefault pass; rows 0 to 2 return false.
        return screenSizeIndex > 2;
    }

    /**
     * Wires the EULA links in the current layout: each label is shown underlined through HTML and
     * opens PPEula with its title and content resources. The layout must contain the views looked
     * up here, because each one is used without a null check.
     */
    public static void setupEula(final Activity activity) {

        final TextView txtEulaPmang = (TextView) activity.findViewById(R.id.eula_pmang);
        TextView txtEulaBrareno = (TextView) activity.findViewById(R.id.eula_brareno);
        TextView txtEulaPrivacy = (TextView) activity.findViewById(R.id.eula_privacy);
        TextView marketingAgreement = (TextView) activity.findViewById(R.id.marketing_agreement);

        txtEulaPmang.setText(Html.fromHtml(String.format("<u>%s</u>",
                Utility.getStringOrEntryName(activity.getResources(), R.string.eula_pmang_title)))); // EULA
        txtEulaPmang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startEula(activity, new EulaLinkItem(R.string.eula_pmang_title, R.string.eula_pmang_content));
            }
        });

        // For Korean, the privacy link is wired and the marketing agreement view keeps the
        // visibility the layout gives it; otherwise both views are hidden.
        if (Utility.isKorean()) {
            txtEulaPrivacy.setText(Html.fromHtml(String.format("<u>%s</u>",
                    Utility.getStringOrEntryName(activity.getResources(), R.string.eula_privacy_title))));
            txtEulaPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startEula(activity, new EulaLinkItem(R.string.eula_privacy_title, R.string.eula_privacy_content));
                }
            });
        } else { // not Korean
            marketingAgreement.setVisibility(View.GONE);
            txtEulaPrivacy.setVisibility(View.GONE);
        }

        txtEulaBrareno.setText(Html.fromHtml(String.format("<u>%s</u>", Utility.getStringOrEntryName(activity.getResources(),
                R.string.eula_brareno_title)))); // EULA_BRARENO
        txtEulaBrareno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startEula(activity, new EulaLinkItem(R.string.eula_brareno_title, R.string.eula_brareno_content));
            }
        });
    }

    /**
     * The EulaLinkItem travels as the eula_item extra, so it has to be one of the serializable or
     * parcelable types that putExtra accepts.
     */
    public static void startEula(Activity activity, EulaLinkItem eulaItem) {
        Intent i = new Intent(activity, PPEula.class);
        i.putExtra("eula_item", eulaItem);
        activity.startActivity(i);
    }

    public static void openMemberSettings(Activity activity) {
        Intent i = new Intent(activity, PPMemberSetting.class);
        activity.startActivity(i);
    }

    /**
     * The message/rfc822 type makes the chooser offer mail apps, and the body goes through
     * Html.fromHtml, so simple markup arrives as styled text. No recipient is set.
     */
    public static void sendEmail(Activity activity, String subject, String content) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(content));
        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_email_chooser_title)));
    }

    /**
     * Returns the login member's nickname, with a space and the QA suffix appended when the
     * configured target server is QA. The flag is computed on the first call and cached in
     * qaServerFlag, so a later config change is not seen, although enableQaMode can still switch
     * it on. In the QA case String.valueOf turns a null nickname into the text null.
     */
    public static String getNicknameForDisplay() {
        if (qaServerFlag == null) {
            if (PPCore.getInstance().getConfig().targetServer == PPConfig.ApiServer.QA) {
                qaServerFlag = new AtomicBoolean(true);
            } else {
                qaServerFlag = new AtomicBoolean(false);
            }
        }
        if (qaServerFlag.get()) {
            StringBuilder nickname = new StringBuilder(
                    String.valueOf(PPCore.getInstance().getLoginMember().getNickname()));
            nickname.append(" ").append(getSuffixText());
            return nickname.toString();
        } else {
            return PPCore.getInstance().getLoginMember().getNickname();
        }
    }

    public static void setMainActivity(BrareNoMain activity) {
        mainActivity = activity;
    }

    public static void clearMainActivity() {
        mainActivity = null;
    }

    /**
     * Closes the current screen with RESULT_CLOSE_DASHBOARD so that its caller sees that code in
     * onActivityResult. It also finishes the registered main screen, if any, and then tells the
     * delegate that the dashboard closed. The delegate is called even when no main screen was
     * registered, so getDelegate must not return null.
     */
    public static void closeAndShowDashboard(Activity currentActivity) {
        currentActivity.setResult(RESULT_CLOSE_DASHBOARD);
        currentActivity.finish();

        if (mainActivity != null) {
            if (PPCore.isLoggable(LogLevel.DEBUG)) {
                Log.d("pplus", "task id(ppMain):" + mainActivity.getTaskId());
            }
            mainActivity.finish();
        }
        PPDelegate delegate = PPImpl.getInstance().getDelegate();
        delegate.onDashboardClose();
    }

    public static void startGalleryPick(Activity activity) {
        // Asks a picker for images in the internal media store; the reply comes back under
        // REQUEST_GALLERY_PICK and is handled by getImageFromResult.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        i.setType("vnd.android.cursor.dir/image");
        activity.startActivityForResult(i, REQUEST_GALLERY_PICK);
    }

    /**
     * Lets onActivityResult send exactly the three image request codes to getImageFromResult; any
     * other code, such as REQUEST_SNS_ACTIVITY, gives false.
     */
    public static boolean isCaptureRequest(int requestCode) {
        return requestCode == REQUEST_CAMERA_CAPTURE || requestCode == REQUEST_GALLERY_PICK
                || requestCode == REQUEST_EMOTICON;
    }

    /**
     * Resolves the picked content Uri to a file path and an orientation. It then decodes the file,
     * applies the orientation through ImageGetter.resize and writes a temporary PNG whose path
     * goes into the item.
     */
    private static ImageLibraryItem loadImageFromGallery(Activity activity, Intent pickedImageURI) {
        Uri selectedImageUri = pickedImageURI.getData();

        String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };

        // A null cursor gives a null item, as does an empty or missing DATA path. An empty
        // cursor or one without the DATA column also gives a null item.
        Cursor cursor = activity.getContentResolver().query(selectedImageUri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        String filePath = null;
        int orientation = 0;
        try {
            // moveToFirst must succeed before getString can be called, and a negative index means
            // the provider has no DATA column.
            int dataIndex = cursor.getColumnIndex(projection[0]);
            if (!cursor.moveToFirst() || dataIndex < 0) {
                return null;
            }
            filePath = cursor.getString(dataIndex);
            int orientationIndex = cursor.getColumnIndex(projection[1]);
            // A missing ORIENTATION column leaves orientation at 0.
            if (orientationIndex >= 0) {
                orientation = cursor.getInt(orientationIndex);
            }
        } finally {
            // Runs on every exit, including the early null return inside the try.
            cursor.close();
        }

        ImageLibraryItem item = null;

        if (filePath != null && filePath.length() != 0) {
            Bitmap bitmap = null;

            try {
                File f = new File(filePath);
                bitmap = ImageGetter.decodeFile(f);

                bitmap = ImageGetter.resize(bitmap, orientation, null);

                f = ImageGetter.createTempPngFile(bitmap);
                // The item now points at the temporary PNG, not at the gallery file. This
                // assignment comes last, so if any step above throws, filePath still holds the
                // original gallery path for the fallback below.
                filePath = f.getAbsolutePath();

            } catch (Exception e) {
                Log.e("pplus", "image decode failed", e);
                // The fallback decodes the original file without resizing or rotating it.
                // BitmapFactory returns null when decoding fails, and the item is still built with
                // that null bitmap.
                bitmap = BitmapFactory.decodeFile(filePath);
            }

            item = new ImageLibraryItem(bitmap, filePath, orientation);
        }

        return item;
    }

    /**
     * Turns an onActivityResult intent into an image item according to the request code. Gallery
     * results go through loadImageFromGallery, camera results use the returned thumbnail or else
     * the full image, and emoticon results use the returned bitmap. Any other code gives null, and
     * so does any camera failure.
     */
    public static ImageLibraryItem getImageFromResult(Activity activity, Intent intent, int requestCode) {
        ImageLibraryItem item = null;
        switch (requestCode) {
            case REQUEST_GALLERY_PICK:
                item = loadImageFromGallery(activity, intent);
                break;
            case REQUEST_CAMERA_CAPTURE:
                try {
                    Bitmap bitmap = null;
                    if (intent.getExtras() != null) {
                        // When a capture is started without EXTRA_OUTPUT, the camera app returns a
                        // small Bitmap under the data extra.
                        bitmap = (Bitmap) intent.getExtras().get("data");
                    }
                    if (bitmap == null) {
                        // no thumbnail in the extras, read the captured image itself
                        InputStream stream = null;
                        InputStream secondStream = null;
                        try {
                            stream = activity.getContentResolver().openInputStream(intent.getData());
                            // ImageGetter.decodeStream takes two streams, so the same Uri is
                            // opened twice. Both streams are closed in the finally block even if
                            // decoding fails, and a failure leaves bitmap null.
                            secondStream = activity.getContentResolver().openInputStream(intent.getData());
                            bitmap = ImageGetter.decodeStream(stream, secondStream);
                        } catch (Exception e) {
                            Log.w("pplus", "image get from camera failed", e);
                        } finally {
                            Util.closeQuietly(stream);
                            Util.closeQuietly(secondStream);
                        }
                    }
                    // A null result from resize, for example when both sources failed, leaves item
                    // null and no file is written.
                    Bitmap resized = ImageGetter.resize(bitmap, null, null);
                    if (resized != null) {
                        File file = ImageGetter.createTempPngFile(resized);
                        item = new ImageLibraryItem(resized, file.getAbsolutePath(), 0);
                    }
                } catch (Exception e) {
                    Log.w("pplus", "get image from cam failed", e);
                    item = null;
                }
                break;
            case REQUEST_EMOTICON: {
                // The result intent must carry extras with a Bitmap under data; the bitmap is
                // written to a temporary PNG and the item gets orientation 0.
                Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
                item = new ImageLibraryItem(bitmap, ImageGetter.createTempPngFile(bitmap).getAbsolutePath(), 0);
                break;
            }
            default:
                item = null;
                break;
        }
        return item;
    }

    /**
     * Clears the cached value so that the next getOrientation call reads the config or the display
     * again.
     */
    public static void resetOrientation() {
        orientationCache = 0;
    }

    public static void startSignUpForResult(Activity activity) {
        // Resetting the cache makes the next getOrientation call recompute the orientation. The
        // sign-up flow is started with request code 0.
        orientationCache = 0;
        Intent signUpIntent = new Intent(activity, LoginController.class);
        // CLEAR_TOP removes the screens above an existing LoginController in the task instead of
        // stacking a second one.
        signUpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        signUpIntent.putExtra("FLOW", MembershipProcessController.LoginFlow.SignUp);
        activity.startActivityForResult(signUpIntent, 0);
    }

    /**
     * Opens the URL in the in-app web view and ignores a null or blank URL. NEW_TASK is set
     * because context may be a non-activity context, which cannot start an activity without that
     * flag.
     */
    public static void openWebView(Context context, String url) {
        if (url == null || url.trim().length() <= 0) {
            return;
        }

        Intent i = new Intent(context, PPInLinkWebViewActivity.class);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("url", url);
        context.startActivity(i);
    }

    /**
     * Dismissing a dialog whose window is already gone can throw, so any exception is logged and
     * dropped; a null dialog is ignored.
     */
    public static void dismissSafely(Dialog d) {
        try {
            if (d != null) {
                d.dismiss();
            }
        } catch (Exception e) {
            Log.w("pplus_ui", "dismiss diag failed", e);
        }
    }

    /**
     * Cancels by id alone, so it only removes a notification that showNotification posted with the
     * same id and no tag.
     */
    private static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    private static void showNotification(Context context, Notification notification, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    /**
     * Uses a fixed id of 0, so the tag alone identifies the notification. Showing twice with the
     * same tag replaces the first one, and cancelNotificationTagged with that tag removes it.
     */
    public static void showNotificationTagged(Context context, Notification notification, String tag) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(tag, 0, notification);
    }

    public static void cancelNotificationTagged(Context context, String tag) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(tag, 0);
    }

    /**
     * Any Throwable from the service lookup or from the call is logged and swallowed, so the
     * caller gets no sign of failure.
     */
    public static void hideKeyboard(Context context, IBinder windowToken) {
        try {
            InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(windowToken, 0);
        } catch (Throwable e) {
            Log.w("pplus_ui", "hide keyboard failed", e);
        }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it, and the view needs focus for the
     * request to take effect; any Throwable is logged and dropped.
     */
    public static void showKeyboard(Context context, View view) {
        try {
            InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Throwable e) {
            Log.w("pplus_ui", "show keyboard failed", e);
        }
    }

    /**
     * Builds the dialog but does not show it. The dialog is indeterminate and the user cannot
     * cancel it, so the caller must dismiss it, as the upload callbacks do on both success and
     * error.
     */
    public static ProgressDialog createProgressDialog(Activity activity, int msgResId) {
        ProgressDialog diag = new ProgressDialog(activity);
        diag.setMessage(activity.getString(msgResId));
        diag.setIndeterminate(true);
        diag.setCancelable(false);
        return diag;
    }

    private static ProgressDialog newProgressDialog(Activity activity, int msgResId) {
        ProgressDialog diag = new ProgressDialog(activity);
        diag.setMessage(activity.getString(msgResId));
        diag.setIndeterminate(true);
        diag.setCancelable(false);
        return diag;
    }

    /**
     * Shows a single-button alert whose button only dismisses it.
     */
    public static void showSimpleAlert(Context context, String msg) {
        showConfirmDialog(context, msg, false, null);
    }

    /**
     * Always labels the positive button with R.string.ok. Creating and showing the dialog are
     * wrapped, so a failure, such as showing over a finished activity, is only logged.
     */
    public static void showConfirmDialog(Context context, String msg, boolean needCancel,
            DialogInterface.OnClickListener onClickListener) {
        int okTextId = R.string.ok;
        try {
            createConfirmDialog(context, msg, needCancel, onClickListener, okTextId).show();
        } catch (Throwable e) {
            Log.w("pplus_ui", "show confirm diag failed", e);
        }
    }

    private static void showConfirmDialogSafely(Context context, String msg, boolean needCancel,
            DialogInterface.OnClickListener onClickListener, int okTextId) {
        try {
            AlertDialog diag = createConfirmDialog(context, msg, needCancel, onClickListener, okTextId);
            diag.show();
        } catch (Throwable e) {
            Log.w("pplus_ui", "show confirm diag failed", e);
        }
    }

    /**
     * Returns the dialog without showing it. The -1 text id is never resolved, because needCancel
     * is false and the single button then uses R.string.ok.
     */
    public static AlertDialog createSimpleDialog(Context context, String msg) {
        return createConfirmDialog(context, msg, false, null, -1);
    }

    /**
     * Builds an AlertDialog whose content is a centred layout holding one message TextView. With
     * needCancel, okTextId labels the positive button and R.string.cancel the negative one; both
     * buttons share one listener, which tells them apart by its which argument. Without needCancel
     * a single button labelled R.string.ok is added and okTextId is ignored.
     */
    public static AlertDialog createConfirmDialog(Context context, String msg, boolean needCancel,
            DialogInterface.OnClickListener onClickListener, int okTextId) {

        AlertDialog diag = new AlertDialog.Builder(context).create();
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);

        TextView body = new TextView(context);
        // The added newlines put a blank line above and below the message.
        body.setText("\n" + msg + "\n");
        body.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // This padding is in raw pixels, not in dp.
        body.setPadding(20, 0, 20, 0);
        body.setTextSize(16f);
        body.setId(888);

        layout.addView(body);
        diag.setView(layout);
        // A null listener is replaced by one that only dismisses, so every button closes the
        // dialog.
        if (onClickListener == null) {
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        if (needCancel) {
            diag.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(okTextId), onClickListener);
            diag.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), onClickListener);
        } else {
            // setButton without a which argument sets the positive button.
            diag.setButton(context.getString(R.string.ok), onClickListener);
        }

        return diag;
    }

    /**
     * Builds a titled list dialog from a string-array resource; a tap passes the item's position
     * as which.
     */
    public static AlertDialog createListDialog(Context context, int titleResId, int itemArrayResId,
            DialogInterface.OnClickListener onClickListener) {
        return new AlertDialog.Builder(context).setTitle(titleResId).setItems(itemArrayResId, onClickListener).create();
    }

    /**
     * Skips members whose registration path is empty or equals the FB service name; for any other
     * member it logs an install event through AdTrackLogger.
     */
    public static void reportInstall(final Context context, final Member user) {
        if (TextUtils.isEmpty(user.getRegPath()) || user.getRegPath().equals(SnsService.FB.name())) {
            return;
        }

        // The Handler is bound to the main looper, so the logging runs on the UI thread whatever
        // thread calls reportInstall.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {

                final String app_id = "YOUR_FACEBOOK_APP_ID";
                AdTrackLogger adtrackLogger = new AdTrackLogger(app_id);
                try {
                    // Every exception is swallowed, so a failed install report never reaches the
                    // caller.
                    adtrackLogger.logInstall(context);
                } catch (MalformedURLException e) {
                    // ignore
                } catch (IOException e) {
                    // ignore
                } catch (Exception e) {
                    // ignore
                }

            }
        });
    }

    public static void openMainTab(Context context, BrareNoMain.TabId tabId) {
        // Resetting the cache makes the next getOrientation call recompute the orientation.
        // NEW_TASK is needed because context may not be an activity, and CLEAR_TOP drops whatever
        // was stacked above an existing main screen.
        orientationCache = 0;
        Intent intent = new Intent(context, BrareNoMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // DASHBOARD_TAPID carries the tab the main screen opens on; the constant with that name
        // holds the same key.
        intent.putExtra("DASHBOARD_TAPID", tabId);
        context.startActivity(intent);

        // The delegate is notified right after the start request, before the main screen has
        // necessarily been created.
        PPDelegate delegate = PPImpl.getInstance().getDelegate();
        delegate.onDashboardOpen();

        // clean caches
        Cache.cleanup();
        ImageGetter.resetNotExistUrlSet();
    }

    /**
     * Takes the same 1 and 2 codes that getOrientation returns, so a square-display value of 3
     * from getOrientation changes nothing here.
     */
    public static void setOrientation(Activity activity, int mode) {
        switch (mode) {
            case 1:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    // Only a display rotated 270 degrees requests reverse landscape. Every other
                    // rotation, and every platform below Gingerbread, gets plain landscape. Mode 1
                    // forces portrait, and any other mode leaves the requested orientation
                    // unchanged.
                    if (display.getOrientation() == Surface.ROTATION_270) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            default:
                break;
        }
    }

    // 1: portrait, 2: landscape, 3: square display
    private static int computeOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Equal sides return 3 before the comparison below, so a square display counts as neither
        // portrait nor landscape. Example: 720 by 1280 gives 1, and 1280 by 720 gives 2.
        if (display.getWidth() == display.getHeight()) {
            return 3;
        }
        return display.getWidth() < display.getHeight() ? 1 : 2;
    }

    /**
     * Returns 1, 2 or 3. A configured orientation of 1 or 2 wins over the display, and any other
     * config value falls back to measuring the display. The result stays cached in
     * orientationCache, so a later rotation is not seen until resetOrientation,
     * startSignUpForResult, openMainTab or startLoginAction clears the cache.
     */
    public static int getOrientation(Activity activity) {
        if (orientationCache == 0) {
            PPConfig configurations = PPCore.getInstance().getConfig();
            int configOrientation = configurations.optionalConfig.screenOrientation.configOrientation;
            switch (configOrientation) {
                case 1:
                case 2:
                    orientationCache = configOrientation;
                    break;
                default:
                    orientationCache = computeOrientation(activity);
                    break;
            }
        }

        return orientationCache;
    }

    /**
     * ATTR_CODE carries ATTR_NICKNAME, ATTR_VALUE carries the current nickname of PPImpl's login
     * member, and CHANGE_NICKNAME is set to true; the screen is not started for a result.
     */
    public static void startNicknameChange(Activity activity) {
        Intent i = new Intent(activity, PPMemberSettingInput.class);
        i.putExtra(UIHelper.ATTR_CODE, UIHelper.ATTR_NICKNAME);
        i.putExtra(UIHelper.ATTR_VALUE, PPImpl.getInstance().getLoginMember().getNickname());
        i.putExtra(UIHelper.CHANGE_NICKNAME, true);
        activity.startActivity(i);
    }

    /**
     * Uploads the item's file through PPCore and drives a progress dialog from the callback
     * stages: onPrepare shows it, and onSuccess and onError dismiss it. A null item, which
     * getImageFromResult returns on failure, shows an alert and uploads nothing.
     */
    public static void uploadProfileImage(final ImageLibraryItem item, final Activity activity,
            final ApiCallback<Boolean> callback, final PPPlayerInfo playerInfo) {

        // show errmsg
        if (item == null) {
            Resources resources = activity.getResources();
            UIHelper.showSimpleAlert(activity, resources.getString(R.string.image_load_failed));
            return;
        }

        // The adapter keeps the dialog in a field so that the dismiss steps reach the dialog
        // onPrepare created. They set the field to null after dismissing, so a second dismiss is
        // skipped.
        ApiCallback<Boolean> postProgress = new ApiCallbackAdapter() {

            ProgressDialog progressDialog = null;

            @Override
            public void onPrepare() {
                progressDialog = UIHelper.createProgressDialog(activity, R.string.uploading_profile_image);
                progressDialog.show();
            }

            @Override
            public void onSuccess(Object obj) {
                // The upload result must be a Boolean; any other type throws ClassCastException
                // here.
                Boolean result = (Boolean) obj;

                finishUpload(result);
            }

            @Override
            public void onError(Throwable t) {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    // ignore.
                }
                // The error is forwarded to the caller's callback after the dialog is gone.
                callback.onError(t);
            }

            private void finishUpload(Boolean result) {

                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    // ignore.
                }

                // Only when playerInfo is non-null is the new bitmap shown as its image background
                // and callback.onSuccess called; with a null playerInfo the caller hears nothing
                // on success.
                if (playerInfo != null) {
                    // update profile
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(item.getBitmap());
                    playerInfo.getImage().setBackgroundDrawable(bitmapDrawable);
                    callback.onSuccess(result);
                }
            }
        };

        // For results from getImageFromResult, the file path is the temporary PNG, except after
        // the gallery fallback, which keeps the original gallery path.
        PPCore.getInstance().uploadProfileImage(postProgress, item.getFilePath());
    }

    /**
     * Follows the same flow as uploadProfileImage, but applies the bitmap to a plain ImageView,
     * and a null item shows its alert through showConfirmDialog.
     */
    private static void uploadProfileImage3(final ImageLibraryItem item, final Activity activity,
            final ApiCallback<Boolean> callback, final ImageView imageView) {

        // show errmsg
        if (item == null) {
            showConfirmDialog(activity, activity.getString(R.string.image_load_failed), false, null);
            return;
        }

        ApiCallback<Boolean> postProgress = new ApiCallbackAdapter() {
            ProgressDialog progressDialog = null;

            @Override
            public void onPrepare() {
                progressDialog = createProgressDialog(activity, R.string.uploading_profile_image);
                progressDialog.show();
            }

            @Override
            public void onSuccess(Object obj) {
                Boolean result = (Boolean) obj;

                finishUpload(result);
            }

            @Override
            public void onError(Throwable t) {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    // ignore.
                }
                callback.onError(t);
            }

            void finishUpload(Boolean result) {

                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    // ignore.
                }
                // callback.onSuccess runs only when imageView is non-null.
                if (imageView != null) {
                    // update profile
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(item.getBitmap());
                    imageView.setBackgroundDrawable(bitmapDrawable);
                    callback.onSuccess(result);
                }
            }
        };

        PPCore.getInstance().uploadProfileImage(postProgress, item.getFilePath());
    }

    /**
     * Checks the permission for the calling process of an IPC call, or for this app itself when no
     * IPC call is in progress.
     */
    public static boolean hasPermission(Context context, String permission) {
        return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns PackageManager.hasSystemFeature for the given feature name.
     */
    public static boolean hasSystemFeature2(Context context, String name) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(name);
    }

    /**
     * The chooser's reply arrives under REQUEST_EMOTICON, and getImageFromResult expects a Bitmap
     * in its data extra.
     */
    public static void startEmoticonChooser(Activity activity) {
        Intent i = new Intent(activity, PPChooseEmoticon.class);
        activity.startActivityForResult(i, REQUEST_EMOTICON);
    }

    public static void startCameraCapture(Activity activity) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // prefer the Google camera app when it is installed
        if (isAppInstalled(activity, "com.google.android.camera")) {
            takePictureIntent.setPackage("com.google.android.camera");
        }

        // No EXTRA_OUTPUT is set, so the camera app returns a thumbnail in the data extra, which
        // getImageFromResult reads before trying the Uri.
        activity.startActivityForResult(takePictureIntent, REQUEST_CAMERA_CAPTURE);
    }

    /**
     * Scans every installed application for an exact package-name match, so the cost grows with
     * the number of installed apps; flag 0 requests no extra metadata.
     */
    public static boolean isAppInstalled(Context ctx, String PackageName) {

        List<ApplicationInfo> list = ctx.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo info : list) {
            if (info.packageName.equals(PackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as the resource-based overload, but takes the items directly, which lets
     * createSnsLoginDialog trim the list.
     */
    public static AlertDialog createListDialog(Context context, int titleResId, String[] items,
            DialogInterface.OnClickListener onClickListener) {

        return new AlertDialog.Builder(context).setTitle(titleResId).setItems(items, onClickListener).create();
    }

    /**
     * Opens the friend finder for one SNS. From a PPDialog the screen is started in a new task
     * with no result; from any other activity it is started for REQUEST_SNS_ACTIVITY. The
     * listener's onLoginSuccess runs right after the start request, not after the screen finishes.
     */
    public static void startSnsFriendFind(Activity act, SnsService sns, SnsLoginListener listener) {
        Intent i = new Intent(act, PPFindSnsFriend.class);
        i.putExtra(UIHelper.SNS, sns);

        if (act instanceof PPDialog) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } else {
            act.startActivityForResult(i, UIHelper.REQUEST_SNS_ACTIVITY);
        }

        listener.onLoginSuccess();
    }

    /**
     * Uses the same launch rules and listener call as startSnsFriendFind, for the PP friend finder
     * and without an SNS extra.
     */
    private static void startFindPPFriend(Activity act, SnsLoginListener listener) {
        Intent i = new Intent(act, PPFindPPFriend.class);
        if (act instanceof PPDialog) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } else {
            act.startActivityForResult(i, UIHelper.REQUEST_SNS_ACTIVITY);
        }

        listener.onLoginSuccess();
    }

    /**
     * Maps FB, TWT, WEIBO and KAIXIN to their display names; any other value, including null,
     * falls back to the Facebook name.
     */
    public static String getSnsName(Activity act, SnsService sns) {
        return SnsService.FB == sns ? act.getString(R.string.sns_name_facebook) : SnsService.TWT == sns ? act.getString(R.string.sns_name_twitter)
                : SnsService.WEIBO == sns ? act.getString(R.string.sns_name_weibo) : SnsService.KAIXIN == sns ? act
                .getString(R.string.sns_name_kaixin) : act.getString(R.string.sns_name_facebook);
    }

    /**
     * Builds the find-friend menu. Position 0 opens the PP friend finder, and the later positions
     * pick an SNS: Weibo and Kaixin when PPCore.isUsingChineseSNS is true, otherwise Facebook and
     * Twitter. If the chosen SNS is not yet connected, its login starts under REQUEST_SNS_LOGIN
     * instead of the finder.
     */
    public static AlertDialog createSnsLoginDialog(final Activity act, final SnsLoginListener listener) {
        // set sns ButtonItems
        String[] items = null;
        DialogInterface.OnClickListener onClickListener = null;

        if (PPCore.getInstance().isUsingChineseSNS()) {
            items = act.getResources().getStringArray(R.array.sns_friend_menu_chinese);

            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SnsService sns = null;
                    // Every position past 1 maps to the last SNS, so a longer menu array would
                    // still send its extra entries there.
                    switch (which) {
                        case 0: // PP Friend
                            startFindPPFriend(act, listener);
                            return;
                        case 1:
                            sns = SnsService.WEIBO;
                            break;
                        default:
                            sns = SnsService.KAIXIN;
                            break;
                    }

                    // Position 0 has already returned, so sns is set by this point.
                    if (sns != null && !PPCore.getInstance().isSnsConnected(sns)) {
                        SnsLoginHelper.startSnsLogin(act, sns, REQUEST_SNS_LOGIN);
                    } else {
                        startSnsFriendFind(act, sns, listener);
                    }
                }
            };
        } else {
            items = act.getResources().getStringArray(R.array.sns_friend_menu);

            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SnsService sns = null;
                    switch (which) {
                        case 0: // PP Friend
                            startFindPPFriend(act, listener);
                            return;
                        case 1:
                            sns = SnsService.FB;
                            break;
                        default:
                            sns = SnsService.TWT;
                            break;
                    }

                    if (sns != null && !PPCore.getInstance().isSnsConnected(sns)) {
                        SnsLoginHelper.startSnsLogin(act, sns, REQUEST_SNS_LOGIN);
                    } else {
                        startSnsFriendFind(act, sns, listener);
                    }
                }
            };
        }
        // Trimming to items[0] keeps the entry at position 0, so anonymous members can only reach
        // the PP friend finder; the menu array must hold at least one entry.
        if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
            // anonymous members only get the first entry
            items = new String[] { items[0] };
        }
        return UIHelper.createListDialog(act, R.string.find_friend_title, items, onClickListener);
    }

    /**
     * Builds a push notification whose tap opens PPGCMGatewayActivity with the push fields copied
     * from intent. The intent's extras must hold gcm_type as a PPGCMGatewayActivity.MSGTYPE value,
     * because its ordinal becomes the PendingIntent request code.
     */
    public static Notification createGcmNotification(Context context, String title, String message, Intent intent) {

        int iconId = context.getResources().getIdentifier("gcm_notification_icon", "drawable",
                context.getPackageName());
        // A missing icon is only logged; the notification is still built with icon id 0.
        if (iconId == 0) {
            Log.v("pplus", "GCM: can't find \"gcm_notification_icon\" ");
        }

        Notification notification = new Notification(iconId, title, System.currentTimeMillis());

        // Auto-cancel removes the notification when it is tapped, and only-alert-once keeps
        // updates of the same notification silent.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        // Vibration is added only when the VIBRATE permission is held; the pattern waits 500 ms
        // and then vibrates for 500 ms.
        if (hasPermission(context, Manifest.permission.VIBRATE.toString())) {
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            notification.vibrate = new long[] { 500, 500 };

        } else {
            notification.defaults = Notification.DEFAULT_SOUND;
        }

        try {
            // The gateway class is looked up by name. If the lookup fails, the stack trace is
            // printed and the notification is returned with no tap action.
            Class<?> gateway = Class.forName("com.brareno.ui.activity.PPGCMGatewayActivity");
            PPGCMGatewayActivity.MSGTYPE notiType = (PPGCMGatewayActivity.MSGTYPE) intent.getExtras().get("gcm_type");

            Intent otherIntent = new Intent(context, gateway);

            otherIntent.putExtra("gcm_noti", true);
            otherIntent.putExtra("gcm_noti_id", intent.getExtras().getString("gcm_noti_id"));
            otherIntent.putExtra("gcm_type", notiType);
            otherIntent.putExtra("gcm_title", intent.getExtras().getString("gcm_title"));
            otherIntent.putExtra("gcm_content", intent.getExtras().getString("gcm_content"));
            if (!TextUtils.isEmpty(intent.getExtras().getString("gcm_url"))) {
                otherIntent.putExtra("gcm_url", intent.getExtras().getString("gcm_url"));
            }

            otherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The type ordinal as request code, together with FLAG_CANCEL_CURRENT, gives one
            // pending intent per message type. A newer push of the same type cancels the intent
            // held by the earlier notification and carries the new extras, while different types
            // stay separate.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notiType.ordinal(), otherIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            notification.setLatestEventInfo(context, title, message, pendingIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return notification;

    }

    /**
     * Returns the index, in PPCore's promotion banner list, of a banner that lists where among its
     * keywords. When several banners match, one is picked at random; -1 means no match or a null
     * list, and where must be non-null. Example: with five banners where positions 1 and 3 match,
     * the count is 2, Math.random times 2 truncates to 0 or 1, and the result is 1 or 3.
     */
    public static int findBannerIndex(String where) {

        int idx = -1;

        List<Integer> categoryRepresentiveIdxs = new ArrayList<Integer>();
        List<AppBanner> appBanners = PPCore.getInstance().getPromotionBannerList();
        if (appBanners != null) {
            for (int i = 0; i < appBanners.size(); i++) {
                AppBanner banner = appBanners.get(i);
                List<String> keywords = banner.getKeywords();

                if (keywords != null) {
                    for (String keyword : keywords) {
                        if (where.equals(keyword)) {
                            categoryRepresentiveIdxs.add(i);
                            // break stops at the first matching keyword, so a banner with a
                            // duplicated keyword is added once and is not more likely to be
                            // chosen.
                            break;
                        }
                    }
                }
            }

            int categoryCount = categoryRepresentiveIdxs.size();
            if (categoryCount == 0) {
                idx = -1;
            } else {
                int categoryIdx = (int) (Math.random() * categoryCount);
                idx = categoryRepresentiveIdxs.get(categoryIdx);
            }
        }
        return idx;

    }

    /**
     * Starts LoginController in the sign-up flow with an action code and optional extra data,
     * without waiting for a result.
     */
    private static void startLoginAction(Activity activity, int action, Serializable actionOption) {

        // Resetting the cache makes the next getOrientation call re-read the config or the
        // display.
        orientationCache = 0;
        Intent signUpIntent = new Intent(activity, LoginController.class);
        signUpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        /* 기본정보 */
        signUpIntent.putExtra("FLOW", MembershipProcessController.LoginFlow.SignUp);
        signUpIntent.putExtra("ACTION", action);
        /* 각종 정보 */
        if (actionOption != null) {
            signUpIntent.putExtra("ACTION_OPTION", actionOption);

        }
        activity.startActivity(signUpIntent);
    }

    /**
     * The action is both the ETC extra and the request code, so the caller's onActivityResult
     * receives the same value back.
     */
    public static void startMemberMerge(Activity activity, int action, String memberName) {

        Intent intent = new Intent(activity, MemberMergeController.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("MEMBER_NAME", memberName);
        intent.putExtra("ETC", action);

        if (action == REQUEST_MERGE_DASHBOARD) {
            // The cast picks the Serializable overload of putExtra; a bare null would be ambiguous
            // between the overloads.
            intent.putExtra("DASHBOARD_TAPID", (Serializable) null);
        }
        activity.startActivityForResult(intent, action);
    }

    /**
     * action is the request code, while flow, not action, is written to the ACTION extra. A
     * positive action starts LoginController for a result; zero or a negative value starts it
     * without one.
     */
    public static void startLoginFlow(Activity activity, MembershipProcessController.LoginFlow loginFlow, int action,
            int flow, Serializable actionOption) {

        Intent intent = new Intent(activity, LoginController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        /* 기본정보 */
        intent.putExtra("FLOW", loginFlow);
        intent.putExtra("ACTION", flow);
        /* 각종 정보 */
        if (actionOption != null) {
            intent.putExtra("ACTION_OPTION", actionOption);
        }
        if (action > 0) {
            activity.startActivityForResult(intent, action);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Shows a popup for three seconds at the bottom of the activity for a banner chosen by
     * findBannerIndex; tapping it dismisses the popup and opens PPPromotionBanner on that banner
     * index. Returns false when no banner matches or the list entry is null, and true once the
     * popup is shown.
     */
    public static boolean showPromotionBanner(String where, final Activity activity) {

        final int bannerIdx = findBannerIndex(where);
        final Context context;
        if (bannerIdx < 0) {
            return false;
        } else {
            final AppBanner appBanner = PPCore.getInstance().getPromotionBannerList().get(bannerIdx);
            if (appBanner == null) {
                return false;
            }

            // The popup's views are built with the application context rather than the activity.
            context = activity.getApplicationContext();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;

            // The content root is the view the popup is positioned against.
            final View parent = activity.getWindow().getDecorView().findViewById(android.R.id.content);

            final LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams lLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);

            TextView tv = new TextView(context);
            tv.setLayoutParams(lLayoutParam);
            tv.setGravity(Gravity.CENTER);
            tv.setText(appBanner.getTitle());

            tv.setTextAppearance(context.getApplicationContext(), R.style.promotion_banner_text);

            layout.setLayoutParams(lLayoutParam);

            layout.addView(tv);

            final PopupWindow popup = new PopupWindow(context);

            popup.setContentView(layout);

            int padding = 8 + 20;
            // Sizes are raw pixels and are not scaled by density: the width is the screen width
            // minus 28, so a 720 pixel wide screen gives 692, and the height is fixed at 80.
            popup.setWidth(width - padding);

            int height = 80;
            popup.setHeight(height);
            popup.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.promotion_banner_background));

            // Gravity.BOTTOM with a y offset of 14 places the popup 14 pixels above the bottom
            // edge.
            popup.showAtLocation(parent, Gravity.BOTTOM, 0, 10 + 4);

            Animation fadeIn = new AlphaAnimation(0.00f, 1.00f);

            // The content fades in over 500 ms.
            fadeIn.setDuration(500);
            layout.startAnimation(fadeIn);

            // Dismisses the popup automatically after 3000 ms. The isShowing check skips the
            // dismiss when a tap already closed it, and any exception is ignored.
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (popup.isShowing()) {
                            popup.dismiss();
                        }
                    } catch (Exception e) {
                        // no handle exception
                    }

                }
            }, 3000);

            // closing the popup on click of the view
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {
                        if (popup.isShowing()) {
                            popup.dismiss();
                        }
                    } catch (Exception e) {
                        // no handle exception
                    }

                    Intent i = new Intent(activity, PPPromotionBanner.class);
                    // Only the list index is passed, not the AppBanner object.
                    i.putExtra(UIHelper.APPBANNER_IDX, bannerIdx);

                    activity.startActivity(i);
                }
            });

            return true;
        }
    }

    /**
     * Opens the URL with any app that handles ACTION_VIEW, and returns false for blank input or
     * when no app can handle it. EXCLUDE_FROM_RECENTS keeps the launched screen out of the
     * recent-apps list, and NEW_TASK lets a non-activity context start it.
     */
    public static boolean openUrlInBrowser(Context context, String url) {
        if (url == null || url.trim().length() <= 0) {
            return false;
        }

        boolean succ = true;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            succ = false;
            Log.e("pplus", "Intent.ActionView can't address ... " + url, e);
        }

        return succ;
    }

    /**
     * Opens the SNS posting screen for REQUEST_SNS_ACTIVITY with the SNS and the listener's login
     * info as extras, and adds the white-label flag when the caller supports it. onLoginSuccess
     * runs right after the start request.
     */
    public static void startPostOnSns(final Activity activity, final SnsService sns, final SnsLoginListener listener) {
        Intent intent = new Intent(activity, PPPostOnSns.class);
        intent.putExtra(SNS, sns);
        intent.putExtra(ETC, listener.getLoginInfo());

        if (activity instanceof PPWhiteLabelSupportingActivity) {
            intent.putExtra(WHITELABEL, ((PPWhiteLabelSupportingActivity) activity).isWhiteLabel());
        }

        activity.startActivityForResult(intent, REQUEST_SNS_ACTIVITY);
        listener.onLoginSuccess();
    }

    /**
     * Uses the same classification as isLargeScreen, but returns false below API level 11.
     */
    private static boolean isLargeScreenApi11(Context context) {
        if (Build.VERSION.SDK_INT < 11) {
            return false;
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
            int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
            int screenSizeIndex = 0;
            if (density == 0 || heightPixels == 0 || widthPixels == 0) {
                // error case
                screenSizeIndex = indexDefault;
            } else {
                double screenWidth = heightPixels / density;
                double screenHeight = widthPixels / density;
                for (int i = indexHigh; i >= indexLow; i--) {
                    if ((screenSizeTable[i][0] <= Math.max(screenWidth, screenHeight))
                            && (screenSizeTable[i][1] <= Math.min(screenWidth, screenHeight))) {
                        screenSizeIndex = i;
                        break;
                    }
                }
            }

            return screenSizeIndex > 2;
        }
    }

    /**
     * Returns the screenSizeTable row index, 0 to 3, or indexDefault, 4, for unreadable metrics; 0
     * also covers a display smaller than every row.
     */
    private static int getScreenSizeIndex(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        int screenSizeIndex = 0;
        if (density == 0 || heightPixels == 0 || widthPixels == 0) {
            // error case
            screenSizeIndex = indexDefault;
        } else {
            double screenWidth = heightPixels / density;
            double screenHeight = widthPixels / density;
            for (int i = indexHigh; i >= indexLow; i--) {
                if ((screenSizeTable[i][0] <= Math.max(screenWidth, screenHeight))
                        && (screenSizeTable[i][1] <= Math.min(screenWidth, screenHeight))) {
                    screenSizeIndex = i;
                    break;
                }
            }
        }

        return screenSizeIndex;
    }

    /**
     * Switches the cached flag to QA. qaServerFlag must already exist, so getNicknameForDisplay or
     * isQaServer has to run first.
     */
    public static void enableQaMode() {
        qaServerFlag.set(true);
    }

    /**
     * Shows or removes a progress overlay on a button row depending on item.isProcessing, and
     * makes the given buttons unclickable and pressed while processing. root must be a
     * RelativeLayout. index and count place the row in its group so the overlay's corners match:
     * with count 3, index 0 gets top corners, index 1 none and index 2 bottom corners, while count
     * 1 rounds all four.
     */
    public static void updateButtonProgress(LayoutInflater inflater, Resources resource,
            /* to block */final View root,
            /* to show progress */final PPCommonButtonItem item,
            /* current loop index */int index,
            /* total count */int count,
            Button... buttons) {

        // to block
        View processView = root.findViewById(R.layout.button_processing);
        // The overlay is looked up by the layout resource id, which is also given to it as its
        // view id when it is inflated below; this lookup keeps repeated calls from adding a second
        // overlay.
        if (buttons != null) {
            for (Button button : buttons) {
                if (button != null) {
                    button.setClickable(!item.isProcessing());
                    button.setPressed(item.isProcessing());
                }
            }
        }

        if (item.isProcessing()) {
            if (processView == null) {
                RelativeLayout.LayoutParams layoutPrams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                layoutPrams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                processView = inflater.inflate(R.layout.button_processing, null);
                processView.setId(R.layout.button_processing);
                ((RelativeLayout) root).addView(processView, layoutPrams);
            }

            RoundRectShape shape = null;
            // The radius and the arrays are read once per process and shared with
            // applyRoundedBackground.
            if (cornerRadius < 0) {
                cornerRadius = resource.getDimensionPixelSize(R.dimen.button_corner_radius);
                cornerRadiusTop = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0 };
                cornerRadiusBottom = new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
                cornerRadiusAll = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, cornerRadius };
            }

            if (index == 0) {
                if (count == 1) {
                    shape = new RoundRectShape(cornerRadiusAll, null, null);
                } else {
                    shape = new RoundRectShape(cornerRadiusTop, null, null);
                }
            } else if (index == (count - 1)) {
                // Middle rows create no shape, so the overlay keeps whatever background it already
                // has.
                shape = new RoundRectShape(cornerRadiusBottom, null, null);
            }

            if (shape != null) {
                ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
                shapeDrawable.getPaint().setColor(resource.getColor(R.color.button_processing_background));
                processView.setBackgroundDrawable(shapeDrawable);
            }

        } else {
            // Removes the overlay when one is present; with no overlay nothing happens.
            if (item.isProcessing() == false && processView != null) {
                ((RelativeLayout) root).removeView(processView);
            }
        }
    }

    /**
     * Gives the button the same first-row or last-row rounded background as the overlay in
     * updateButtonProgress, in the button_processing_background colour; middle rows keep their
     * current background.
     */
    private static void applyRoundedBackground(final View button, int index, int count, Resources resource) {

        // apply roundedRect only first & last
        RoundRectShape shapeTop = null;
        RoundRectShape shapeBottom = null;
        if (cornerRadius < 0) {
            cornerRadius = resource.getDimensionPixelSize(R.dimen.button_corner_radius);
            cornerRadiusTop = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0 };
            cornerRadiusBottom = new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
            cornerRadiusAll = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius };
        }

        if (index == 0) {
            if (count == 1) {
                shapeTop = new RoundRectShape(cornerRadiusAll, null, null);
            } else {
                shapeTop = new RoundRectShape(cornerRadiusTop, null, null);
            }
        } else if (index == (count - 1)) {
            shapeBottom = new RoundRectShape(cornerRadiusBottom, null, null);
        }

        // Exactly one of the two shapes is set whenever this block runs, so shapeDrawable is not
        // null below.
        if (shapeTop != null || shapeBottom != null) {
            ShapeDrawable shapeDrawable = null;
            if (shapeTop != null) {
                shapeDrawable = new ShapeDrawable(shapeTop);
            } else if (shapeBottom != null) {
                shapeDrawable = new ShapeDrawable(shapeBottom);
            }
            shapeDrawable.getPaint().setColor(resource.getColor(R.color.button_processing_background));
            button.setBackgroundDrawable(shapeDrawable);
        }
    }

    /**
     * True when the package has a launchable activity; a null name or a null PackageManager gives
     * false without a query.
     */
    private static boolean hasLaunchIntent(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        return (packageName == null || pm == null) ? false : (pm.getLaunchIntentForPackage(packageName) != null);
    }

    /**
     * Uses the same lazy initialisation of qaServerFlag as getNicknameForDisplay, so whichever
     * runs first fixes the value until enableQaMode changes it.
     */
    private static boolean isQaServer() {
        if (qaServerFlag == null) {
            if (PPCore.getInstance().getConfig().targetServer == PPConfig.ApiServer.QA) {
                qaServerFlag = new AtomicBoolean(true);
            } else {
                qaServerFlag = new AtomicBoolean(false);
            }
        }
        return qaServerFlag.get();
    }
}
