package com.belsalin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldaro.event.EventBus;

import java.io.File;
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

import stub.server.StubServer;

/**
 * Test helper: runs the server replacement on a copy of stubs/server/data, starts the app from its launcher and
 * moves its screens through their lifecycle as the system would (started screens come up, the one below stops,
 * finished ones are destroyed and the one below resumes).
 */
public class AppDriver implements AutoCloseable {
    public final File data;
    private final StubServer server;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    public AppDriver() throws Exception {
        Path copy = Files.createTempDirectory("brc-server");
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = copy.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
        data = copy.toFile();
        server = startServer(data);
    }

    /** Other test runs on this machine may hold the server's fixed ports for a while: wait for them (5 min at most). */
    private static StubServer startServer(File data) throws InterruptedException {
        for (int i = 0; ; i++) {
            try {
                return StubServer.start(data);
            } catch (IllegalStateException e) {
                if (i == 300) throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** Starts the launcher activity as the launcher does, lets the splash run out, and returns the screen shown. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), BootstrapActivity.class.getName());
        screens.add(Robolectric.buildActivity(BootstrapActivity.class, intent).setup());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return sync();
    }

    /** The screen on top. */
    public Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Runs the main looper until the condition holds (network answers come from other threads; 20 s at most). */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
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
        assertTrue("not on screen: " + top().getResources().getResourceEntryName(id), view != null && view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sync();
    }

    /** Types into a text field of the top screen. */
    public void type(int id, String text) {
        TextView view = top().findViewById(id);
        assertTrue("not on screen: " + top().getResources().getResourceEntryName(id), view != null && view.isShown());
        view.setText(text);
    }

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    public void deliverResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's account with this login id, as stored in its data folder. */
    public JsonObject account(String loginId) throws Exception {
        for (JsonElement u : read("users.json").getAsJsonArray()) {
            if (loginId.equals(u.getAsJsonObject().get("loginid").getAsString())) return u.getAsJsonObject();
        }
        return null;
    }

    /** The text of the last SMS or mail the server sent to this address. */
    public String lastMessageTo(String to) throws Exception {
        String text = null;
        if (!new File(data, "outbox.json").exists()) return null;
        for (JsonElement m : read("outbox.json").getAsJsonArray()) {
            if (to.equals(m.getAsJsonObject().get("to").getAsString())) text = m.getAsJsonObject().get("text").getAsString();
        }
        return text;
    }

    public JsonElement read(String name) throws Exception {
        return new JsonParser().parse(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    /** Starts the screens the app asked for and destroys the finished ones; returns the top screen. */
    @SuppressWarnings("unchecked")
    public Activity sync() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) continue;
            ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            if (below != null && !stopped.contains(below)) below.pause();
            try {
                screens.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (below != null && stopped.add(below)) below.stop();
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = screens.get(i);
            if (c.get().isFinishing()) {
                if (stopped.remove(c)) c.destroy();
                else c.pause().stop().destroy();
                screens.remove(i);
            }
        }
        if (screens.isEmpty()) return null;
        ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
        if (stopped.remove(top)) top.restart().resume();
        return top.get();
    }

    /** Ends the screens and the server; nothing of this run stays on the bus. */
    @Override
    public void close() {
        for (Object o : new ArrayList<>(EventBus.getRegistered())) EventBus.unregister(o);
        server.stop();
    }
}
