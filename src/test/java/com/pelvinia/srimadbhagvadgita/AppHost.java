package com.pelvinia.srimadbhagvadgita;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does the host's part under Robolectric: starts the manifest's MAIN/LAUNCHER activity as a
 * device would, brings up each activity it starts in turn, lets the main looper and the app's
 * threads run, and writes a PNG of the screen reached.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        // The condition is checked at least once, even with zero millis. The 20 ms sleep lets the
        // app's background threads make progress between looper runs.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /**
     * Ends the app that an earlier launch (an earlier test) started: as with its process, its live
     * Firestore snapshot listeners go, while the store's data stays.
     */
    public static void endEarlierApp() throws Exception {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The list is copied under the store's lock. Removing a registration may change the list,
        // so the loop must not walk the list itself.
        Field field = FirebaseFirestore.class.getDeclaredField("watches");
        field.setAccessible(true);
        List<?> watches;
        synchronized (db) {
            watches = new ArrayList<>((List<?>) field.get(db));
        }
        for (Object watch : watches)
            ((ListenerRegistration) watch).remove();
    }

    /** Starts the launcher activity and follows the activities it starts until one of type target. */
    public static <T extends Activity> T launch(Class<T> target) throws Exception {
        endEarlierApp();
        Application app = RuntimeEnvironment.getApplication();
        // The lookup is limited to this app's package, so only its own launcher activity can
        // match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An explicit component is set because start() reads the class name from it.
        intent.setClassName(app, info.activityInfo.name);
        Activity current = start(intent);
        // Each step (for example splash, then main) must start another activity within ten
        // seconds, or the launch fails naming the last screen.
        while (!target.isInstance(current)) {
            Intent[] next = new Intent[1];
            if (!idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000)) {
                throw new AssertionError(current.getClass().getSimpleName() + " started no activity");
            }
            current = start(next[0]);
        }
        return target.cast(current);
    }

    /** Waits for the next activity that the app starts and brings it up. */
    public static Activity next() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        if (!idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000)) {
            throw new AssertionError("no activity started");
        }
        Activity started = start(next[0]);
        // Started from a screen of the app, it joins that screen's task unless it asks for a new one.
        shadowOf(started).setIsTaskRoot((next[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    /** Hands a finished activity's result to the activity that started it for one, as the system does. */
    public static void deliverResult(Activity caller, Activity started) {
        // The started activity's own intent is passed as the original request, along with its
        // result code and result data.
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Completes a sign-in that the caller has just started: types the name and e-mail into the
     * sign-in screen, taps OK and hands the result back.
     */
    public static void completeSignIn(Activity caller, String name, String email) throws Exception {
        Activity screen = next();
        View root = screen.getWindow().getDecorView();
        ((TextView) root.findViewWithTag("name")).setText(name);
        ((TextView) root.findViewWithTag("email")).setText(email);
        root.findViewWithTag("ok").performClick();
        deliverResult(caller, screen);
    }

    /** Brings the activity that an intent names up to the resumed, visible state. */
    public static Activity start(Intent intent) throws Exception {
        // The intent must name a component. Otherwise getComponent() is null and this throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Draws the activity's window into a PNG file. */
    public static void writeScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The size is a fixed 1080x1920 pixels, whatever the test's device qualifiers say.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The parent directories are created first, so the file's parent must not be null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
