package com.talrerel.osmose.android;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.stubs.opencv.OpenCVManagerStandIn;
import com.talrerel.osmose.stubs.server.CatalogueServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a user runs it, with Robolectric as its host: the catalogue server's stand-in on a free
 * loopback port (talrerel.api.url points at it), the manifest's services bound as the system binds them,
 * the MAIN/LAUNCHER activity opened, and each activity the app starts opened over the one below (the
 * one that finishes is closed, its result handed back). A tap is a real touch at the centre of a
 * control, dispatched to its window, so that whatever lies on top there gets it.
 */
public class UserRun {

    /** How long the main thread must stay idle to count as done, and the longest wait. */
    private static final long QUIET_MS = 500, WAIT_MS = 60_000, STEP_MS = 20;

    public final Application app = RuntimeEnvironment.getApplication();
    public final CatalogueServer server;
    /** The activities open, the top one last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** What the app asked other apps to open (a mail, a web page), oldest first. */
    public final List<Intent> othersStarted = new ArrayList<>();

    /**
     * Starts the stand-in serving that folder (a copy of stubs/server, say) and binds the services; the
     * app starts as after its install, nothing stored (the core's storage outlives a test in this JVM).
     */
    public UserRun(final File serverData) throws Exception {
        server = new CatalogueServer(0, serverData).start();
        System.setProperty("talrerel.api.url", server.baseUrl());
        bindServices(app);
        Repositories.instance.cache.refreshAsync(Optional.absent(), error -> { throw new AssertionError(error); });
        StorageProvider.instance.databaseManager.database.delete("project", null);
    }

