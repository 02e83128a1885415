/*
 * Wraps ImageFetcher.isSafeHttpsUrl as a one-argument Kotlin function, so it can be passed
 * wherever a Function1 URL filter is expected.
 */
package app.aichat;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

/**
 * Function-reference adapter that takes a non-null String argument and returns
 * ImageFetcher.isSafeHttpsUrl for it.
 */
public final class SafeUrlPredicate extends FunctionReferenceImpl implements Function1 {

    @Override

    public final Object invoke(Object obj) {

        String url = (String) obj;
        // A null argument throws here, before the URL check, instead of returning false.
        Intrinsics.checkNotNullParameter(url, "p0");
        return ImageFetcher.isSafeHttpsUrl(url);
    }


    public SafeUrlPredicate(Object receiver, Class owner, String name, String signature, int flags) {

        super(1, receiver, owner, name, signature, flags);

    }
}
