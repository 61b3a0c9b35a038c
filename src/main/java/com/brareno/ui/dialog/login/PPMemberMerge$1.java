package com.brareno.ui.dialog.login;

import android.view.View;

import com.brareno.ui.R;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;

class PPMemberMerge$1 implements View.OnClickListener {
    final PPMemberMerge owner;

    PPMemberMerge$1(PPMemberMerge owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Opens the EULA screen for R.string.bq, the same string the link shows.
        UIHelper.startEula(owner, new EulaLinkItem(R.string.bq, R.string.bG));
    }

}
