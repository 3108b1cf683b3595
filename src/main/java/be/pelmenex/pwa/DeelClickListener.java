/*
 * Routes a click to one of several DeelActivity actions chosen by the kind fixed at construction,
 * so one listener class can serve several views. Kinds 1, 3 and 4 each call deel with a different
 * first argument and an empty second one. Any kind outside 0 to 4 finishes the activity.
 */
package be.pelmenex.pwa;

import android.view.View;

public final class DeelClickListener implements View.OnClickListener {
    public final int kind;
    public final DeelActivity activity;

    public DeelClickListener(DeelActivity deelActivity, int i) {
        this.kind = i;
        this.activity = deelActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.onOpenAppClick(view);
                return;
            case 1:
                this.activity.deel("bar", "");
                return;
            case 2:
                this.activity.kiesGesprek();
                return;
            case 3:
                this.activity.deel("profiel", "");
                return;
            case 4:
                this.activity.deel("atelier", "");
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
