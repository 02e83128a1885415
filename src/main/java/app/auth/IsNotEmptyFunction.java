/*
 * Shared function object that stands for Kotlin's StringsKt.isNotEmpty, usable wherever a
 * Function1 is expected.
 */
package app.auth;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IsNotEmptyFunction extends FunctionReferenceImpl implements Function1 {
    public static final IsNotEmptyFunction INSTANCE = new IsNotEmptyFunction(StringsKt.class, "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object p0) {
        // Arguments that are not Strings throw ClassCastException, and checkNotNullParameter
        // rejects null. Any non-zero length counts, so a single space gives true.
        String value = (String) p0;
        Intrinsics.checkNotNullParameter(value, "p0");
        return Boolean.valueOf(value.length() > 0);
    }

    public IsNotEmptyFunction(Class owner, String name, String signature, int flags) {
        super(1, owner, name, signature, flags);
    }
}
