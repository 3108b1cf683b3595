package be.pelmenex.pwa;

import android.view.View;

/**
 * Shared click listener for DeelActivity buttons. kind 0 to 4 picks a handler; any other value
 * triggers cancel.
 */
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
                DeelActivity.onOpenAppClick(this.activity, view);
                return;
            case 1:
                DeelActivity.onShareBarClick(this.activity, view);
                return;
            case 2:
                DeelActivity.onLoungeClick(this.activity, view);
                return;
            case 3:
                DeelActivity.onProfileClick(this.activity, view);
                return;
            case 4:
                DeelActivity.onAtelierClick(this.activity, view);
                return;
            default:
                DeelActivity.onCancelClick(this.activity, view);
                return;
        }
    }
}
