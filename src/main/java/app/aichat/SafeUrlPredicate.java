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

        String modelId = (String) obj;
        Intrinsics.checkNotNullParameter(modelId, "p0");
        ImageFetcher fetcher = (ImageFetcher) this.receiver;
        return ImageFetcher.isSafeHttpsUrl(modelId);
    }


    public SafeUrlPredicate(Object receiver, Class owner, String name, String signature, int arity) {

        super(1, receiver, owner, name, signature, arity);

    }
}
