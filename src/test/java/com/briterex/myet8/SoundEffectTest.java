/*
 * Checks PLAY_SOUND and STOP_SOUND through the command handler. PLAY_SOUND downloads the file from
 * Url into files/soundfx under the File name, holds its reply for the duration the shadow media
 * player gives that local path, and reuses the local copy later. It fails fast when the server
 * lacks the file, or when no Url is given and no local copy exists.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 9: PLAY_SOUND downloads the sound once, holds the reply for its length; STOP_SOUND. */
@RunWith(RobolectricTestRunner.class)
public class SoundEffectTest {
    Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    String cmd(String command) {
        return MyETCommandHandler.getInstance().HandleCommand(command, 0).responseStr;
    }

    @Test
    public void playSoundHoldsReplyForItsLengthAndFailsForMissingFile() throws Exception {
        host = new Host();
        FullscreenActivity activity = host.start();
        File served = new File(host.serverDir, "sfx/ding.mp3");
        served.getParentFile().mkdirs();
        // Four arbitrary bytes; the shadow player never decodes them.
        Files.write(served.toPath(), new byte[] {1, 2, 3, 4});
        File local = new File(activity.getFilesDir(), "soundfx/ding.mp3");
        // Media info is keyed by the local path, so playback is expected from the downloaded copy;
        // 700 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(700, 0));
        String play = "<FlashGame Action='PLAY_SOUND' File='ding.mp3' Url='" + host.server.baseUrl() + "/sfx/ding.mp3' />";

        long start = System.currentTimeMillis();
        assertEquals("<FlashGame APReturn='PLAY_SOUND_OK' />", cmd(play));
        long held = System.currentTimeMillis() - start;
        // The reply is held at least the 700 ms the sound lasts.
        assertTrue("held " + held, held >= 700 && held < 3000);
        // The four served bytes arrived whole.
        assertEquals(4, local.length());
        // Kept after the first download: played again though the server no longer has it.
        served.delete();
        assertEquals("<FlashGame APReturn='PLAY_SOUND_OK' />", cmd(play));
        assertEquals("<FlashGame APReturn='STOP_SOUND_OK' />", cmd("<FlashGame Action='STOP_SOUND' />"));

        start = System.currentTimeMillis();
        assertEquals("<FlashGame APReturn='PLAY_SOUND_FAILED' />", cmd(play.replace("ding", "none")));
        // A file missing on the server must fail within 3 s rather than hang.
        assertTrue(System.currentTimeMillis() - start < 3000);
        // No Url and no local copy also fails.
        assertEquals("<FlashGame APReturn='PLAY_SOUND_FAILED' />", cmd("<FlashGame Action='PLAY_SOUND' File='none.mp3' />"));
    }
}