    public void stop() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            final ActivityController<? extends Activity> c = stack.get(i);
            try {
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // the app's own error on its way out is not this run's
            }
        }
        server.stop();
        System.clearProperty("talrerel.api.url");
    }

    /**
     * The services the manifest declares are created, and bound as the system would bind them; so is the
     * OpenCV Manager app's (its stand-in, stubs/), which OpenCV's loader binds with "org.opencv.engine.BIND".
     */
    public static void bindServices(final Application app) throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("org.opencv.engine.BIND").setPackage("org.opencv.engine"),
            new ComponentName("org.opencv.engine", "org.opencv.engine.OpenCVEngineService"),
            new OpenCVManagerStandIn());
        final PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) return;
        for (final ServiceInfo declared : info.services) {
            final Intent intent = new Intent().setClassName(app, declared.name);
            final Service service = Robolectric.setupService(Class.forName(declared.name).asSubclass(Service.class));
            shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        }
    }

    /** Opens the launcher's activity, as a tap on the app's icon does, and follows what it starts. */
    public Activity launch() throws Exception {
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) throw new IllegalStateException("The manifest declares no MAIN/LAUNCHER activity");
        final ActivityInfo info = launchers.get(0).activityInfo;
        open(launch.setClassName(info.packageName, info.name));
        return top();
    }

    /** The activity on top. */
    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Logs in on the launcher with the stand-in's account, then waits for the home screen. */
    public Activity login() throws Exception {
        final Activity splash = top();
        type(splash.findViewById(R.id.splashscreen_login), CatalogueServer.LOGIN);
        type(splash.findViewById(R.id.splashscreen_password), CatalogueServer.PASSWORD);
        tap(splash.findViewById(R.id.splashscreen_login_button));
        waitFor(() -> top() != splash);
        return top();
    }

    /** A real touch at the centre of the view, on its window; fails for a control a finger can't hit. */
    public void tap(final View view) throws Exception {
        if (view == null) throw new AssertionError("No such control");
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError("Not shown or 0 px: " + describe(view));
        }
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger held still on the centre of the view as long as a long press takes, then lifted. */
    public void longPress(final View view) throws Exception {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError("Not shown or 0 px: " + describe(view));
        }
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        final float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        final long start = SystemClock.uptimeMillis();
        final MotionEvent down = MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0);
        view.getRootView().dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        final MotionEvent up = MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        view.getRootView().dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /** Taps the shown text (on the top window first), as a finger on it does. */
    public void tap(final String text) throws Exception {
        tap(find(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())));
    }

    /** A touch at (x, y) of that window's root view: down, then up. */
    public void touch(final View root, final float x, final float y) throws Exception {
        final long now = SystemClock.uptimeMillis();
        final MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        final MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /** Types into a field: a tap on it, then the text. */
    public void type(final EditText field, final String text) throws Exception {
        tap(field);
        field.setText(text);
        idle();
    }

    /** Types as a keyboard does: a tap on the field, then the text through its input, whose filters apply. */
    public void typeKeys(final EditText field, final String text) throws Exception {
        tap(field);
        final InputConnection input = field.onCreateInputConnection(new EditorInfo());
        input.setSelection(0, field.length());
        input.commitText(text, 1);
        idle();
    }

    /** Presses the keyboard's action key (next, done...) for the field, as the keyboard shows it. */
    public void pressAction(final EditText field) throws Exception {
        final EditorInfo info = new EditorInfo();
        final InputConnection input = field.onCreateInputConnection(info);
        input.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
        idle();
    }

    /** A finger put on the centre of the view, moved by (dx, dy) px, held still, then lifted. */
    public void drag(final View view, final float dx, final float dy) throws Exception {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError("Not shown or 0 px: " + describe(view));
        }
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        final float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        final View root = view.getRootView();
        final long start = SystemClock.uptimeMillis();
        final int steps = 10;
        for (int i = 0; i <= steps + 2; i++) {
            final int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps + 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            final float f = Math.min(i, steps) / (float) steps;
            final MotionEvent event = MotionEvent.obtain(start, start + 20L * i + (i > steps ? 150L * (i - steps) : 0L),
                action, x + dx * f, y + dy * f, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** The first shown view that matches, in the windows from the top one down, once one shows (at most WAIT_MS). */
    public View find(final Predicate<View> match) throws Exception {
        final View[] found = {shown(match)};
        if (found[0] == null) waitFor(() -> (found[0] = shown(match)) != null);
        return found[0];
    }

    private static View shown(final Predicate<View> match) {
        final List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            final View found = find(roots.get(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(final View view, final Predicate<View> match) {
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The root views of the windows shown (activities, dialogs, popups), the top one last. */
    public static List<View> windows() {
        final List<View> roots = new ArrayList<>();
        final WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (final String name : global.getViewRootNames()) {
            final View root = global.getRootView(name);
            if (root != null && root.isShown()) roots.add(root);
        }
        return roots;
    }

    /** The texts shown in every window, the top one last. */
    public static List<String> texts() {
        final List<String> texts = new ArrayList<>();
        for (final View root : windows()) texts(root, texts);
        return texts;
    }

    private static void texts(final View view, final List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), texts);
        }
    }

    /** Draws every window shown, the top one last, into one picture (native graphics only). */
    public static void screenshot(final File png) throws Exception {
        final List<View> roots = windows();
        final View base = roots.get(0);
        final Bitmap picture = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(picture);
        for (final View root : roots) {
            final int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /**
     * Draws every window shown, as a screen's frame does (the host draws none): what moves as it is
     * drawn (a scroller, a drawer's slide) moves on. Wait for its end with waitFor(() -> { frame(); ... }).
     */
    public static void frame() {
        for (final View root : windows()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Presses the system's back button on the top activity. */
    public void back() throws Exception {
        top().onBackPressed();
        idle();
    }

    /**
     * Runs the main looper, its clock keeping pace, until nothing is due for QUIET_MS (at most WAIT_MS);
     * an activity started meanwhile is opened, and one that finished is closed.
     */
    public void idle() throws Exception {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        final long end = System.currentTimeMillis() + WAIT_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // tasks due later (a cursor's blink, a timer) don't count: a wait for them is waitFor's
            boolean busy = !main.isIdle();
            main.idleFor(Duration.ofMillis(STEP_MS));
            busy |= follow();
            if (busy) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince >= QUIET_MS) return;
            Thread.sleep(STEP_MS);
        }
    }

    /** Runs the app until the condition holds (or fails after WAIT_MS). */
    public void waitFor(final BooleanSupplier done) throws Exception {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        final long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            main.idleFor(Duration.ofMillis(STEP_MS));
            follow();
            if (done.getAsBoolean()) return;
            Thread.sleep(STEP_MS);
        }
        throw new AssertionError("Timed out; the screen shows " + texts());
    }

    /** Opens an activity the app started, or closes the top one once it finished; true if it did. */
    private boolean follow() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            final ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
            if (r != null && r.activityInfo.packageName.equals(app.getPackageName())) {
                open(new Intent(i).setClassName(r.activityInfo.packageName, r.activityInfo.name));
                return true;
            }
            othersStarted.add(i);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            final ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            final boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            final ShadowActivity finished = shadowOf(c.get());
            if (wasTop) c.pause();
            c.stop().destroy();
            if (wasTop && !stack.isEmpty()) {
                final ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                below.restart().resume();
                try {
                    shadowOf(below.get()).receiveResult(c.getIntent(), finished.getResultCode(), finished.getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without asking for a result
                }
            }
            return true;
        }
        return false;
    }

    private void open(final Intent intent) throws Exception {
        final ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isFinishing()) below.pause();
        final ActivityController<? extends Activity> next = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        stack.add(next);
        if (below != null && !below.get().isFinishing()) below.stop();
    }

    private static String describe(final View view) {
        String name;
        try {
            name = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            name = view.getClass().getSimpleName();
        }
        return name + " " + view.getWidth() + "x" + view.getHeight() + (view.isShown() ? "" : " (not shown)");
    }
}
