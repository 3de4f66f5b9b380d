/*
 * Runs as a test that starts the stub server on a copy of its data and launches BootstrapActivity
 * with a launcher intent. follow then polls the main looper for each activity the current one
 * starts, prints the visible texts of every screen, and saves a PNG of each laid-out screen. When
 * -Dlogin=ID:PASSWORD is given and the last screen has the login field, it fills in the form,
 * follows the result, and then launches a second BootstrapActivity to show what a stored session
 * opens. Earlier activities are never paused or destroyed.
 */
package com.belsalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldaro.brc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.server.StubServer;

/**
 * The start command (README): starts the server replacement on this machine, then the app as a device would, from
 * the launcher activity, follows the screens it opens, prints the texts of each and writes a PNG of the last one.
 * With -Dlogin=ID:PASSWORD it signs in on the login screen, then starts the launcher again (a stored session).
 * Left out of the test run; it runs with: mvn -q test -Dtest=StartApp [-Dlogin=ID:PASSWORD]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Counts the screenshots written, which numbers the PNG files from 1.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        // The server is stopped in the finally block even when a step throws.
        StubServer server = StubServer.start(StubServer.copyData(new File("stubs/server/data")));
        try {
            Activity last = follow(Robolectric.buildActivity(BootstrapActivity.class, launcher()).setup().get());
            String login = System.getProperty("login");
            // Login is attempted only when a value is given and the screen reached has the login
            // id field.
            if (login != null && !login.isEmpty() && last.findViewById(R.id.auth_login_id) != null) {
                View landing = last.findViewById(R.id.auth_landing_login);
                // If the landing screen's login button shows, it is tapped first.
                if (landing != null && landing.isShown()) landing.performClick();
                ((EditText) last.findViewById(R.id.auth_login_id)).setText(login.substring(0, login.indexOf(':')));
                ((EditText) last.findViewById(R.id.auth_login_password)).setText(login.substring(login.indexOf(':') + 1));
                last.findViewById(R.id.auth_login_submit).performClick();
                last = follow(last);
                System.out.println("== launcher started again, with the stored session");
                // A fresh launcher activity is built while the earlier ones still exist, so what
                // it opens depends on the session stored by the login.
                follow(Robolectric.buildActivity(BootstrapActivity.class, launcher()).setup().get());
            }
        } finally {
            server.stop();
        }
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), BootstrapActivity.class.getName());
    }

    /** Shows the screen, then follows each activity it starts (waiting for the network up to 20 s a step). */
    @SuppressWarnings("unchecked")
    private Activity follow(Activity activity) throws Exception {
        while (true) {
            Intent next = null;
            // At most 100 polls, stopping at the first started intent. The first 30 advance the
            // looper 100 ms each. The rest advance it 200 ms and also sleep 100 ms of real time,
            // for about 17 s of looper time and 7 s of real time in all.
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i < 30 ? 100 : 200));
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null && i >= 30) Thread.sleep(100);
            }
            // Each screen is shown before moving on, including one that started another screen and
            // finished.
            show(activity);
            // Following stops when nothing was started or when the intent is implicit, such as one
            // for another app.
            if (next == null || next.getComponent() == null) return activity;
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    private void show(Activity activity) throws Exception {
        System.out.println("== screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        texts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has zero size, and createBitmap would throw on it.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-" + (++shots) + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + png);
        }
    }

    private static void texts(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("   " + text);
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order, so texts print roughly as the screen lays them out.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
