// Stands in for the system's activity stack and the person looking at the screen: starts an
// activity, lets time pass (runs the main looper while the app's threads work), starts the
// activities and services the app asks for and returns to the previous activity when one finishes
// (Robolectric does neither by itself), allows the permissions the app asks for, prints each new
// screen (activity class, visible texts, toasts) and clicks.
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final boolean mPrint;
    private String mLastScreen = "";
    private int mToasts;

    /** @param print whether each new screen is printed */
    public Phone(boolean print) {
        mPrint = print;
    }

    public <T extends Activity> T start(Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        mStack.push(controller);
        step();
        return controller.get();
    }

    public Activity current() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /** Lets about 100 ms pass, follows activity starts and finishes, and prints the screen if it changed. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Host.deliverStartedServices(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()) && current() != null) {
                allowPermissions(current());
                continue;
            }
            if (next.getComponent() == null) {
                say("-- no activity here for " + next);
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if (!mStack.isEmpty()) {
                    mStack.peek().pause();
                }
                // Every intent pushes a new activity. Launch modes and flags such as
                // FLAG_ACTIVITY_CLEAR_TOP, which Android honours, are ignored here.
                ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next).setup();
                if (!mStack.isEmpty()) {
                    mStack.peek().stop();
                }
                mStack.push(started);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while (!mStack.isEmpty() && mStack.peek().get().isFinishing()) {
            // Android resumes the previous activity before it stops and destroys the finishing
            // one. Here the finishing one is paused, stopped and destroyed first, and no result is
            // passed back to onActivityResult.
            mStack.pop().pause().stop().destroy();
            if (!mStack.isEmpty()) {
                mStack.peek().restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        String screen = screen();
        if (!screen.equals(mLastScreen)) {
            mLastScreen = screen;
            say(screen);
        }
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            say("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Answers the activity's permission request the way a person who taps "Allow" does. */
    private void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        say("-- allow " + Arrays.toString(request.requestedPermissions));
        // Every requested permission is granted. Android instead shows a dialog, where the person
        // may deny some of them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Steps until the condition holds, or fails after the timeout (wall-clock). */
    public void runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms; screen:\n" + screen());
            }
            step();
        }
    }

    /** Steps until the current activity is of this class, or fails after the timeout. */
    public <T extends Activity> T runUntil(Class<T> activity, long timeoutMs) {
        runUntil(() -> activity.isInstance(current()), timeoutMs);
        return activity.cast(current());
    }

    /** The current activity's class and the texts visible on it and on its shown dialogs. */
    public String screen() {
        Activity activity = current();
        if (activity == null) {
            return "== (no activity)";
        }
        StringBuilder out = new StringBuilder("== " + activity.getClass().getName());
        for (View root : roots()) {
            for (String text : texts(root, new ArrayList<>())) {
                out.append("\n   ").append(root == activity.getWindow().getDecorView() ? "" : "(dialog) ").append(text);
            }
        }
        return out.toString();
    }

    /** Clicks the shown view with this id, if there is one on the screen. */
    public boolean click(int id) {
        for (View root : roots()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                say("-- click " + (view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : view.getClass().getSimpleName()));
                view.performClick();
                step();
                return true;
            }
        }
        return false;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(current().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && activityOf(dialog.getContext()) == current()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static List<String> texts(View view, List<String> texts) {
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private void say(String line) {
        if (mPrint) {
            System.out.println(line);
        }
    }
}
