/*
 * Helpers the Robolectric tests share to set up state and drive screens. Setup writes the consent
 * flags into shared preferences and registers a new account through RegisterCall, whose repository
 * then holds the session. Screen helpers walk the tree from the activity's decor view to gather
 * visible text or find a control, press that control and then drain the main looper. The wait
 * helpers poll a Check while background threads make progress, and scan decodes the QR code an
 * ImageView shows.
 */
package testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import app.auth.AuthSession;
import app.auth.RegisterCall;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import data.AuthRepository;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the job tests share: consent, a fresh stand-in account, reading and tapping the screen, waiting for background work. */
public final class Ui {
  private Ui() {
  }

  public interface Check {
    boolean holds() throws Exception;
  }

  /** Stores the current consent, as ticking the box and "同意并继续" do. */
  public static void consent() {
    // commit() writes synchronously rather than in the background, so both values are stored
    // before the test's next step runs.
    RuntimeEnvironment.getApplication().getSharedPreferences("watch_app_privacy_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("key_privacy_agreed", true).putString("key_consent_version", "2026-09-26-aichat-v4").commit();
  }

  /** Registers a fresh account on the stand-in service; the repository keeps its session. */
  public static AuthSession signUp(AuthRepository repository, String prefix) {
    // The nanosecond clock in base 36 gives each call a different username, the prefix followed by
    // lowercase letters and digits; both password arguments are equal.
    return (AuthSession) new RegisterCall(repository, prefix + Long.toString(System.nanoTime(), 36),
        "secret1", "secret1", "", "").invoke();
  }

  public static AuthSession signUp(String prefix) {
    return signUp(new AuthRepository(RuntimeEnvironment.getApplication()), prefix);
  }

  /** The texts of the visible views, list rows included, a line each. */
  public static String texts(View view) {
    if (view.getVisibility() != View.VISIBLE) return "";
    // EditText and Button extend TextView, so they stop the walk here and contribute their current
    // text; a field's hint is never included.
    if (view instanceof TextView) return ((TextView) view).getText() + "\n";
    StringBuilder all = new StringBuilder();
    if (view instanceof ListView) {
      ListView list = (ListView) view;
      // Rows are built from the adapter for every item rather than read from laid-out children, so
      // rows outside the visible area are included too.
      for (int i = 0; i < list.getAdapter().getCount(); i++) all.append(texts(list.getAdapter().getView(i, null, list)));
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
    }
    return all.toString();
  }

  public static String shown(Activity activity) {
    return texts(activity.getWindow().getDecorView());
  }

  /** The view showing exactly the text (a field by its hint), else the view described by it. */
  public static View find(View view, String text) {
    View found = showing(view, text);
    return found != null ? found : described(view, text);
  }

  static View showing(View view, String text) {
    // An EditText matches only by its hint, never by typed text; contentEquals requires the whole
    // text to be equal, and the first match in depth-first child order is returned.
    CharSequence shown = view instanceof EditText ? ((EditText) view).getHint()
        : view instanceof TextView ? ((TextView) view).getText() : null;
    if (shown != null && text.contentEquals(shown)) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = showing(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  static View described(View view, String text) {
    if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = described(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /** Taps the control showing (or described by) the text, as a finger on it does. */
  public static void tap(Activity activity, String text) {
    View view = find(activity.getWindow().getDecorView(), text);
    assertNotNull(text + " not shown:\n" + shown(activity), view);
    click(view);
  }

  /** Clicks the view, or the nearest clickable view holding it, then runs what that posted. */
  public static void click(View view) {
    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
    // The loop above climbs from, say, a label inside a clickable row up to the row; if no
    // ancestor is clickable, the topmost View is clicked.
    view.performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Lets background calls answer, advancing the main looper's clock 100 ms a step, for at most 30 s of that clock. */
  public static void waitFor(Check condition) throws Exception {
    // 300 steps of 100 ms make 30 s of looper time, while the real 20 ms sleeps give background
    // threads, which that clock does not drive, about 6 s of wall time.
    for (int i = 0; i < 300 && !condition.holds(); i++) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
    assertTrue(condition.holds());
  }

  /** Lets background calls answer for at most 15 s, running only what is due: the looper's clock stands still. */
  public static void waitForRealTime(Check condition) throws Exception {
    // The loop is bounded only by 15 s of wall time, roughly 300 passes of a 50 ms sleep each.
    for (long end = System.currentTimeMillis() + 15000; !condition.holds() && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(condition.holds());
  }

  /** Reads the QR code the image view shows, as a phone's scanner does. */
  public static String scan(ImageView view) throws Exception {
    Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    // decode throws ZXing's NotFoundException when the image holds no readable QR code, and the
    // cast above fails unless the drawable is a BitmapDrawable.
    return new QRCodeReader().decode(image).getText();
  }
}
