package viewcompat;

/** Shared state of the view helpers; ChatUtils.dispatchUnhandledKey reads it before dispatching. */
public final class ViewCompatConfig {

	public static int state;
}
