package com.brareno.ui.dialog.login;

import android.view.View;

class PPMemberMerge$5 implements View.OnClickListener {
    final PPMemberMerge owner;

    PPMemberMerge$5(PPMemberMerge owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Cancel acts exactly like the back key.
        owner.onBackPressed();
    }

}
