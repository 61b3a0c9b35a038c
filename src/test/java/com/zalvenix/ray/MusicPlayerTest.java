/*
 * Exercises the music player through the Natives entry points the engine calls, and reads back the
 * trace lines for the notices the player sends to the engine. setUp opens the game and writes a
 * main OBB holding a.ogg and b.ogg, with an empty patch. It reads that OBB, clears the player and
 * readies both songs, so the ready order is a, then b. Every sound lasts 1000 ms because
 * Host.device sets the media info provider that way.
 */
package com.zalvenix.ray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ObbFiles;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    @Before
    public void setUp() throws Exception {
        // game() must come first, because it resets the player singleton and the device, and the
        // OBB paths come from MainActivity.
        Host.game();
        Host.placeObbFiles(ObbFiles.entries("a.ogg", "song a", "b.ogg", "song b"), ObbFiles.entries());
        Natives.ReadObbFile();
        // CleanUp runs before ReadySound so the list holds exactly these two songs.
        Natives.MusicPlayer_CleanUp();
        Natives.MusicPlayer_ReadySound("a.ogg");
        Natives.MusicPlayer_ReadySound("b.ogg");
    }

    @Test
    public void playsNextAndPreviousAndTellsTheEngine() throws Exception {
        // The 1000 comes from the media info provider set in Host.device.
        assertEquals(1000, Natives.MusicPlayer_GetDuration("a.ogg"));
        Natives.MusicPlayer_Play("a.ogg", 100);
        assertTrue(Natives.MusicPlayer_IsPlay("a.ogg"));
        long mark = Host.traceMark();

        Natives.MusicPlayer_NextSongPlay();
        assertTrue(Natives.MusicPlayer_IsPlay("b.ogg"));
        assertFalse(Natives.MusicPlayer_IsPlay("a.ogg"));
        // From b, previous goes to a, next goes to b, and the next after that passes the end and
        // returns to a, which gives the four notices below.
        Natives.MusicPlayer_BeforeSongPlay();
        Natives.MusicPlayer_NextSongPlay();
        Natives.MusicPlayer_NextSongPlay(); // rolls over

        assertEquals("NativeMusicPlayerNotiPlaySong b.ogg\nNativeMusicPlayerNotiPlaySong a.ogg\n"
                + "NativeMusicPlayerNotiPlaySong b.ogg\nNativeMusicPlayerNotiPlaySong a.ogg\n", Host.traceSince(mark));
    }

    @Test
    public void nextWithNoSongReadyPlaysNothing() throws Exception {
        // Empties the list readied in setUp, so next has nothing to move to and must send no
        // notice.
        Natives.MusicPlayer_CleanUp();
        long mark = Host.traceMark();
        Natives.MusicPlayer_NextSongPlay();
        assertEquals("", Host.traceSince(mark));
    }

    @Test
    public void aFinishedSongStopsRepeatsOrGoesOnByMode() throws Exception {
        Natives.MusicPlayer_Play("a.ogg", 100);
        long mark = Host.traceMark();

        // Repeat-one replays a, next moves from a to b, and stop sends a stop notice with an empty
        // name, which is why the line ends in a space.
        Natives.MusicPlayer_SetPlayMode(MusicPlayer.MODE_REPEAT_ONE);
        MusicPlayer.getInstance().onTrackCompleted();
        Natives.MusicPlayer_SetPlayMode(MusicPlayer.MODE_NEXT);
        MusicPlayer.getInstance().onTrackCompleted();
        Natives.MusicPlayer_SetPlayMode(MusicPlayer.MODE_STOP);
        MusicPlayer.getInstance().onTrackCompleted();

        assertEquals("NativeMusicPlayerNotiPlaySong a.ogg\nNativeMusicPlayerNotiPlaySong b.ogg\n"
                + "NativeMusicPlayerNotiStopSong \n", Host.traceSince(mark));
        assertFalse(Natives.MusicPlayer_IsPlay("b.ogg"));
    }

    @Test
    public void shuffledPreviousGoesBackThroughTheHistory() throws Exception {
        // In shuffle mode, previous steps back through the songs played, not the ready order. The
        // second call finds nothing before a and leaves a playing without another notice.
        Natives.MusicPlayer_SetShuffleMode(true);
        Natives.MusicPlayer_Play("a.ogg", 100);
        Natives.MusicPlayer_Play("b.ogg", 100);
        long mark = Host.traceMark();

        Natives.MusicPlayer_BeforeSongPlay();
        Natives.MusicPlayer_BeforeSongPlay(); // nothing further back

        assertTrue(Natives.MusicPlayer_IsPlay("a.ogg"));
        assertEquals("NativeMusicPlayerNotiPlaySong a.ogg\n", Host.traceSince(mark));
    }
}
