package com.brareno.ui.dialog.login;

import android.content.Intent;
import android.view.View;

class PPMemberMerge$7 implements View.OnClickListener {
    final PPMemberMerge owner;

    PPMemberMerge$7(PPMemberMerge owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // getAndSet lets only the first tap finish with result 23 and the "login" extra;
        // onActivityResult resets it.
        if (!owner.facebookClicked.getAndSet(true)) {
            Intent intent = new Intent();
            intent.putExtra("SNS_LOGIN_REGISTER", "login");
            owner.setResult(23, intent);
            owner.finish();
        }
    }

}
