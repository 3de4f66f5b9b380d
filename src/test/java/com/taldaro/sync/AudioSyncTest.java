package com.taldaro.sync;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.belsalin.AppDriver;
import com.taldaro.session.UserSession;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioSyncTest {

    /** A recorded note goes to the upload address the app loads at start and reports the server's code 1. */
    @Test
    public void uploadAudioStoresTheNote() throws Exception {
        try (AppDriver app = new AppDriver()) {
            Application context = RuntimeEnvironment.getApplication();
            UserSession.setUserId(context, "1");
            File note = new File(context.getCacheDir(), "note.mp3");
            Files.write(note.toPath(), new byte[] {1, 2, 3});
            AtomicInteger result = new AtomicInteger(0);

            AudioSync.uploadAudio(context, "B001", note.getPath(), 77L, result::set);

            app.waitFor("the upload's answer", () -> result.get() == AudioSync.RESULT_OK);
            assertArrayEquals(new byte[] {1, 2, 3},
                    Files.readAllBytes(new File(app.data, "files/brc/1/audio_file/B001_77.mp3").toPath()));
        }
    }
}
