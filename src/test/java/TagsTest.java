/*
 * Edits MP3 tags through the tag form: the v1 fields tfArtist, tfTitle and tfAlbum, and their v2
 * twins ending in 2. Files are built with Phone.id3v2 and Phone.id3v1 around silent frames, so
 * each check can compare exact bytes. aCod[0] sets how ID3v1 text is read and aCod[1] how both
 * tags are written. The save helper waits for the worker threads named "Tags" before the file is
 * read back. The last test saves with piece 1 and cancels, and the file must come out unchanged.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 8: the ID3v1 and ID3v2 tags.
 */
public class TagsTest {
    private MP3Tools midlet;

    @Before
    public void start() throws Exception {
        midlet = Phone.start();
    }

    private static void tags(String name) throws Exception {
        Phone.mark(name);
        Phone.fire("cmdTags");
        Phone.current(Form.class);
    }

    private static TextField field(String name) {
        return (TextField) Phone.get(name);
    }

    /**
     * Phone.join waits up to 10 s for each "Tags" thread, so the reads that follow see the
     * finished file.
     */
    private static void save() throws Exception {
        Phone.fire("cmdSaveTag");
        Phone.join("Tags");
    }

    @Test
    public void showsCopiesClearsAndSavesTheTags() throws Exception {
        byte[] frames = Phone.frames(50);
        // Different values in the two tags show which form fields each one fills.
        Phone.write("a/song.mp3", Phone.id3v2("ISO-8859-1", "TPE1", "Artist2", "TYER", "2001", "TIT2", "Title2", "TALB", "Album2"),
                frames, Phone.id3v1("Title1".getBytes(), "Artist1".getBytes(), "Album1".getBytes()));
        Phone.open("/a/");
        tags("song.mp3");
        assertEquals("Artist1 Title1 Album1", field("tfArtist").getString() + " " + field("tfTitle").getString() + " " + field("tfAlbum").getString());
        assertEquals("Artist2 Title2 Album2", field("tfArtist2").getString() + " " + field("tfTitle2").getString() + " " + field("tfAlbum2").getString());

        // Each copy or clear is checked on the form fields only; the file is checked after save.
        Phone.fire("cmdCopyV1ToV2");
        assertEquals("Title1", field("tfTitle2").getString());
        Phone.fire("cmdClearV1");
        assertEquals("", field("tfTitle").getString());
        Phone.fire("cmdCopyV2ToV1");
        assertEquals("Title1", field("tfTitle").getString());
        Phone.fire("cmdClearV2");
        assertEquals("", field("tfAlbum2").getString());

        field("tfArtist").setString("New artist");
        field("tfTitle2").setString("New title");
        save();
        tags("song.mp3");
        assertEquals("New artist Title1 Album1", field("tfArtist").getString() + " " + field("tfTitle").getString() + " " + field("tfAlbum").getString());
        // tfArtist2 and tfAlbum2 were emptied by the clear, so save wrote them empty.
        assertEquals(" New title ", field("tfArtist2").getString() + " " + field("tfTitle2").getString() + " " + field("tfAlbum2").getString());
        byte[] saved = Phone.read("a/song.mp3");
        // The audio frames are kept byte for byte just before the 128-byte ID3v1 tag.
        assertArrayEquals(frames, Arrays.copyOfRange(saved, saved.length - 128 - frames.length, saved.length - 128));
        // TYER has no field on the form, yet it survives the rewrite: size 5 is the encoding byte
        // 0 plus "2001".
        assertTrue(new String(saved, ISO_8859_1).contains("TYER\0\0\0\5\0\0\0" + "2001"));
    }

    @Test
    public void readsAndWritesByTheSettingsAndReplacesTheTags() throws Exception {
        byte[] frames = Phone.frames(10);
        Phone.write("a/plain.mp3", frames);
        Phone.write("a/tagged.mp3", Phone.id3v2("UTF-16", "TIT2", "Сон"), frames,
                Phone.id3v1("Мир".getBytes(UTF_8), "Café".getBytes(ISO_8859_1), new byte[0]));
        Phone.open("/a/");

        // Reading: 0 takes UTF-8, 1 one byte a character; an ID3v2 frame is read as it is marked.
        MP3Tools.aCod[0] = 0;
        tags("tagged.mp3");
        // With aCod[0] at 0 the v1 title is read as UTF-8, and the v2 title is read as UTF-16
        // because its frame is marked 1.
        assertEquals("Мир Сон", field("tfTitle").getString() + " " + field("tfTitle2").getString());
        Phone.fire("cmdCancel");
        MP3Tools.aCod[0] = 1;
        tags("tagged.mp3");
        assertEquals("Café", field("tfArtist").getString());
        Phone.fire("cmdCancel");

        // Writing UTF-8 to a file without tags: an ID3v2 tag before the audio, an ID3v1 tag after.
        MP3Tools.aCod[1] = 0;
        tags("plain.mp3");
        assertEquals("", field("tfTitle").getString() + field("tfTitle2").getString());
        field("tfTitle").setString("Мир");
        field("tfTitle2").setString("Мир");
        save();
        byte[] tagV1 = Phone.id3v1("Мир".getBytes(UTF_8), new byte[0], new byte[0]);
        // Byte 127, the ID3v1 genre byte, is expected as 255, where the builder leaves 0.
        tagV1[127] = (byte) 255;
        // The empty artist and album still get frames of size 1, holding just the encoding byte 3.
        assertArrayEquals(Phone.join(Phone.id3v2("UTF-8", "TPE1", "", "TIT2", "Мир", "TALB", ""), frames, tagV1), Phone.read("a/plain.mp3"));

        // Writing one byte a character to the tagged file replaces both tags.
        MP3Tools.aCod[1] = 1;
        tags("plain.mp3");
        field("tfTitle").setString("Café");
        field("tfTitle2").setString("Café");
        save();
        tagV1 = Phone.id3v1("Café".getBytes(ISO_8859_1), new byte[0], new byte[0]);
        tagV1[127] = (byte) 255;
        // The expected bytes hold one tag of each kind, so the earlier tags must be replaced, not
        // kept alongside.
        assertArrayEquals(Phone.join(Phone.id3v2("ISO-8859-1", "TPE1", "", "TIT2", "Café", "TALB", ""), frames, tagV1), Phone.read("a/plain.mp3"));
    }

    @Test
    public void cancelLeavesTheFileAsItWas() throws Exception {
        byte[] song = Phone.write("a/song.mp3", Phone.frames(2000));
        Phone.open("/a/");
        midlet.piece = 1;
        tags("song.mp3");
        field("tfTitle").setString("New");
        Phone.fire("cmdSaveTag");
        Phone.fire("cmdCancelTag");
        Phone.join("Tags");
        assertArrayEquals(song, Phone.read("a/song.mp3"));
        // No song.mp3x may be left beside the song after the cancel.
        assertFalse(Phone.file("a/song.mp3x").exists());
    }
}
