import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

/**
 * The ID3v1 and ID3v2 artist, title and album of an MP3 file. readV1 and readV2 fill the fields;
 * start() writes all six into the file on its own thread, through a temporary "<name>x" that takes
 * the file's place when done.
 */
public final class Id3Tags implements Runnable {
    public String artist1 = "", title1 = "", album1 = "";
    public String artist2 = "", title2 = "", album2 = "";
    public String path;
    public int chunkSize;
    public volatile boolean cancelled = false;
    /**
     * The ID3v2 tag's version, and its frames other than the three, which a save keeps.
     */
    private byte major = 3;
    private ByteArrayOutputStream others = new ByteArrayOutputStream();

    /**
     * Text encodings by an ID3v2 frame's first byte; 0 follows the reading setting.
     */
    private static final String[] ENCODINGS = {null, "UTF-16", "UTF-16BE", "UTF-8"};

    /**
     * aCod 1 is one byte per character, 0 is UTF-8.
     */
    private static String encoding(byte setting) {
        return setting == 1 ? "ISO-8859-1" : "UTF-8";
    }

    /**
     * The ID3v1 tag: "TAG", then title, artist and album of 30 bytes each.
     */
    public final void readV1(String path) {
        if (!Mp3Probe.hasId3v1Tag(path)) {
            return;
        }
        byte[] tag = Mp3Probe.read(path, new CardFile(path).size() - 128, 128);
        String encoding = encoding(MP3Tools.aCod[0]);
        try {
            title1 = text(tag, 3, 30, encoding);
            artist1 = text(tag, 33, 30, encoding);
            album1 = text(tag, 63, 30, encoding);
        } catch (IOException e) {
            System.out.println("" + e);
        }
    }

    /**
     * The ID3v2 frames TPE1, TIT2 and TALB; each frame is a 4-byte id, its size, 2 flag bytes,
     * then the text's encoding byte and the text.
     */
    public final void readV2(String path) {
        if (!new Mp3Probe().hasId3v2Tag(path)) {
            return;
        }
        byte[] head = Mp3Probe.read(path, 0, 10);
        major = head[3];
        byte[] tag = Mp3Probe.read(path, 10, Mp3Probe.size(head, 6, 7));
        int size;
        try {
            // Zero bytes after the last frame are padding.
            for (int pos = 0; pos + 10 < tag.length && tag[pos] != 0; pos += 10 + size) {
                size = Mp3Probe.size(tag, pos + 4, major == 4 ? 7 : 8);
                String id = new String(tag, pos, 4);
                if (id.equals("TPE1")) {
                    artist2 = frameText(tag, pos, size);
                } else if (id.equals("TIT2")) {
                    title2 = frameText(tag, pos, size);
                } else if (id.equals("TALB")) {
                    album2 = frameText(tag, pos, size);
                } else {
                    others.write(tag, pos, 10 + size);
                }
            }
        } catch (IOException e) {
            System.out.println("" + e);
        }
    }

    private static String frameText(byte[] tag, int pos, int size) throws IOException {
        int encoding = tag[pos + 10];
        return text(tag, pos + 11, size - 1, encoding == 0 ? encoding(MP3Tools.aCod[0]) : ENCODINGS[encoding]);
    }

    /**
     * The text up to its first zero character.
     */
    private static String text(byte[] bytes, int offset, int length, String encoding) throws IOException {
        String text = new String(bytes, offset, length, encoding);
        int end = text.indexOf(0);
        return (end < 0 ? text : text.substring(0, end)).trim();
    }

    public final void start(String path, int chunkSize) {
        this.path = path;
        this.chunkSize = chunkSize;
        new Thread(this, "Tags").start();
    }

    /**
     * The flag is checked between blocks; the file itself changes only once the temporary one
     * is complete.
     */
    public final void cancel() {
        cancelled = true;
    }

    public final void run() {
        String encoding = encoding(MP3Tools.aCod[1]);
        try {
            Id3Tags old = new Id3Tags();
            old.readV2(path);
            ByteArrayOutputStream frames = old.others;
            frame(frames, "TPE1", artist2, encoding, old.major);
            frame(frames, "TIT2", title2, encoding, old.major);
            frame(frames, "TALB", album2, encoding, old.major);

            long end = new CardFile(path).size();
            byte[] tagV1 = new byte[128];
            // Genre 255 is none.
            tagV1[127] = (byte) 255;
            if (Mp3Probe.hasId3v1Tag(path)) {
                end -= 128;
                tagV1 = Mp3Probe.read(path, end, 128);
            }
            System.arraycopy("TAG".getBytes(), 0, tagV1, 0, 3);
            field(tagV1, 3, title1, encoding);
            field(tagV1, 33, artist1, encoding);
            field(tagV1, 63, album1, encoding);

            FileConnection source = (FileConnection) Connector.open("file://" + path, Connector.READ);
            FileConnection temp = (FileConnection) Connector.open("file://" + path + "x", Connector.READ_WRITE);
            if (temp.exists()) {
                temp.delete();
            }
            temp.create();
            OutputStream output = temp.openOutputStream();
            output.write(new byte[] {'I', 'D', '3', old.major, 0, 0});
            output.write(sizeBytes(frames.size(), 7));
            frames.writeTo(output);

            // The audio runs from the old ID3v2 tag's end to the ID3v1 tag.
            long position = new Mp3Probe().hasId3v2Tag(path) ? new Mp3Probe().findFirstFrame(path) : 0;
            InputStream input = source.openInputStream();
            input.skip(position);
            byte[] buffer = new byte[chunkSize];
            while (position < end && !cancelled) {
                int count = input.read(buffer, 0, (int) Math.min(chunkSize, end - position));
                output.write(buffer, 0, count);
                position += count;
                MP3Tools.pbForm.setValue((int) position);
            }
            output.write(tagV1);
            input.close();
            source.close();
            output.close();
            temp.close();

            if (cancelled) {
                new CardFile(path + "x").delete();
            } else {
                new CardFile(path).delete();
                new CardFile(path + "x").renameTo(path);
            }
            MP3Tools.display.setCurrent(MP3Tools.songList);
        } catch (IOException e) {
            MP3Tools.showAlert("Ошибка", "" + e, AlertType.INFO, MP3Tools.songList);
            System.out.println("" + e);
        }
    }

    /**
     * A 30-byte ID3v1 field, cut or padded with zeros.
     */
    private static void field(byte[] tag, int offset, String text, String encoding) throws IOException {
        byte[] bytes = text.getBytes(encoding);
        for (int i = 0; i < 30; i++) {
            tag[offset + i] = i < bytes.length ? bytes[i] : 0;
        }
    }

    /**
     * An ID3v2 text frame; encoding byte 0 is one byte per character, 3 is UTF-8. ID3v2.4 sizes
     * frames with 7 bits a byte, ID3v2.3 with 8.
     */
    private static void frame(ByteArrayOutputStream frames, String id, String text, String encoding, byte major) throws IOException {
        byte[] bytes = text.getBytes(encoding);
        frames.write(id.getBytes());
        frames.write(sizeBytes(bytes.length + 1, major == 4 ? 7 : 8));
        frames.write(new byte[] {0, 0, (byte) (encoding.equals("UTF-8") ? 3 : 0)});
        frames.write(bytes);
    }

    private static byte[] sizeBytes(int value, int bits) {
        byte[] bytes = new byte[4];
        for (int i = 3; i >= 0; i--, value >>= bits) {
            bytes[i] = (byte) (value & ((1 << bits) - 1));
        }
        return bytes;
    }
}
