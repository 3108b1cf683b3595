/*
 * Carries a JSON object into a Runnable and hands it to DeelActivity when run. Kind 0 goes to
 * verwerkGesprekken and every other kind goes to verwerkAntwoord. The object is passed on as it
 * was received, null included.
 */
package be.pelmenex.pwa;

import org.json.JSONObject;

public final class DeelJsonRunnable implements Runnable {
    public final int kind;
    public final DeelActivity activity;
    public final JSONObject json;

    public DeelJsonRunnable(DeelActivity deelActivity, JSONObject jSONObject, int i) {
        this.kind = i;
        this.activity = deelActivity;
        this.json = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.verwerkGesprekken(this.json);
                return;
            default:
                this.activity.verwerkAntwoord(this.json);
                return;
        }
    }
}
