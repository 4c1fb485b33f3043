package com.soltedex.dvguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.soltedex.stubs.Backend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helpers: the backend stand-in with the dvguide data set, waiting for the app's background
 * tasks, and starting the app as Android does.
 */
public final class Host {

    private Host() {
    }

    /** Starts the backend stand-in once per JVM and signs out of the Facebook stand-in. */
    public static void backend() throws Exception {
        Backend.start("dvguide");
        LoginManager.getInstance().logOut();
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, true);
    }

    /** As waitFor; without the looper, the answers that background threads post wait in its queue. */
    public static void waitFor(Callable<Boolean> condition, boolean looper) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            if (looper) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Background tasks wait in the list instead of running, so a test sees and runs each one the app starts. */
    public static List<Runnable> queuedTasks() {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        return tasks;
    }

    /** Lets the looper run for a while, for tasks whose end shows no sign. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** MainActivity after the first run of the splash screen, with every dragon in the database. */
    public static MainActivity populated() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        return main();
    }

    /** Shows the screen in the content frame, as the app's own transactions do. */
    public static Fragment show(FragmentActivity activity, Fragment screen) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, screen).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Logs in through FragmentLogin, as the app does when a logged-out user writes or votes. */
    public static void login(FragmentActivity activity) throws Exception {
        Fragment login = show(activity, new FragmentLogin());
        login.getView().findViewById(R.id.login).performClick();
        waitFor(() -> !login.isAdded());
    }

    /** A GET from the backend stand-in, as JSON. */
    public static org.json.JSONObject get(String url) throws Exception {
        java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8").useDelimiter("\\A");
        return new org.json.JSONObject(in.next());
    }

    /** Whether the backend's comments at the URL hold one with the text. */
    public static boolean posted(String url, String text) throws Exception {
        org.json.JSONArray comments = get(url).getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).getString("text").equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** MainActivity as the app opens it, with the featured dragons shown. */
    public static MainActivity main() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.dragons_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return activity;
    }

    public static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Clicks the menu entry and waits until its screen is in the content frame. */
    public static Fragment open(MainActivity activity, int menuId) throws Exception {
        shadowOf(activity).clickMenuItem(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return content(activity);
    }

    /** The texts of the TextViews that are shown, in layout order. */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The activity that the given one started last. */
    public static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
