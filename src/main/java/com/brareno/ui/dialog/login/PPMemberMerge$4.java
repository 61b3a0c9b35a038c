package com.brareno.ui.dialog.login;

import android.view.View;

class PPMemberMerge$4 implements View.OnClickListener {
    final PPMemberMerge owner;

    PPMemberMerge$4(PPMemberMerge owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // A confirm tap validates both fields and registers only if they pass.
        PPMemberMerge.validateAndSubmit(owner);
    }

}
