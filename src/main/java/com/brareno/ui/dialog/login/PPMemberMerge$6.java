package com.brareno.ui.dialog.login;

import android.view.View;

class PPMemberMerge$6 implements View.OnClickListener {
    final PPMemberMerge owner;

    PPMemberMerge$6(PPMemberMerge owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Result 8820 with no intent tells the caller the user skipped.
        owner.setResult(8820);
        owner.finish();
    }

}
