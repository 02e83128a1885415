/*
 * Keeps a stack of ActivityControllers whose top is the Activity that receives each command,
 * alongside a deque with the Intent that started each pushed Activity. After every command,
 * settle() idles the main looper and walks the stack: it pushes Activities the app started, pops
 * finished ones, and delivers their results. Text, controls and fields are found across the
 * current Activity's window and its dialogs and popups. These come from WindowManagerGlobal, so
 * show, tap, type and shot all see the same ordered list of views.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AccountLinkActivity;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import keystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import server.StandInServer;

/**
 * The start: a Robolectric host that runs the app the way a person uses it. It starts the
 * stand-in service, registers the AndroidKeyStore stand-in, builds MainActivity, follows the
 * Activities the app starts and comes back with their result when they finish, and reads commands
 * from standard input: show, tap TEXT, longtap TEXT, type HINT|INDEX TEXT, back, wait [MS],
 * shot FILE.png, release VERSION [POLICY [BELOW]] and policy [ERROR_CODE|-] [POLICY_JSON] (an update
 * release or a startup policy placed on the stand-in service, as its operator would), link TICKET
 * [CALLER] (AccountLinkActivity started for a result by a sibling app), swipe (a rightward drag from
 * the left edge), recreate (a configuration change), quit. It does the host's part (screen, finger
 * and the sibling app's call) and no more. Not a test: its name does not end in Test, and main()
 * runs it through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * The bottom entry is MainActivity. Every push or pop above it is paired with a push or pop on
     * requests.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> requests = new ArrayDeque<>();
    /**
     * Toasts are compared by reference, so each new toast is printed once.
     */
    private CharSequence lastToast;

    public static void main(String[] args) {
        // Failures are printed as stack traces, and the exit status is 0 only when the run
        // succeeded.
        org.junit.runner.Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInServer.start();
        AndroidKeyStoreProvider.register();
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        // Anything MainActivity starts during launch is followed before "ready" is printed.
        settle();
        System.out.println("ready: " + current().getClass().getSimpleName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Input ends at end of stream, or as soon as the app's last Activity has finished.
        for (String line; (line = in.readLine()) != null && !stack.isEmpty(); ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The limit of 2 keeps spaces inside the argument. "tap 同意 并继续" searches for "同意 并继续".
            String[] parts = line.split("\\s+", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            try {
                switch (parts[0]) {
                    case "show":
                        show();
                        break;
                    case "tap":
                    case "longtap":
                        View view = find(argument);
                        if (view == null) {
                            System.out.println("no control: " + argument);
                        } else if (parts[0].equals("tap")) {
                            view.performClick();
                        } else {
                            view.performLongClick();
                        }
                        break;
                    case "type":
                        // The first word is a hint or an index, and the rest is the text. "type 0
                        // hello world" puts "hello world" in field 0, and a missing text clears
                        // the field.
                        String[] field = argument.split("\\s+", 2);
                        EditText edit = field(field[0]);
                        if (edit == null) System.out.println("no field: " + field[0]);
                        else edit.setText(field.length > 1 ? field[1] : "");
                        break;
                    case "back":
                        current().onBackPressed();
                        break;
                    case "wait":
                        // The default wait is 2000 ms. Each 50 ms of real time also advances the
                        // looper by 50 ms, so background threads and posted delays both progress.
                        long end = System.currentTimeMillis() + (argument.isEmpty() ? 2000 : Long.parseLong(argument));
                        while (System.currentTimeMillis() < end) {
                            Thread.sleep(50);
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                            settle();
                        }
                        break;
                    case "shot":
                        shot(argument);
                        break;
                    case "release":
                        // The policy defaults to "optional" and the force-below version to "". The
                        // package contents are the version string's UTF-8 bytes.
                        String[] release = argument.split("\\s+");
                        StandInServer.placeRelease("com.cyvevel.oww.star", release[0], "稳定性改进",
                                release.length > 1 ? release[1] : "optional", release.length > 2 ? release[2] : "", release[0].getBytes(StandardCharsets.UTF_8));
                        break;
                    case "policy":
                        String[] policy = argument.split("\\s+", 2);
                        // An empty argument or "-" sends no error code, and the policy JSON is
                        // optional.
                        StandInServer.answerStartup(argument.isEmpty() || policy[0].equals("-") ? null : policy[0], policy.length > 1 ? policy[1] : null);
                        break;
                    case "link":
                        String[] link = argument.split("\\s+");
                        Intent request = new Intent(current(), AccountLinkActivity.class).putExtra("ticket", link[0]);
                        ActivityController<AccountLinkActivity> linkController = Robolectric.buildActivity(AccountLinkActivity.class, request);
                        // Without a second word, the caller defaults to a fixed sibling package
                        // name.
                        shadowOf(linkController.get()).setCallingPackage(link.length > 1 ? link[1] : "com.cyvevel.browser");
                        // This mirrors what settle() does for a start: pause the top, then push
                        // the request and the controller together.
                        stack.peek().pause();
                        requests.push(request);
                        stack.push(linkController.setup());
                        System.out.println("activity: AccountLinkActivity");
                        break;
                    case "swipe":
                        View decor = current().getWindow().getDecorView();
                        long time = SystemClock.uptimeMillis();
                        // The finger starts 2 px from the left edge at mid-height. It makes ten
                        // moves of 6% of the width, 16 ms apart, and lifts at 60% after 176 ms. A
                        // width of 1080 ends at x = 650.
                        float y = decor.getHeight() / 2f;
                        current().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2, y, 0));
                        for (int step = 1; step <= 10; step++) {
                            current().dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, 2 + step * decor.getWidth() * 0.06f, y, 0));
                        }
                        current().dispatchTouchEvent(MotionEvent.obtain(time, time + 176, MotionEvent.ACTION_UP, 2 + decor.getWidth() * 0.6f, y, 0));
                        break;
                    case "recreate":
                        stack.peek().recreate();
                        break;
                    case "quit":
                        // Returning ends the test normally, so main() exits with 0.
                        return;
                    default:
                        System.out.println("commands: show, tap TEXT, longtap TEXT, type HINT|INDEX TEXT, back, wait [MS], shot FILE.png, "
                                + "release VERSION [POLICY [BELOW]], policy [ERROR_CODE|-] [POLICY_JSON], link TICKET [CALLER], swipe, recreate, quit");
                }
            } catch (Exception e) {
                // Errors are printed rather than thrown, so one bad command does not end the
                // session.
                System.out.println("error: " + e);
            }
            // Settling after every command reports Activity changes and toasts as soon as they
            // happen.
            settle();
        }
    }

    private Activity current() {
        return stack.peek().get();
    }

    /** Runs what is due on the main looper, then follows started and finished Activities. */
    private void settle() {
        // Each round handles at most one start or one finish. It repeats because a new Activity
        // may start another one or finish at once.
        for (boolean moved = true; moved && !stack.isEmpty(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            moved = false;
            Application application = RuntimeEnvironment.getApplication();
            Intent started = shadowOf(application).getNextStartedActivity();
            if (started != null) {
                moved = true;
                Class<? extends Activity> type = activityClass(started);
                // A start outside the app is consumed and reported, and the stack stays as it was.
                if (type == null) {
                    System.out.println("started outside the app: " + started);
                    continue;
                }
                stack.peek().pause();
                requests.push(started);
                stack.push(Robolectric.buildActivity(type, started).setup());
                System.out.println("activity: " + type.getSimpleName());
            } else if (current().isFinishing()) {
                moved = true;
                ActivityController<? extends Activity> child = stack.pop();
                child.pause();
                // When the bottom Activity finishes there is no one to take a result. The app ends
                // here, and the run loop stops on the empty stack.
                if (stack.isEmpty()) {
                    System.out.println("app finished");
                    child.stop().destroy();
                    return;
                }
                // The result is read before the child is destroyed.
                int code = shadowOf(child.get()).getResultCode();
                Intent data = shadowOf(child.get()).getResultIntent();
                Intent request = requests.pop();
                // A link's result goes back to the sibling app that asked for it, not to the Activity below.
                if (!(child.get() instanceof AccountLinkActivity)) shadowOf(current()).receiveResult(request, code, data);
                // As on Android, the result is delivered before the Activity below resumes, and
                // the child is destroyed only after that.
                stack.peek().restart().resume();
                child.stop().destroy();
                StringBuilder extras = new StringBuilder();
                if (data != null && data.getExtras() != null) {
                    for (String key : data.getExtras().keySet()) extras.append(", ").append(key).append('=').append(data.getExtras().get(key));
                }
                System.out.println("activity: " + current().getClass().getSimpleName() + " (result " + code + extras + ")");
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) System.out.println("toast: " + toast);
        lastToast = toast;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        // Only components in the app's own package are built. Anything else returns null.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) return null;
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The windows of the current Activity: its own first, then its dialogs and popups. */
    private List<View> windows() throws Exception {
        // mViews lists every attached root view. It is copied before it is filtered, because
        // showing or dismissing windows can change it.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = new ArrayList<>();
        windows.add(current().getWindow().getDecorView());
        for (View root : new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)))) {
            if (root != windows.get(0) && root.isShown() && activityOf(root.getContext()) == current()) windows.add(root);
        }
        return windows;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    private static void collect(View view, List<View> out) {
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private List<View> visible() {
        List<View> out = new ArrayList<>();
        try {
            for (View window : windows()) collect(window, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private void show() {
        System.out.println("screen: " + current().getClass().getSimpleName());
        // Field numbers follow the same visible() order that field() indexes, so "[field 2]" is
        // what "type 2" fills.
        int field = 0;
        for (View view : visible()) {
            if (view instanceof EditText) {
                EditText edit = (EditText) view;
                System.out.println("  [field " + field++ + "] hint=\"" + edit.getHint() + "\" text=\"" + edit.getText() + "\"");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                // "[button]" marks a clickable view. "[tap]" marks one that only long-clicks or is
                // reached through a clickable ancestor.
                boolean control = view.isClickable() || view.isLongClickable() || clickableParent(view) != null;
                System.out.println((control ? "  [" + (view.isClickable() ? "button" : "tap") + "] " : "  ") + ((TextView) view).getText());
            } else if (view.isClickable() && !(view instanceof ViewGroup) && view.getContentDescription() != null) {
                System.out.println("  [button] " + view.getContentDescription());
            }
        }
    }

    private static View clickableParent(View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (((View) parent).isClickable() || ((View) parent).isLongClickable()) return (View) parent;
        }
        return null;
    }

    /** The control showing TEXT (exactly, else containing it), the topmost window first. */
    private View find(String text) {
        List<View> views = visible();
        // The first pass looks for an exact label and the second for one that contains the text.
        // Walking backwards makes later windows, such as dialogs, and deeper views win.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = views.size() - 1; i >= 0; i--) {
                View view = views.get(i);
                CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
                if (label == null || !(pass == 0 ? label.toString().equals(text) : label.toString().contains(text))) continue;
                // A plain label with a clickable ancestor resolves to that ancestor, so a tap
                // reaches the row's listener.
                if (view.isClickable() || view.isLongClickable() || clickableParent(view) == null) return view;
                return clickableParent(view);
            }
        }
        return null;
    }

    private EditText field(String key) {
        List<EditText> fields = new ArrayList<>();
        for (View view : visible()) {
            if (view instanceof EditText) fields.add((EditText) view);
        }
        // An all-digit key is an index, and one past the end gives null. Any other key matches the
        // first hint that contains it.
        if (key.matches("[0-9]+")) return Integer.parseInt(key) < fields.size() ? fields.get(Integer.parseInt(key)) : null;
        for (EditText edit : fields) {
            if (edit.getHint() != null && edit.getHint().toString().contains(key)) return edit;
        }
        return null;
    }

    private void shot(String file) throws Exception {
        List<View> windows = windows();
        View decor = windows.get(0);
        // The bitmap is at least 1x1 even before layout, on a white background.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (View window : windows.subList(1, windows.size())) {
            canvas.save();
            // Each other window is drawn centred over the decor.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
