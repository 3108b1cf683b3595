package be.pelmenex.pwa;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import z5.d_2;

/**
 * The type of target depends on kind: DeelActivity for 0, JsPromptResult for 1, j5.j otherwise. A
 * wrong pairing throws ClassCastException in onClick.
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
                DeelActivity.onChoiceDialogCancel((DeelActivity) this.target, dialogInterface, i);
                return;
            case 1:
                JsResult jsResult = (JsPromptResult) this.target;
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
            default:
                j5.j callback = (j5.j) this.target;
                dialogInterface.dismiss();
                callback.e(new d_2(false));
                return;
        }
    }
}
