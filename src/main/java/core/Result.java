package core;

/** The outcome of a background call as delivered to its callback: the value, or a {@link Failure}. */
public final class Result {
    public final Object value;

    public Result(Object value) {
        this.value = value;
    }

    /** The exception a {@link Failure} holds, null for any other value. */
    public static Throwable exceptionOrNull(Object value) {
        return value instanceof Failure ? ((Failure) value).exception : null;
    }
}
