/*
 * Drives the join list: three songs in /a/ are added from the song list and the middle one is
 * removed. The rest are glued into a/glue.mp3, which must equal the two files' bytes, tags
 * included, in list order. The MP3Tools instance from Phone.start is used directly to set piece
 * before each join. A second round clears the list, adds a 2000-frame song with piece 1 and
 * cancels its join. It then waits for the "Join" threads before checking that no a/glue.mp3 is
 * left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 9: the join list.
 */
public class JoinTest {
    private MP3Tools midlet;

    @Before
    public void start() throws Exception {
        midlet = Phone.start();
    }

    private static void add(String name) throws Exception {
        Phone.mark(name);
        Phone.fire("cmdAddWatch");
    }

    @Test
    public void joinsTheListInOrderAndCancels() throws Exception {
        byte[] one = Phone.write("a/one.mp3", Phone.frames(3), Phone.id3v1("One".getBytes(), new byte[0], new byte[0]));
        Phone.write("a/two.mp3", Phone.frames(1));
        byte[] three = Phone.write("a/three.mp3", Phone.frames(2), Phone.id3v1("Three".getBytes(), new byte[0], new byte[0]));
        // At 417 bytes a frame this is 834000 bytes, for the join that is cancelled below.
        Phone.write("a/long.mp3", Phone.frames(2000));
        Phone.open("/a/");
        midlet.piece = 100;
        add("one.mp3");
        add("two.mp3");
        add("three.mp3");
        Phone.fire("cmdWatch");
        List joinList = (List) Phone.get("watchList");
        Phone.await("the join list", () -> MP3Tools.display.getCurrent() == joinList);
        joinList.setSelectedIndex(1, true);
        midlet.commandAction(List.SELECT_COMMAND, joinList);
        // shown() first waits for screen changes still queued, so a late switch away from the join
        // list would fail here.
        assertSame("the select key opens no song from the join list", joinList, Phone.shown());
        Phone.fire("cmdDelWatch");
        assertEquals("/a/one.mp3 /a/three.mp3", Phone.entries(joinList));

        Phone.fire("cmdGlue");
        Phone.await("the joined entry", () -> Phone.indexOf(MP3Tools.songList, "glue.mp3") >= 0);
        Phone.await("the song list", () -> MP3Tools.display.getCurrent() == MP3Tools.songList);
        assertArrayEquals(Phone.join(one, three), Phone.read("a/glue.mp3"));

        midlet.piece = 1;
        Phone.fire("cmdWatch");
        Phone.fire("cmdClearWatch");
        assertEquals(0, joinList.size());
        Phone.fire("cmdCancel");
        add("long.mp3");
        Phone.fire("cmdWatch");
        Phone.fire("cmdGlue");
        Phone.fire("cmdCancelGlue");
        Phone.join("Join");
        assertFalse(Phone.file("a/glue.mp3").exists());
    }
}
