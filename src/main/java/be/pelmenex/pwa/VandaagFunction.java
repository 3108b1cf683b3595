/*
 * Turns a String key into a value through VandaagPlugin, and source fixes where the key is looked
 * up. For kind 0 the source is a PluginCall read through tekstMetLeeg. For any other kind it is a
 * HashMap read through waardeOfLeeg.
 */
package be.pelmenex.pwa;

import com.getcapacitor.PluginCall;

import java.util.HashMap;
import java.util.function.Function;

public final class VandaagFunction implements Function {
    public final int kind;
    public final Object source;

    public VandaagFunction(int i, Object obj) {
        this.kind = i;
        this.source = obj;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return VandaagPlugin.tekstMetLeeg((PluginCall) this.source, (String) obj);
            default:
                return VandaagPlugin.waardeOfLeeg((HashMap) this.source, (String) obj);
        }
    }
}
