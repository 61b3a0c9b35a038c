/*
 * Builds a profile header in code: a square image beside a column with the nickname and the
 * feeling. While the header is editable and has a host activity, a tap on the image or the feeling
 * calls the host's showDialog with id 1 or 4. makeProfileEditDialog and makeFeelingEditDialog
 * build the matching dialogs, and prepareEditFeelingDialog refreshes the feeling dialog before it
 * is shown. A confirmed feeling goes to the core. Only on success does it replace the shown text
 * and the logged-in member's feeling, and an optional listener hears of each step.
 */
package com.brareno.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

/**
 * A member's profile header: image, nickname and feeling. On the member's own profile a tap on the
 * image asks the host for dialog 1 (new image from camera, gallery or emoticons) and a tap on the
 * feeling for dialog 4 (edit the feeling).
 */
public class PPPlayerInfo extends LinearLayout {

    public interface PlayerFeelingUpdateListener {
        /**
         * Called before the request is sent; the core's callback then leads to onFeelingUpdate on
         * success or onFeelingUpdateFail on error.
         */
        void prepareFeelingUpdate();

        void onFeelingUpdate(String feeling);

        void onFeelingUpdateFail(Throwable e);
    }

    static final int DIALOG_PROFILE_IMAGE = 1;
    static final int DIALOG_FEELING = 4;
    /**
     * Caps the feeling field at 50 characters, and typed or pasted text beyond that is cut off at
     * the limit.
     */
    static final int MAX_FEELING_LENGTH = 50;

    final ImageView image;
    final TextView nick;
    final TextView feeling;
    Activity host;
    /**
     * Defaults to true, so a header acts as the member's own until setNonEditable is called.
     */
    boolean editable = true;
    PlayerFeelingUpdateListener feelingUpdateListener;

    public PPPlayerInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The image is a square with this dimension as its side.
        int size = getResources().getDimensionPixelSize(R.dimen.J);
        image = new ImageView(context);
        addView(image, new LayoutParams(size, size));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        int pad = getResources().getDimensionPixelSize(R.dimen.pp_more_row_padding);
        texts.setPadding(pad, 0, pad, 0);
        nick = new TextView(context);
        nick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        nick.setTextColor(getResources().getColor(R.color.pp_title_text));
        feeling = new TextView(context);
        feeling.setTextColor(getResources().getColor(R.color.pp_more_row_text));
        texts.addView(nick);
        texts.addView(feeling);
        // A zero width with weight 1 gives the text column all the width the image leaves.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        image.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Without a host the tap does nothing, so setContext must be called before edits
                // work.
                if (editable && host != null) {
                    host.showDialog(DIALOG_PROFILE_IMAGE);
                }
            }
        });
        feeling.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                if (editable && host != null) {
                    host.showDialog(DIALOG_FEELING);
                }
            }
        });
    }

    /**
     * The activity that shows this view's dialogs and gets the picked image back.
     */
    public void setContext(Activity host) {
        // Also needed before makeProfileEditDialog, which reads strings and starts the pickers
        // through it.
        this.host = host;
    }

    /**
     * Edits go through the host's dialogs.
     */
    public void setUsingDialog() {
        // Only turns editing back on after setNonEditable.
        this.editable = true;
    }

    /**
     * Someone else's profile: taps do nothing.
     */
    public void setNonEditable() {
        this.editable = false;
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getNick() {
        return nick;
    }

    public TextView getFeeling() {
        return feeling;
    }

    public void setFeelingUpdateListener(PlayerFeelingUpdateListener listener) {
        this.feelingUpdateListener = listener;
    }

    /**
     * Dialog 1: where the new profile image comes from.
     */
    public Dialog makeProfileEditDialog() {
        // Uses host, so setContext must have been called first; the order of the items sets the
        // indexes handled below.
        String[] items = new String[] { host.getString(R.string.pp_profile_image_camera),
                host.getString(R.string.pp_profile_image_gallery), host.getString(R.string.pp_profile_image_emoticon) };
        return UIHelper.createListDialog(host, R.string.pp_profile_image_title, items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 starts the camera, 1 the gallery, and any other index the
                        // emoticon chooser.
                        switch (which) {
                            case 0:
                                UIHelper.startCameraCapture(host);
                                break;
                            case 1:
                                UIHelper.startGalleryPick(host);
                                break;
                            default:
                                UIHelper.startEmoticonChooser(host);
                                break;
                        }
                    }
                });
    }

    /**
     * Dialog 4: a text field with the feeling; OK sends it to the server.
     */
    public Dialog makeFeelingEditDialog(Activity activity) {
        final EditText input = new EditText(activity);
        // The id lets prepareEditFeelingDialog find this field again in the built dialog.
        input.setId(R.id.pp_feeling_input);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_FEELING_LENGTH) });
        // The negative button has no listener and only closes the dialog.
        return new AlertDialog.Builder(activity).setTitle(R.string.pp_feeling_title).setView(input)
                .setPositiveButton(R.string.aj, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is sent as typed, untrimmed, and may be empty.
                        updateFeeling(input.getText().toString());
                    }
                }).setNegativeButton(R.string.Q, null).create();
    }

    /**
     * Puts the feeling shown now into the dialog's text field before it is shown.
     */
    public void prepareEditFeelingDialog(Dialog dialog) {
        EditText input = (EditText) dialog.findViewById(R.id.pp_feeling_input);
        // A dialog without this field is left untouched.
        if (input != null) {
            input.setText(feeling.getText());
            // Puts the cursor after the text.
            input.setSelection(input.getText().length());
        }
    }

    void updateFeeling(final String newFeeling) {
        if (feelingUpdateListener != null) {
            // The listener hears of the update before the request starts.
            feelingUpdateListener.prepareFeelingUpdate();
        }
        PPCore.getInstance().updateFeeling(new ApiCallbackAdapter<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // The shown text and the logged-in member's feeling change only here, after the
                // server has accepted the update.
                feeling.setText(newFeeling);
                PPCore.getInstance().getLoginMember().setFeeling(newFeeling);
                if (feelingUpdateListener != null) {
                    feelingUpdateListener.onFeelingUpdate(newFeeling);
                }
            }

            @Override
            public void onError(Throwable e) {
                // On failure the shown feeling stays as it was.
                if (feelingUpdateListener != null) {
                    feelingUpdateListener.onFeelingUpdateFail(e);
                }
            }
        }, newFeeling);
    }
}
