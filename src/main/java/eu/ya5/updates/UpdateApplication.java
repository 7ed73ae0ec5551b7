/*
 * Runs update checks from the activity lifecycle: one shared client, made in onCreate, is attached
 * to each resumed activity and detached when it is destroyed. A count of started but not yet
 * stopped activities marks when the app leaves the foreground, so that a resume checks again only
 * after a long absence. checkNow runs a separate manual check for a given package; the latest such
 * client is resumed along with the shared one.
 */
package eu.ya5.updates;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

public final class UpdateApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Builds a fresh client, so the manual flag and target package leave the shared client's
     * settings untouched.
     */
    public static void checkNow(Activity contextActivity, String targetPackage) {
        UpdateClient client = new UpdateClient(contextActivity.getApplication());
        client.targetPackage = targetPackage;
        client.manual = true;
        client.attach(contextActivity);
        client.check();
        ((UpdateApplication) contextActivity.getApplication()).manualClient = client;
    }

    private UpdateClient client;
    /** The latest manual client; it is resumed too, so its install goes on after Settings. */
    private UpdateClient manualClient;

    private int visible;
    private boolean checked;
    /**
     * Time the visible count last fell to zero; it stays zero until the app leaves the foreground,
     * and a check resets it, so the timer test is skipped until the next absence.
     */
    private long left;

    @Override
    public void onCreate() {
        super.onCreate();
        client = new UpdateClient(this);
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity contextActivity) {
        client.attach(contextActivity);
        // Check on first resume, and again after the app was in the background for over 30 minutes
        if (!checked || (left > 0 && (System.currentTimeMillis() - left) > TimeUnit.MINUTES.toMillis(30))) {
            checked = true; left = 0;
            client.check();
        }
        client.resume();
        if (manualClient != null) manualClient.resume();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        visible++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Moving from activity A to B starts B before stopping A, so the count goes 1, 2, 1 and
        // never reaches zero.
        if (--visible == 0) left = System.currentTimeMillis();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        client.detach(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
