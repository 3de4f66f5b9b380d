/*
 * Checks that the read-aloud voice follows the static pronunciation flags in BookConfig: a saved
 * GB choice comes back while both flags are set, US is returned once the GB flag is cleared, and
 * GB returns when it is set again.
 */
package com.taldaro.viewer.read;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.taldaro.viewer.BookConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The read-to-me voice: the reader's choice where a book has both voices, the default where it has one. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudHelperTest {

    @Test
    public void theChosenVoiceComesBackAfterABookWithOneVoice() {
        Context context = RuntimeEnvironment.getApplication();
        BookConfig.isEnglishPronunciation = true;
        BookConfig.isGbPronunciation = true;
        ReadAloudHelper.setVoice(context, ReadAloudHelper.VOICE_GB);
        assertEquals(ReadAloudHelper.VOICE_GB, ReadAloudHelper.getVoice(context));

        // Only the flag changes here; no voice is saved between these steps.
        BookConfig.isGbPronunciation = false;
        assertEquals(ReadAloudHelper.VOICE_US, ReadAloudHelper.getVoice(context));

        // GB coming back shows the one-voice book did not replace the saved choice.
        BookConfig.isGbPronunciation = true;
        assertEquals(ReadAloudHelper.VOICE_GB, ReadAloudHelper.getVoice(context));
    }
}
