package com.belsalin;

import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// temporary probe (helper "follow"), deleted after use
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FollowProbeTmp {
    @Test
    public void probe() throws Exception {
        PrintStream err = System.err;
        System.setErr(new PrintStream(err) {
            @Override
            public PrintStream printf(String f, Object... a) {
                if (f.startsWith("Invalid ID")) {
                    StringBuilder sb = new StringBuilder("PROBE:");
                    for (StackTraceElement e : new Throwable().getStackTrace()) {
                        if (e.getClassName().contains("FollowProbe")) continue;
                        if (!e.getClassName().startsWith("org.robolectric.res") && !e.getClassName().startsWith("org.junit")) sb.append("\n  ").append(e);
                        if (e.getClassName().startsWith("com.")) break;
                    }
                    System.out.println(sb);
                }
                return super.printf(f, a);
            }
        });
        new StartApp().start();
    }
}
