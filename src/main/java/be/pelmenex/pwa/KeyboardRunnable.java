package be.pelmenex.pwa;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * kind 0 removes the view. Every other kind shows the soft keyboard: kind 1 with SHOW_IMPLICIT,
 * others with flag 0. getSystemService(Class) needs API 23.
 */
public final class KeyboardRunnable implements Runnable {
    public final int kind;
    public final View view;

    public KeyboardRunnable(View view, int i) {
        this.kind = i;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.removeViewFromParent(this.view);
                return;
            case 1:
                this.view.getContext().getSystemService(InputMethodManager.class)
                        .showSoftInput(this.view, InputMethodManager.SHOW_IMPLICIT);
                return;
            default:
                ((InputMethodManager) this.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(this.view, 0);
                return;
        }
    }
}
