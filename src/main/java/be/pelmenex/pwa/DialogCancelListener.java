/*
 * Handles a dialog cancel according to kind, which also fixes what target must be. For kind 0 it
 * is a DeelActivity, which gets the dialog through onChoiceDialogCancel. For any other kind it is
 * a JsPromptResult, which is cancelled once the dialog is dismissed. A mismatched target throws
 * ClassCastException.
 */
package be.pelmenex.pwa;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public DialogCancelListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                ((DeelActivity) this.target).onChoiceDialogCancel(dialogInterface);
                return;
            default:
                dialogInterface.dismiss();
                ((JsPromptResult) this.target).cancel();
                return;
        }
    }
}
