/*
 * Kind 0 is a callback that does nothing and returns Unit. Any other kind returns what
 * NativeProtection.isAvailable reports, so callers cannot assume the result is Unit.
 */
package app.auth;

import com.cyvevel.oww.aichat.auth.NativeProtection;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NativeProtectionAction implements Function0 {
    public final int kind;

    public NativeProtectionAction(int kind) {
        this.kind = kind;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Unit.INSTANCE;
            default:
                return NativeProtection.isAvailable();
        }
    }
}
