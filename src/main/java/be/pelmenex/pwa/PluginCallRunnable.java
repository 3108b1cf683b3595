/*
 * Wraps one of three deferred calls in a Runnable, picked by kind. The four-argument constructor
 * always gives kind 1, which invokes a method by name on a PluginCall through the e0_2 handle. The
 * five-argument constructor takes kind directly. Its target, name, method and call are then passed
 * on unchanged, to DeelActivity.uploadPhoto for kind 0 or to SystemBars.e for any other kind.
 */
package be.pelmenex.pwa;

import com.getcapacitor.PluginCall;
import com.getcapacitor.d_2;
import com.getcapacitor.e0_2;
import com.getcapacitor.f0_2;
import com.getcapacitor.plugin.SystemBars;
import com.getcapacitor.s_2;

public final class PluginCallRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object method;
    public final String name;
    public final Object call;

    public PluginCallRunnable(d_2 holder, e0_2 handle, String methodName, PluginCall pluginCall) {
        this.kind = 1;
        this.target = holder;
        this.method = handle;
        this.name = methodName;
        this.call = pluginCall;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DeelActivity.uploadPhoto((DeelActivity) this.target, this.name, (String) this.method, (String) this.call);
                return;
            case 1:
                d_2 holder = (d_2) this.target;
                e0_2 handle = (e0_2) this.method;
                String methodName = this.name;
                PluginCall pluginCall = (PluginCall) this.call;
                try {
                    handle.a(pluginCall, methodName);
                    // If the call's f flag is set after the invocation, the call is stored in
                    // holder.w under its c value; otherwise nothing is kept.
                    if (pluginCall.f) {
                        holder.w.put(pluginCall.c, pluginCall);
                        return;
                    }
                    return;
                } catch (f0_2 e) {
                    j5.e_2.f("Unable to execute plugin method", e);
                    return;
                } catch (s_2 e2) {
                    j5.e_2.f("Unable to execute plugin method", e2);
                    return;
                } catch (Exception e3) {
                    j5.e_2.f("Serious error executing plugin", e3);
                    throw new RuntimeException(e3);
                }
            default:
                SystemBars.e((SystemBars) this.target, this.name, (String) this.method, (PluginCall) this.call);
                return;
        }
    }

    public PluginCallRunnable(Object obj, String str, String str2, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.name = str;
        this.method = str2;
        this.call = obj2;
    }
}
