/*
 * Runs one of four startup tasks chosen by kind. Kind 2 does no work itself. It hands kind 3 to a
 * new executor with zero core threads and at most one thread, so that task runs off the calling
 * thread.
 */
package be.pelmenex.pwa;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import h.m_2;
import h.n_2;
import h.p_2;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupRunnable implements Runnable {
    public final int kind;
    public final Context context;

    public StartupRunnable(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                VolgendeWidget.bewaarPrenten(this.context);
                return;
            case 1:
                // On API 33 and up, this block runs only while the locale holder component is not
                // in state 1, which means enabled. The component is enabled at the end, so later
                // runs skip the whole block.
                if (Build.VERSION.SDK_INT >= 33) {
                    ComponentName componentName = new ComponentName(this.context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    if (this.context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        if (p_2.a().a.a.isEmpty()) {
                            String languageTag = c0.e_2.e(this.context);
                            Object systemService = this.context.getSystemService("locale");
                            if (systemService != null) {
                                n_2.b(systemService, m_2.a(languageTag));
                            }
                        }
                        this.context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // This is set on every kind 1 path, including below API 33 and when the block is
                // skipped.
                p_2.l = true;
                return;
            case 2:
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new StartupRunnable(this.context, 3));
                return;
            default:
                l1.c_2 worker = new l1.c_2();
                j5.e_2 callback = l1.e_2.a;
                l1.e_2.t(this.context, worker, callback, false);
                return;
        }
    }
}
