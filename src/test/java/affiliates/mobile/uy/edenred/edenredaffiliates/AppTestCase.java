package affiliates.mobile.uy.edenred.edenredaffiliates;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Session;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apistub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the API stand-in for each test and points the app's two URL settings at it. AsyncTasks
 * run their background part at once, so idling the main looper finishes every request.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApiServer server;
    protected Activity context;
    private final List<Runnable> held = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new ApiServer("stubs/api-data.json");
        System.setProperty("affiliates.apiBaseUrl", server.apiBaseUrl());
        System.setProperty("affiliates.connectivityUrl", server.connectivityUrl());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void stopServer() {
        runHeld();
        server.stop();
    }

    /** Holds the background part of each request started from now on, so it is still running. */
    protected void holdRequests() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /** Runs the held requests in the order they were started, then what the main looper holds. */
    protected void runHeld() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        while (!held.isEmpty()) {
            held.remove(0).run();
        }
        idle();
    }

    /** Runs what the main looper holds, the drawer's delayed navigation included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Logs in through the app's own classes and selects the affiliate, as the picker does. */
    protected Session login(int affiliateId) throws Exception {
        ServerUtils serverUtils = new ServerUtils(context);
        Session session = serverUtils.login("comercio", "clave123");
        SessionHelper.saveSession(context, session);
        session.setUserId(serverUtils.getUser().getUserId());
        session.setAffiliateId(affiliateId);
        SessionHelper.saveSession(context, session);
        return session;
    }

    /** Leaves the stored token expired, as the server sees it. */
    protected void expireStoredToken(Session session) throws Exception {
        server.setTokenLifetimeMillis(0);
        SessionHelper.updateToken(context, new ServerUtils(context).updateToken(session.getRefreshToken()));
        server.setTokenLifetimeMillis(3600000);
    }

    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Launches the activity that the given one started last, checking that it is of that type. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        if (!next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        return launch(type, next);
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String string(int id, Object... args) {
        return context.getString(id, args);
    }
}
