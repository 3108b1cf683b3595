/*
 * Defers a DeelActivity call until the Runnable is run. Kind 0 calls loadPhoto, kind 1 calls
 * loadChats, and any other kind finishes the activity.
 */
package be.pelmenex.pwa;

public final class DeelRunnable implements Runnable {
    public final int kind;
    public final DeelActivity activity;

    public DeelRunnable(DeelActivity deelActivity, int i) {
        this.kind = i;
        this.activity = deelActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.loadPhoto();
                return;
            case 1:
                this.activity.loadChats();
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
