/*
 * Each test starts a fresh midlet through Phone, writes MP3 files onto the simulated card, then
 * drives the screens by firing named commands and filling named fields. The cut runs on a worker
 * thread, so the tests poll the song list and the current screen, or join the "Cut" thread, before
 * they compare the written bytes with ones built from the same parts. frameHeaderRules calls
 * FrameHeader.matches directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 4 (properties), 6 and 7: the frame header, and the cuts by time and by bytes.
 */
public class CutTest {
    /**
     * It is kept so that a test can change the midlet's fields, as cancelLeavesNoPartialCut does
     * with piece.
     */
    private MP3Tools midlet;

    @Before
    public void start() throws Exception {
        midlet = Phone.start();
    }

    @Test
    public void propertiesShowTheFirstFrame() throws Exception {
        Phone.write("a/song.mp3", Phone.id3v2("ISO-8859-1", "TIT2", "Song"), Phone.frames(3));
        Phone.open("/a/");
        Phone.mark("song.mp3");
        Phone.fire("cmdFile");
        ((List) Phone.get("fileMenu")).setSelectedIndex(2, true);
        // Entry 2 of the file menu opens the properties form, which holds one StringItem per
        // value.
        Phone.fire("cmdFileOk");
        Form properties = Phone.current(Form.class);
        String[] shown = new String[properties.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((StringItem) properties.get(i)).getText();
        }
        // These are the values that the first header in frameHeaderRules gives.
        assertEquals("[128 Kbit/s., 44100 Hz, MPEG 1, Layer III, Stereo, 1 Kb]", Arrays.toString(shown));
    }

    /**
     * byFrames true is used for the cut by time and false for the cut by bytes; start and end are
     * milliseconds given as text.
     */
    private static void cut(String name, boolean byFrames, String start, String end) throws Exception {
        Phone.mark(name);
        Phone.fire("cmdCutList");
        ((ChoiceGroup) Phone.get("cgFrames")).setSelectedIndex(0, byFrames);
        ((TextField) Phone.get("tfTime")).setString(start);
        ((TextField) Phone.get("tfTime2")).setString(end);
        Phone.fire("cmdCutConfirm");
    }

    @Test
    public void cutsByTimeKeepingBothTags() throws Exception {
        byte[] before = Phone.id3v2("ISO-8859-1", "TIT2", "Song");
        byte[] after = Phone.id3v1(new byte[0], new byte[0], new byte[0]);
        byte[] frames = Phone.frames(100);
        Phone.write("a/song.mp3", before, frames, after);
        Phone.open("/a/");

        // Frames of 26 ms: the 20th reaches 500 ms and the 39th 1000 ms.
        cut("song.mp3", true, "500", "1000");
        // The cut runs on its own thread, so the test polls until the new entry and the song list
        // appear.
        Phone.await("the cut's entry", () -> Phone.indexOf(MP3Tools.songList, "song_cut.mp3") >= 0);
        Phone.await("the song list", () -> MP3Tools.display.getCurrent() == MP3Tools.songList);
        assertEquals("Копирование отрезка", MP3Tools.pbForm.label);
        // The expected file is the ID3v2 tag, then the 19 frames of 417 bytes (7923 bytes) from
        // byte 20 * 417 = 8340 of the frames, then the 128-byte ID3v1 tag.
        byte[] expected = new byte[before.length + 19 * 417 + 128];
        System.arraycopy(before, 0, expected, 0, before.length);
        System.arraycopy(frames, 20 * 417, expected, before.length, 19 * 417);
        System.arraycopy(after, 0, expected, expected.length - 128, 128);
        assertArrayEquals(expected, Phone.read("a/song_cut.mp3"));
    }

    @Test
    public void cutsByBytesFromTheBitrate() throws Exception {
        byte[] info = Phone.frames(1);
        // hasXingHeader searches the whole first frame for "Info", so these four bytes make it an
        // Info frame.
        System.arraycopy("Info".getBytes(), 0, info, 36, 4);
        byte[] source = Phone.write("a/song.mp3", info, Phone.frames(100), Phone.id3v1(new byte[0], new byte[0], new byte[0]));
        Phone.open("/a/");

        // 1000 to 2000 ms at 128 kbit/s are bytes 16000 to 32000, after the Info frame.
        cut("song.mp3", false, "1000", "2000");
        // The bitrate field is filled with the 128 kbit/s read from the file's frames.
        assertEquals("128", ((TextField) Phone.get("tfBitrate")).getString());
        Phone.await("the cut's entry", () -> Phone.indexOf(MP3Tools.songList, "song_cut.mp3") >= 0);
        Phone.await("the song list", () -> MP3Tools.display.getCurrent() == MP3Tools.songList);
        byte[] cut = Phone.read("a/song_cut.mp3");
        // The expected layout: bytes 0 to 416 equal the Info frame, 417 to 420 equal the file's
        // first four bytes, then come 15872 bytes from source offset 417 + 16000 + 4 = 16421, and
        // then the ID3v1 tag.
        assertArrayEquals(Arrays.copyOfRange(source, 0, 417), Arrays.copyOfRange(cut, 0, 417));
        assertArrayEquals(Arrays.copyOfRange(source, 0, 4), Arrays.copyOfRange(cut, 417, 421));
        assertArrayEquals(Arrays.copyOfRange(source, 417 + 16000 + 4, 417 + 16000 + 4 + 16000 - 128),
                Arrays.copyOfRange(cut, 421, cut.length - 128));
        assertArrayEquals(Arrays.copyOfRange(source, source.length - 128, source.length),
                Arrays.copyOfRange(cut, cut.length - 128, cut.length));
    }

