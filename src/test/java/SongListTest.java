/*
 * Exercises the song list against the card from Phone.start, to which the setup adds
 * /a/music/song.mp3 and /a/music/rock/other.mp3. It covers browsing and Back, the navigation list,
 * saved settings, the info form, pause and resume, and exit. Screens are driven through Phone,
 * with commands fired by field name. Entries are compared sorted, since the card lists them in no
 * set order. The settings test starts fresh MP3Tools instances that read back what the first one
 * saved, through the emulator's in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1, 2, 3, 10 and 11: browse, navigate, settings, info, pause and exit.
 */
public class SongListTest {
    private MP3Tools midlet;

    @Before
    public void start() throws Exception {
        midlet = Phone.start();
        Phone.write("a/music/song.mp3", Phone.frames(2));
        Phone.write("a/music/rock/other.mp3", Phone.frames(2));
    }

    @Test
    public void browsesIntoAFolderAndBackToTheRoots() throws Exception {
        // The roots screen lists the two roots that Phone.start creates.
        assertEquals("/a/ /c/", Phone.entries(MP3Tools.songList));
        Phone.open("/a/music/");
        assertEquals("/a/music/", MP3Tools.songList.getTitle());
        // Folders carry a trailing slash, songs their file name.
        assertEquals("rock/ song.mp3", Phone.entries(MP3Tools.songList));
        Phone.select("rock/");
        assertEquals("other.mp3", Phone.entries(MP3Tools.songList));

        Phone.fire("cmdBack");
        // Each Back goes up one folder and nameP follows: /a/music/, then /a/, then the roots,
        // where it is empty.
        assertEquals("/a/music/", midlet.nameP);
        Phone.fire("cmdBack");
        Phone.fire("cmdBack");
        assertEquals("", midlet.nameP);
        assertEquals("/a/ /c/", Phone.entries(MP3Tools.songList));
    }

    @Test
    public void navigatesAndKeepsTheBookmark() throws Exception {
        Phone.write("a/music/alpha.mp3", Phone.frames(1));
        Phone.write("a/music/beta.mp3", Phone.frames(1));
        Phone.open("/a/music/");
        List songs = MP3Tools.songList;

        // Navigation entries as this test uses them: 1 selects the last entry, 0 the first, and 2
        // opens the search box.
        navigate(1);
        assertEquals(songs.size() - 1, songs.getSelectedIndex());
        navigate(0);
        assertEquals(0, songs.getSelectedIndex());
        navigate(2);
        ((TextBox) Phone.get("searchBox")).setString("be");
        Phone.fire("cmdSearchOk");
        assertEquals("beta.mp3", songs.getString(songs.getSelectedIndex()));

        // Entry 4 shows an alert; after backing out to the roots, entry 3 reopens /a/music/, the
        // folder it was shown in.
        navigate(4);
        Phone.dismiss();
        Phone.fire("cmdBack");
        Phone.fire("cmdBack");
        navigate(3);
        assertEquals("/a/music/", midlet.nameP);
        assertEquals("alpha.mp3 beta.mp3 rock/ song.mp3", Phone.entries(MP3Tools.songList));
    }

    private void navigate(int entry) throws Exception {
        Phone.fire("cmdNav");
        ((List) Phone.get("navList")).setSelectedIndex(entry, true);
        Phone.fire("cmdOk");
    }

    @Test
    public void keepsTheSettingsForTheNextStart() throws Exception {
        Phone.fire("cmdSetPiece");
        ((TextField) Phone.get("tfPiece")).setString("4096");
        ((ChoiceGroup) Phone.get("cgModel")).setSelectedIndex(2, true);
        ((ChoiceGroup) Phone.get("cgCodR")).setSelectedIndex(0, true);
        Phone.fire("cmdSaveSettings");
        Phone.dismiss();

        // A new instance's startApp reads the records that cmdSaveSettings wrote.
        MP3Tools next = new MP3Tools();
        next.startApp();
        assertEquals(4096, next.piece);
        assertEquals(2, next.model[0]);
        assertEquals(0, MP3Tools.aCod[0]);
        assertEquals(1, MP3Tools.aCod[1]);

        // Saving the bookmark after a start writes the block size that the start read.
        next.nameP = "/a/music/";
        next.nameM = next.nameP;
        next.saveRecords();
        MP3Tools third = new MP3Tools();
        third.startApp();
        assertEquals(4096, third.piece);
        assertEquals("/a/music/", third.nameM);
    }

    @Test
    public void showsTheInfo() throws Exception {
        Phone.fire("cmdInfo");
        Form info = Phone.current(Form.class);
        assertTrue(((StringItem) info.get(0)).getLabel().startsWith("MP3 Tools v2.5"));
        assertTrue(((StringItem) info.get(3)).getText().endsWith(" Kb"));
        Phone.fire("cmdCancel");
        Phone.await("the song list", () -> MP3Tools.display.getCurrent() == MP3Tools.songList);
    }

    @Test
    public void resumesTheSavedScreenAndExits() throws Exception {
        Phone.fire("cmdNav");
        List navigation = (List) Phone.get("navList");
        Phone.await("navigation", () -> MP3Tools.display.getCurrent() == navigation);
        // startApp must bring back the screen shown at pause, even though the song list was set in
        // between.
        midlet.pauseApp();
        MP3Tools.display.setCurrent(MP3Tools.songList);
        midlet.startApp();
        Phone.await("navigation again", () -> MP3Tools.display.getCurrent() == navigation);

        Phone.fire("cmdCancel");
        Phone.fire("cmdExit");
        // After cmdExit the emulator no longer has this MIDlet as its current one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
