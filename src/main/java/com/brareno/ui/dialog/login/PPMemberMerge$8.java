package com.brareno.ui.dialog.login;

import android.content.Intent;
import android.view.View;

class PPMemberMerge$8 implements View.OnClickListener {
    final PPMemberMerge owner;

    PPMemberMerge$8(PPMemberMerge owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // getAndSet lets only the first tap finish with result 24 and the "login" extra;
        // onActivityResult resets it.
        if (!owner.twitterClicked.getAndSet(true)) {
            Intent intent = new Intent();
            intent.putExtra("SNS_LOGIN_REGISTER", "login");
            owner.setResult(24, intent);
            owner.finish();
        }
    }

}
