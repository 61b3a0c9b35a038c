package com.brareno.ui.dialog.login;

import android.view.View;

import com.brareno.ui.R;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;

class PPMemberMerge$3 implements View.OnClickListener {
    final PPMemberMerge owner;

    PPMemberMerge$3(PPMemberMerge owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Uses the three-id form of EulaLinkItem; R.string.bA is also the link's own text.
        UIHelper.startEula(owner, new EulaLinkItem(R.string.bA, R.string.bA, R.string.bB));
    }

}
