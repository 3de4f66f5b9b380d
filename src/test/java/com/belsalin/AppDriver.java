/*
 * Runs one app session for a test. The constructor starts StubServer on its own data folder,
 * clears static app state by reflection, and registers the binder of a download service that
 * already exists. Every action (open, click, waitFor) ends in sync. sync binds the service the
 * first time the app binds anything. It turns started-activity intents into screens, pausing and
 * stopping the one below. It destroys finishing screens and restarts the new top. The screens list
 * and the stopped set together hold each screen's lifecycle state. close unregisters every bus
 * subscriber and stops the server.
 */
package com.belsalin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Messenger;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belsalin.auth.ProfileActivity;
import com.belsalin.bookshelf.BookshelfActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldaro.brc.R;
import com.taldaro.downloader.DownloadService;
import com.taldaro.event.EventBus;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stub.server.StubServer;

/**
 * Test helper: runs the server replacement on a copy of stubs/server/data, starts the app from its launcher and
 * moves its screens through their lifecycle as the system would (started screens come up, the one below stops,
 * finished ones are destroyed and the one below resumes).
 */
public class AppDriver implements AutoCloseable {
    /**
     * The session's server data folder; read, account and lastMessageTo read their JSON from it.
     */
    public final File data;
    private final StubServer server;
    /**
     * The back stack, bottom to top; the last entry is the top screen.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Screens that have been stopped. Membership decides whether a screen still needs pause and
     * stop, or only destroy or restart.
     */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /** The app's download service, already created (as after an earlier start) and bound when the app binds it. */
    private final ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class);
    /**
     * Set once the service has been bound, so bind runs only once per driver.
     */
    private boolean downloadsBound;
    /** Intents for other apps (gallery, browser), in the order the app sent them. */
    public final List<Intent> outside = new ArrayList<>();

    public AppDriver() throws Exception {
        data = StubServer.copyData(new File("stubs/server/data"));
        server = StubServer.start(data);
        // Process-wide state of the app (database helpers and their shared handle, cached preference files): each run
        // starts without it, as a new process does (a player left by an earlier test runs on a looper that has stopped).
        List<String> holders = new ArrayList<>(List.of("com.belsalin.bookshelf.BookshelfPrefs", "com.belsalin.event.PreviewPrefs",
                "com.taldaro.viewer.read.ReadAloudHelper", "com.taldaro.viewer.pen.PenSettings",
                "com.taldaro.viewer.view.audio.AudioFragment", "com.taldaro.viewer.cache.BitmapLoader", "com.taldaro.viewer.cache.PageCache"));
        // A relative path, so the run must start in the project directory. Each source file name
        // there becomes a class name to reset.
        for (File f : new File("src/main/java/com/taldaro/database").listFiles()) {
            holders.add("com.taldaro.database." + f.getName().replace(".java", ""));
        }
        for (String holder : holders) {
            Class<?> c = Class.forName(holder);
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                // Only static, non-final fields are cleared, and only those typed as the class
                // itself, SQLiteDatabase or SharedPreferences. Other static fields keep their
                // values across tests.
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())
                        && (field.getType() == c || field.getType() == android.database.sqlite.SQLiteDatabase.class
                        || field.getType() == android.content.SharedPreferences.class)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // bindService hands over the binder registered for the service's component (its Messenger's).
        downloads.create();
        // The private messenger field is read by reflection. Its binder is what Robolectric hands
        // to bindService for this component.
        java.lang.reflect.Field messenger = DownloadService.class.getDeclaredField("messenger");
        messenger.setAccessible(true);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class),
                ((Messenger) messenger.get(downloads.get())).getBinder());
    }

    /** Starts the launcher activity as the launcher does, lets the splash run out, and returns the screen shown. */
    public Activity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the launcher activity with this intent (a link opened from outside, say) and returns the screen shown. */
    public Activity launch(Intent intent) {
        // The component is always forced to BootstrapActivity, so only the intent's action, data
        // and extras count.
        intent.setClassName(RuntimeEnvironment.getApplication(), BootstrapActivity.class.getName());
        open(intent);
        // Advances the main looper's clock by two seconds so the splash's delayed work runs. sync
        // then picks up the screen the splash started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return sync();
    }

    /** Starts a screen with this intent, as the app's own ActivityLauncher calls do. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            // setup() takes the new screen through create, start and resume. Unlike sync, the
            // screen below is neither paused nor stopped here, and the intent must name a
            // component.
            screens.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return sync();
    }

    /** Starts the app and logs in as the server's user reader1; returns the bookshelf once its books are shown. */
    public BookshelfActivity signIn() throws InterruptedException {
        BookshelfActivity shelf = logIn("reader1", "reader123");
        androidx.recyclerview.widget.RecyclerView list = shelf.findViewById(R.id.bookshelf);
        // The shelf counts as ready once its adapter has at least one row.
        waitFor("books on the shelf", () -> list.getAdapter().getItemCount() > 0);
        return shelf;
    }

    /** From the launcher, signs in on the login screen and waits for the bookshelf. */
    public BookshelfActivity logIn(String id, String password) throws InterruptedException {
        launch();
        // Assumes the screen after the launch shows the login fields, since type asserts they are
        // on screen.
        type(R.id.auth_login_id, id);
        type(R.id.auth_login_password, password);
        click(R.id.auth_login_submit);
        return waitForScreen(BookshelfActivity.class);
    }

    /** From the bookshelf: opens the drawer and taps the profile picture in its header. */
    public ProfileActivity openProfile() throws InterruptedException {
        ((DrawerLayout) top().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Drains the main looper so the opened drawer's header counts as shown before click checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.iv_nav_image);
        return waitForScreen(ProfileActivity.class);
    }

    /** From the bookshelf: lays out its drawer's list of entries and taps the one at this position. */
    public void openDrawerEntry(BookshelfActivity shelf, int position) {
        androidx.recyclerview.widget.RecyclerView drawer = shelf.findViewById(R.id.nav_view);
        // The list has no size under Robolectric until it is measured and laid out. The 600 by
        // 1000 box sets which entries exist as children, and the position indexes those children.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 1000);
        drawer.getChildAt(position).performClick();
    }

    /** The screen on top. */
    public Activity top() {
        // Throws if no screen is open.
        return screens.get(screens.size() - 1).get();
    }

    /** Runs the main looper until the condition holds (network answers come from other threads; 20 s at most). */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper by 20 ms and sleeps 20 ms of real time for network
        // threads. 1000 rounds give roughly 20 s of real sleep. Calling sync first lets screens
        // started in the meantime become top before the condition is checked.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sync();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until a screen of this type is on top. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForScreen(Class<T> type) throws InterruptedException {
        waitFor(type.getSimpleName(), () -> type.isInstance(top()));
        return (T) top();
    }

    /** Taps a view of the top screen; it must be on screen. */
    public void click(int id) {
        View view = top().findViewById(id);
        // isShown also requires every ancestor to be visible, so a view inside a hidden layout
        // fails here.
        assertTrue("not on screen: " + top().getResources().getResourceEntryName(id), view != null && view.isShown());
        view.performClick();
        // Runs work the click posted, then lets sync pick up screens it started or finished.
        shadowOf(Looper.getMainLooper()).idle();
        sync();
    }

    /** Types into a text field of the top screen. */
    public void type(int id, String text) {
        TextView view = top().findViewById(id);
        assertTrue("not on screen: " + top().getResources().getResourceEntryName(id), view != null && view.isShown());
        // Sets the text only; nothing is idled or synced.
        view.setText(text);
    }

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    public void deliverResult(Activity caller, Activity finished) {
        // The finished screen's own intent serves as the request intent, which is how Robolectric
        // matches the result to the caller's startActivityForResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's account with this login id, as stored in its data folder. */
    public JsonObject account(String loginId) throws Exception {
        // Entries are matched on their loginid string; null comes back when none matches.
        for (JsonElement u : read("users.json").getAsJsonArray()) {
            if (loginId.equals(u.getAsJsonObject().get("loginid").getAsString())) return u.getAsJsonObject();
        }
        return null;
    }

    /** The text of the last SMS or mail the server sent to this address. */
    public String lastMessageTo(String to) throws Exception {
        String text = null;
        // The outbox file exists only after the server has sent something; before that the answer
        // is null.
        if (!new File(data, "outbox.json").exists()) return null;
        for (JsonElement m : read("outbox.json").getAsJsonArray()) {
            // Later entries overwrite earlier ones, so the last matching message wins.
            if (to.equals(m.getAsJsonObject().get("to").getAsString())) text = m.getAsJsonObject().get("text").getAsString();
        }
        return text;
    }

    /** A call to the api server as another device would make it; returns the HTTP status and the body. */
    public String[] call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.API_PORT + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Statuses of 400 and above are read from the error stream, since the input stream throws
        // for them.
        byte[] body = (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return new String[]{String.valueOf(c.getResponseCode()), new String(body, StandardCharsets.UTF_8)};
    }

    public JsonElement read(String name) throws Exception {
        // Parses a file from the data folder as UTF-8 JSON.
        return new JsonParser().parse(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    /** Starts the screens the app asked for and destroys the finished ones; returns the top screen. */
    @SuppressWarnings("unchecked")
    public Activity sync() {
        Intent intent;
        // The binding waits until the app holds a bound service connection, and then happens only
        // once.
        if (!downloadsBound && !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty()) {
            downloads.bind();
            downloadsBound = true;
        }
        // Drains every intent the app has started since the last call, in order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            android.content.pm.ResolveInfo own = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            // An implicit intent that one of the app's own activities resolves is made explicit.
            // Anything still without a component belongs to another app and is only recorded.
            if (intent.getComponent() == null && own != null) {
                intent.setClassName(own.activityInfo.packageName, own.activityInfo.name);
            }
            if (intent.getComponent() == null) {
                outside.add(intent);
                continue;
            }
            ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            // The order follows the system's: the old top pauses, the new screen comes up, then
            // the old top stops. A screen already stopped is skipped.
            if (below != null && !stopped.contains(below)) below.pause();
            try {
                screens.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // The set's add returns false when the screen is already there, so stop is never
            // called on it twice.
            if (below != null && stopped.add(below)) below.stop();
        }
        // Walks from the top down, so removing an index never shifts an entry not yet visited.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = screens.get(i);
            if (c.get().isFinishing()) {
                // A stopped screen needs only destroy; the resumed top goes through pause and stop
                // first.
                if (stopped.remove(c)) c.destroy();
                else c.pause().stop().destroy();
                screens.remove(i);
            }
        }
        if (screens.isEmpty()) return null;
        ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
        // A top that was stopped, because the screen above it just finished, is restarted and
        // resumed. A newly built top is not in the set and stays as it is.
        if (stopped.remove(top)) top.restart().resume();
        return top.get();
    }

    /** Ends the screens and the server; nothing of this run stays on the bus. */
    @Override
    public void close() {
        // Walks a copy, so unregister can change the registered collection during the loop.
        for (Object o : new ArrayList<>(EventBus.getRegistered())) EventBus.unregister(o);
        downloads.destroy();
        server.stop();
    }
}
