/*
 * Holds state only, with no behaviour. viewsWithListeners is one static list shared across all
 * instances; the other fields belong to each instance and start out null.
 */
package viewcompat;

import android.util.SparseArray;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Per-view state of the unhandled-key dispatch below API 28: the views that hold listeners, and
 * which view captured each key code on its way down.
 */
public final class UnhandledKeyTracker {

	public static final ArrayList viewsWithListeners = new ArrayList();

	public Object viewsContainingListeners;

	public SparseArray capturedKeys;

	public WeakReference lastDispatchedEvent;
}
