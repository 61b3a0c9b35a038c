/*
 * Replaces Activity.showDialog for the tests that list this class in @Config(shadows). Dialogs are
 * kept in ShadowActivity's own dialogForId map. onCreateDialog runs only the first time an id is
 * shown, then the dialog is created, then onPrepareDialog runs on every show. lastShownDialogId is
 * recorded so ShadowActivity's queries see the dialog.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Managed dialogs as Android makes them: a dialog is created (its content installed) before
 * onPrepareDialog sees it, and onPrepareDialog runs on every showDialog, not only the first.
 */
@Implements(Activity.class)
public class AndroidDialogsShadow extends ShadowActivity {
    @RealObject
    Activity real;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // The private map ShadowActivity already keeps, read reflectively so the cache is shared
        // with it.
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, real, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                // Nothing is cached when onCreateDialog returns null, so the next showDialog for
                // the same id tries onCreateDialog again.
                return false;
            }
            // create() installs the content before onPrepareDialog runs, so views looked up there
            // are found.
            dialog.create();
            dialogs.put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        // Set through ShadowActivity.class because the field is declared there, not on this
        // subclass.
        ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", id);
        dialog.show();
        return true;
    }
}
