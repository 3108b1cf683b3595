/*
 * Forwards a received value, cast to String, to MainActivity. Kind 0 goes to ignoreNewIntentAction
 * and kind 1 to ignoreNewIntentPath; other kinds drop it. A value that is not a String throws
 * ClassCastException.
 */
package be.pelmenex.pwa;

import android.webkit.ValueCallback;

public final class StringValueCallback implements ValueCallback {
    public final int kind;

    public StringValueCallback(int i) {
        this.kind = i;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        switch (this.kind) {
            case 0:
                MainActivity.ignoreNewIntentAction(str);
                return;
            case 1:
                MainActivity.ignoreNewIntentPath(str);
                return;
            default:
                return;
        }
    }
}
