/*
 * Shared function object that stands for Kotlin's StringsKt.trim, usable as a Function1 from
 * String to String.
 */
package app.auth;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TrimStringFunction extends FunctionReferenceImpl implements Function1 {
    public static final TrimStringFunction INSTANCE = new TrimStringFunction(StringsKt.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object p0) {
        // Arguments that are not Strings throw ClassCastException, and checkNotNullParameter
        // rejects null. Only leading and trailing whitespace is removed, so "  a b " becomes "a
        // b".
        String value = (String) p0;
        Intrinsics.checkNotNullParameter(value, "p0");
        return StringsKt.trim(value).toString();
    }

    public TrimStringFunction(Class owner, String name, String signature, int flags) {
        super(1, owner, name, signature, flags);
    }
}