    @Test
    public void cancelLeavesNoPartialCut() throws Exception {
        // With 2000 frames of audio, the copy is still running when it is cancelled.
        Phone.write("a/song.mp3", Phone.frames(2000));
        Phone.open("/a/");
        midlet.piece = 1;

        cut("song.mp3", true, "0", "50000");
        Phone.fire("cmdCancelCutTime");
        // Joining the "Cut" thread makes the next step start only after the cancelled worker has
        // ended.
        Phone.join("Cut");
        cut("song.mp3", false, "0", "50000");
        Phone.fire("cmdCancelCutBytes");
        Phone.join("Cut");
        // Neither cancelled cut may leave an output, and the list keeps only the source.
        assertFalse(Phone.file("a/song_cut.mp3").exists());
        assertEquals("song.mp3", Phone.entries(MP3Tools.songList));
    }

    @Test
    public void frameHeaderRules() {
        // One instance serves every case; each matching header overwrites the fields.
        FrameHeader header = new FrameHeader();
        assertFalse(header.matches(new byte[] {0, 0, 0, 0}));
        // reserved version, reserved layer, bad bitrate, reserved sample rate
        assertFalse(header.matches(new byte[] {(byte) 0xFF, (byte) 0xEB, (byte) 0x90, 0}));
        // The first byte fails the 0xFF check in the zero case; (0xEB >> 3) & 3 = 1 is the
        // reserved version; (0xF9 >> 1) & 3 = 0 is the reserved layer.
        assertFalse(header.matches(new byte[] {(byte) 0xFF, (byte) 0xF9, (byte) 0x90, 0}));
        // 0xF0 >> 4 gives bitrate index 15, and (0x9C >> 2) & 3 in the next case gives sample rate
        // index 3.
        assertFalse(header.matches(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0xF0, 0}));
        assertFalse(header.matches(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x9C, 0}));

        // version, layer, bitrate, sample rate, length, duration, mode; the second has padding
        String[] expected = {
            "MPEG 1 Layer III 128 44100 417 26 Stereo",
            "MPEG 1 Layer III 128 44100 418 26 Mono",
            "MPEG 1 Layer II 160 44100 522 26 Joint stereo",
            "MPEG 1 Layer I 288 44100 316 8 Dual channel",
            "MPEG 2 Layer III 80 22050 261 26 Stereo",
            "MPEG 2.5 Layer III 80 11025 522 52 Stereo",
        };
        // For the second header, 0x92 gives bitrate index 9 (128) and padding 1, and 0xC0 gives
        // mode 3: (144 * 128000 / 44100 + 1) = 418. For Layer I, index 9 is 288 and slot is 4: (48
        // * 288000 / 44100 / 4 + 1) * 4 = (78 + 1) * 4 = 316. For MPEG 2.5, 44100 / 4 = 11025, and
        // 576 samples give 576000 / 11025 = 52 ms.
        byte[][] headers = {
            {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0},
            {(byte) 0xFF, (byte) 0xFB, (byte) 0x92, (byte) 0xC0},
            {(byte) 0xFF, (byte) 0xFD, (byte) 0x90, 0x40},
            {(byte) 0xFF, (byte) 0xFF, (byte) 0x92, (byte) 0x80},
            {(byte) 0xFF, (byte) 0xF3, (byte) 0x90, 0},
            {(byte) 0xFF, (byte) 0xE3, (byte) 0x90, 0},
        };
        for (int i = 0; i < headers.length; i++) {
            assertTrue(header.matches(headers[i]));
            assertEquals(expected[i], header.version() + " " + header.layer() + " " + header.bitrate() + " "
                    + header.sampleRate + " " + header.length + " " + header.duration() + " " + header.mode());
        }
    }
}
