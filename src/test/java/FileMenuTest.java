/*
 * Each test starts a fresh phone, writes files onto the card, opens a folder and picks file-menu
 * entries by index. Entry 0 deletes after a yes/no question, entry 1 renames, entries 3 and 4 move
 * the marked file into two fixed phone folders, and entry 5 removes the two tone database files.
 * The checks look at the card's files and the song list's entries.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 4: the file menu.
 */
public class FileMenuTest {

    @Before
    public void start() throws Exception {
        Phone.start();
    }

    /**
     * The entry must be selected before cmdFileOk, which acts on the selected index.
     */
    private static void fileMenu(int entry) throws Exception {
        Phone.fire("cmdFile");
        ((List) Phone.get("fileMenu")).setSelectedIndex(entry, true);
        Phone.fire("cmdFileOk");
    }

    @Test
    public void deletesAfterYesAndRenames() throws Exception {
        Phone.write("a/f/one.mp3", Phone.frames(1));
        Phone.write("a/f/two.mp3", Phone.frames(1));
        Phone.open("/a/f/");

        Phone.mark("one.mp3");
        fileMenu(0);
        // After No the file stays; the file is marked again and the second Delete is confirmed
        // with Yes.
        Phone.fire("cmdDeleteNo");
        assertTrue(Phone.file("a/f/one.mp3").exists());
        Phone.mark("one.mp3");
        fileMenu(0);
        Phone.fire("cmdDeleteYes");
        assertFalse(Phone.file("a/f/one.mp3").exists());
        assertEquals("two.mp3", Phone.entries(MP3Tools.songList));

        Phone.mark("two.mp3");
        fileMenu(1);
        // Only the new name is typed; the file stays in its folder.
        Phone.current(TextBox.class).setString("renamed.mp3");
        Phone.fire("cmdRenameOk");
        assertTrue(Phone.file("a/f/renamed.mp3").exists());
        assertEquals("renamed.mp3", Phone.entries(MP3Tools.songList));
    }

    @Test
    public void movesToThePhoneFoldersAndDeletesTheToneDatabases() throws Exception {
        byte[] song = Phone.write("a/f/song.mp3", Phone.frames(3));
        byte[] tone = Phone.write("a/f/tone.mp3", Phone.frames(2));
        Phone.write("a/mobile/audio/MyToneDB.db", new byte[1]);
        Phone.write("a/mobile/audio/TempToneDB.db", new byte[1]);
        // The target folder of entry 4 is created first, since a move into a missing folder keeps
        // the file, as the last test shows.
        Phone.file("c/predefgallery/predeftones/predfringtones").mkdirs();
        Phone.open("/a/f/");

        // A move that succeeds leaves the file menu on screen.
        Phone.mark("song.mp3");
        fileMenu(3);
        Phone.fire("cmdCancel");
        Phone.mark("tone.mp3");
        fileMenu(4);
        Phone.fire("cmdCancel");
        assertArrayEquals(song, Phone.read("a/mobile/audio/song.mp3"));
        assertArrayEquals(tone, Phone.read("c/predefgallery/predeftones/predfringtones/tone.mp3"));
        // Both moved files are gone from the source folder and from the list.
        assertEquals("", Phone.entries(MP3Tools.songList));
        assertFalse(Phone.file("a/f/song.mp3").exists() || Phone.file("a/f/tone.mp3").exists());

        Phone.write("a/f/song.mp3", song);
        // Entry 5 is then chosen with the folder f/ selected from /a/.
        Phone.fire("cmdBack");
        Phone.select("f/");
        fileMenu(5);
        assertFalse(Phone.file("a/mobile/audio/MyToneDB.db").exists());
        assertFalse(Phone.file("a/mobile/audio/TempToneDB.db").exists());
    }

    @Test
    public void aMoveToAMissingFolderKeepsTheFile() throws Exception {
        Phone.write("a/f/song.mp3", Phone.frames(1));
        Phone.open("/a/f/");
        Phone.mark("song.mp3");
        fileMenu(3);
        // The alert's text ends with the missing target folder, which is never written in this
        // test.
        assertTrue(Phone.dismiss().endsWith("/a/mobile/audio/"));
        assertTrue(Phone.file("a/f/song.mp3").exists());
        assertEquals("song.mp3", Phone.entries(MP3Tools.songList));
    }
}
