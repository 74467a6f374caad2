/*
 * Plays silent songs through the PlayerCanvas that selecting an .mp3 in the song list shows, and
 * checks its position, duration, marks and player fields. The stub Manager's player only advances
 * media time by the clock. Key presses go straight to keyPressed and keyReleased, so a hold lasts
 * as long as the sleep between them. The tests cover pause, rewind, seek, marking and the cut
 * dialog, then a missing file, then cancel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 5, and the cut from the player in job 6.
 */
public class PlayerTest {

    @Before
    public void start() throws Exception {
        Phone.start();
    }

    /**
     * Opens a song of that many frames of 1152 samples at 44100 Hz from the song list.
     */
    private static PlayerCanvas open(int frames) throws Exception {
        Phone.write("a/song.mp3", Phone.frames(frames));
        Phone.open("/a/");
        Phone.select("song.mp3");
        return Phone.current(PlayerCanvas.class);
    }

    /**
     * A hold of 0 ms is a plain tap; getKeyCode turns the game action into this canvas's key code.
     */
    private static void press(PlayerCanvas player, int action, long milliseconds) throws InterruptedException {
        int key = player.getKeyCode(action);
        player.keyPressed(key);
        Thread.sleep(milliseconds);
        player.keyReleased(key);
    }

    /**
     * Passes only if the position is the same 250 ms apart, that is, the player is stopped.
     */
    private static long stillPosition(PlayerCanvas player) throws InterruptedException {
        Thread.sleep(250);
        long position = player.position;
        Thread.sleep(250);
        assertEquals(position, player.position);
        return position;
    }

    @Test
    public void playsPausesSeeksMarksAndCuts() throws Exception {
        PlayerCanvas player = open(400);
        // 400 frames × 1152 samples / 44100 Hz = 10449 ms; the delta of 2 allows for rounding.
        assertEquals(10449, player.duration, 2);
        Phone.await("the position to run", () -> player.position >= 300);

        press(player, Canvas.UP, 0);
        long paused = stillPosition(player);
        press(player, Canvas.UP, 0);
        Phone.await("the position to run again", () -> player.position > paused + 200);
        // DOWN stops and goes back to the start: the position then stays below 100 ms.
        press(player, Canvas.DOWN, 0);
        assertTrue(stillPosition(player) < 100);

        // Held, RIGHT moves 1000, 1100, 1200 ms... a tick, and the player goes on from there.
        press(player, Canvas.RIGHT, 350);
        long seeked = player.position;
        assertTrue(seeked >= 2000);
        // The stub keeps media time in microseconds, so dividing by 1000 compares it with the
        // canvas's milliseconds.
        Phone.await("the player at the new position", () -> player.player.getMediaTime() / 1000 >= seeked);

        press(player, Canvas.UP, 0);
        press(player, Canvas.FIRE, 0);
        long end = player.markEnd;
        press(player, Canvas.LEFT, 150);
        press(player, Canvas.UP, 0);
        // This FIRE comes after moving back with LEFT, so the test reads it as the cut's start and
        // needs it before the first mark.
        press(player, Canvas.FIRE, 0);
        long begin = player.markStart;
        assertTrue(begin < end && end >= seeked);

        Phone.fire("cmdCutDialog");
        Phone.current(Form.class);
        assertEquals(begin + " " + end, ((TextField) Phone.get("tfTime")).getString() + " " + ((TextField) Phone.get("tfTime2")).getString());
        // Opening the cut dialog must leave the player closed.
        assertEquals(Player.CLOSED, player.player.getState());
    }

    @Test
    public void aMissingSongKeepsTheListAndAShortOneRuns() throws Exception {
        Phone.write("a/gone.mp3", Phone.frames(1));
        Phone.open("/a/");
        Phone.file("a/gone.mp3").delete();
        Phone.select("gone.mp3");
        // The file is still listed but gone from the card, so selecting it must leave the song
        // list on screen.
        assertSame(MP3Tools.songList, Phone.shown());
        Phone.fire("cmdBack");

        // 30 frames are 783 ms.
        PlayerCanvas player = open(30);
        Phone.await("the position to run", () -> player.position > 0);
    }

    @Test
    public void cancelClosesThePlayer() throws Exception {
        PlayerCanvas player = open(100);
        Phone.fire("cmdCancelSong");
        Phone.await("the song list", () -> MP3Tools.display.getCurrent() == MP3Tools.songList);
        assertFalse(player.running);
        assertEquals(Player.CLOSED, player.player.getState());
    }
}
