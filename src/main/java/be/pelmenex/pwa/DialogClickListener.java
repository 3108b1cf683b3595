package be.pelmenex.pwa;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

/**
 * The type of target depends on kind: DeelActivity for 0, JsPromptResult for 1; any other kind only
 * dismisses the dialog. A wrong pairing throws ClassCastException in onClick.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                ((DeelActivity) this.target).onChoiceDialogCancelClick(dialogInterface, i);
                return;
            case 1:
                dialogInterface.dismiss();
                ((JsPromptResult) this.target).cancel();
                return;
            default:
                dialogInterface.dismiss();
                return;
        }
    }
}
