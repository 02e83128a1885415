package app.aichat;

import runtime.FunctionRefBase;
import runtime.Preconditions;
import functions.Callback;

/**
 * Function-reference adapter that takes a non-null String argument and returns
 * ImageFetcher.isSafeUrl for it.
 */
public final class ModelIdMapper extends FunctionRefBase implements Callback {

    @Override

    public final Object invoke(Object obj) {

        String modelId = (String) obj;
        Preconditions.checkNotNullParameter(modelId, "p0");
        ImageFetcher fetcher = (ImageFetcher) this.receiver;
        return ImageFetcher.isSafeUrl(modelId);
    }


    public ModelIdMapper(Object receiver, Class owner, String name, String signature, int arity) {

        super(receiver, owner, name, signature, arity);

    }
}
