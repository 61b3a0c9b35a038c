/*
 * Shows the logged-in member's profile image, nickname and a fixed feeling text in a PPPlayerInfo
 * view, with dialogs for editing the profile (id 1) and the feeling (id 4). The image loads
 * asynchronously through ImageGetter. An image returned from a capture request is uploaded as the
 * new profile image; an expired token leads to the exit confirmation, and other errors show an
 * error dialog. Confirm finishes with RESULT_OK, and back is ignored.
 */
package com.brareno.ui.dialog.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.model.ImageLibraryItem;
import com.brareno.core.model.Member;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPPlayerInfo;

public class PPOptionalInfo extends PPDialog {

    Button confirmButton;
    PPPlayerInfo playerInfoView;
    final int errorDialogId = 933;

    /**
     * Fills the view from the given member: the image arrives later through the callback, the
     * nickname is set at once, and the feeling line is the fixed string R.string.go rather than
     * the member's own value.
     */
    private void bindMember(Member member) {
        ImageGetter.getImage(new ImageCallbackAdapter() {
            public void onLoad(Bitmap bitmap) {
                playerInfoView.getImage().setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }, member.getProfileImgUrl(), true);
        playerInfoView.getNick().setText(member.getNickname());

        playerInfoView.getFeeling().setText(R.string.go);
        playerInfoView.getFeeling().setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.G;
    }

    @Override
    protected final int getExtraLayoutId() {
        return R.layout.H;
    }

    @Override
    protected final String getDialogTitle() {
        return Utility.getStringOrEntryName(getResources(), R.string.eC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful capture requests are handled; every other result is ignored, and super
        // is not called.
        if (resultCode == RESULT_OK && UIHelper.isCaptureRequest(requestCode)) {
            final ImageLibraryItem finalImage = UIHelper.getImageFromResult(this, data, requestCode);
            // A result that yields no image shows an alert and uploads nothing.
            if (finalImage == null) {
                UIHelper.showSimpleAlert(this, getString(R.string.bh));
                return;
            }
            UIHelper.uploadProfileImage(finalImage, this, new ApiCallbackAdapter<Boolean>() {
                @Override
                public void onError(Throwable t) {
                    // An expired token leads to the exit confirmation, and any other failure to
                    // the generic error dialog; success keeps the adapter's default handling.
                    if (t instanceof TokenExpiredException) {
                        showExitConfirm();
                    }
                    else {
                        showErrorDialog(t);
                    }
                }
            }, playerInfoView);
        }
    }

    /**
     * Empty, so the only way out is the confirm button and RESULT_OK.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        confirmButton = (Button) findViewById(R.id.cl);
        confirmButton.setText(R.string.ep);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        playerInfoView = (PPPlayerInfo) findViewById(R.id.eA);

        // Set again in onResume, so the view always holds the current activity.
        playerInfoView.setContext(this);
        playerInfoView.setUsingDialog();
        // Start and success of a feeling update need no action here; only a failure is reported,
        // with a confirm dialog whose button does nothing more than close it.
        playerInfoView.setFeelingUpdateListener(new PPPlayerInfo.PlayerFeelingUpdateListener() {
            @Override
            public void prepareFeelingUpdate() {
            }

            @Override
            public void onFeelingUpdate(String newFeeling) {
            }

            @Override
            public void onFeelingUpdateFail(Throwable t) {
                UIHelper.showConfirmDialog(PPOptionalInfo.this, getString(R.string.bg), false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
        });

        // Requires a logged-in member; the same binding as bindMember is done inline.
        Member currentMember = PPCore.getInstance().getLoginMember();
        ImageGetter.getImage(new ImageCallbackAdapter() {
            public void onLoad(Bitmap bitmap) {
                playerInfoView.getImage().setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }, currentMember.getProfileImgUrl(), true);
        playerInfoView.getNick().setText(currentMember.getNickname());

        playerInfoView.getFeeling().setText(R.string.go);
        playerInfoView.getFeeling().setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Ids 1 and 4 come from the player view, and all others fall back to PPDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 1:
                dialog = playerInfoView.makeProfileEditDialog();
                break;
            case 4:
                dialog = playerInfoView.makeFeelingEditDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 4:
                playerInfoView.prepareEditFeelingDialog(dialog);
                break;
            default:
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        playerInfoView.setContext(this);
    }

}
