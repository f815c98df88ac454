/*
 * Tests movie playback. movie_Play looks up the named entry in a zip and plays its stored bytes
 * through MediaPlayer from the entry's data offset. movie_SetPause, movie_IsPlaying, the
 * activity's pause and resume, and movie_Release then control it. launch builds a stored zip with
 * two entries and hooks the media shadow so each played source is recorded. The file descriptor
 * transform turns a descriptor and offset into "expansion@<offset>", so tests can check which
 * offset was used.
 */
package com.quaralia.doNotStarvePocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<DoNotStarveActivity> controller;
    private DoNotStarveActivity game;
    private final List<DataSource> played = new ArrayList<>();
    private String zip;

    @Before
    public void launch() throws Exception {
        controller = Robolectric.buildActivity(DoNotStarveActivity.class).setup();
        game = controller.get();
        DataSource.setFileDescriptorTransform((fd, offset) -> "expansion@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Reports a duration of 1000 ms and no preparation delay, so the player prepares at
            // once.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        File file = folder.newFile("main.obb");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : new String[] {"intro.ogv", "movies/outro.ogv"}) {
                byte[] data = ("movie " + name).getBytes();
                ZipEntry entry = new ZipEntry(name);
                CRC32 crc = new CRC32();
                crc.update(data);
                // STORED keeps each entry's bytes raw, so the data offset points at playable data.
                // ZipOutputStream needs the size and CRC set before such an entry is written.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        zip = file.getPath();
    }

    private List<String> errorsLogged() {
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DoNotStarve Debug")) {
            // Only ERROR-level entries count.
            if (item.type == Log.ERROR) {
                errors.add(item.msg);
            }
        }
        return errors;
    }

    @Test
    public void movieFromTheZipPlaysPausesAndReleases() {
        assertFalse(game.movie_IsPlaying());
        game.movie_SetTexture(7);
        game.movie_Play(zip, "movies/outro.ogv");
        // The second entry's data follows two local headers, the first entry's name and data, and its own name.
        long offset = 30 + "intro.ogv".length() + "movie intro.ogv".length() + 30 + "movies/outro.ogv".length();
        // 30 + 9 + 15 + 30 + 16 = 100, so the single recorded source is "expansion@100".
        assertEquals(List.of(DataSource.toDataSource("expansion@" + offset)), played);
        assertTrue(game.movie_IsPlaying());
        assertNull(game.movie_Update());

        game.movie_SetPause(true);
        assertFalse(game.movie_IsPlaying());
        game.movie_SetPause(false);
        assertTrue(game.movie_IsPlaying());

        // Pausing the activity pauses the movie, and resuming restarts it.
        controller.pause();
        assertFalse(game.movie_IsPlaying());
        controller.resume();
        assertTrue(game.movie_IsPlaying());

        game.movie_Release();
        assertFalse(game.movie_IsPlaying());
    }

    @Test
    public void moviePausedByTheGameStaysPausedAfterTheActivityComesBack() {
        game.movie_Play(zip, "intro.ogv");
        game.movie_SetPause(true);
        // A pause the game asked for is kept when the activity pauses and resumes.
        controller.pause().resume();
        assertFalse(game.movie_IsPlaying());
    }

    @Test
    public void missingEntryOrBadZipStartsNothing() throws Exception {
        game.movie_Play(zip, "credits.ogv");
        // A missing entry logs exactly one error under "DoNotStarve Debug" and starts nothing.
        assertEquals(List.of("Unable to entry"), errorsLogged());
        assertFalse(game.movie_IsPlaying());

        game.movie_Play(folder.newFile("not-a-zip.obb").getPath(), "intro.ogv");
        assertFalse(game.movie_IsPlaying());
        // A file that is not a zip logs a second error, and no source reached the player in either
        // case.
        assertEquals(2, errorsLogged().size());
        assertTrue(played.isEmpty());
    }
}
