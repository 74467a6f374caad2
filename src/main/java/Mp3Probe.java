import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Looks at an MP3 file's tags and first frame for the cutters.
 */
public final class Mp3Probe {

    /**
     * True when the last 128 bytes are an ID3v1 tag.
     */
    public static boolean hasId3v1Tag(String path) {
        return new String(read(path, new CardFile(path).size() - 128, 3)).equals("TAG");
    }

    /**
     * True when the file starts with an ID3v2 tag.
     */
    public final boolean hasId3v2Tag(String path) {
        return new String(read(path, 0, 3)).equals("ID3");
    }

    /**
     * The offset of the first frame header after any leading ID3v2 tag; with no frame, the end of
     * the file.
     */
    public final int findFirstFrame(String path) {
        int offset = 0;
        if (hasId3v2Tag(path)) {
            byte[] head = read(path, 0, 10);
            // Flag 0x10 marks a 10-byte footer after the tag.
            offset = 10 + size(head, 6, 7) + ((head[5] & 0x10) != 0 ? 10 : 0);
        }
        FrameHeader header = new FrameHeader();
        byte[] bytes = new byte[4];
        try {
            FileConnection file = (FileConnection) Connector.open("file://" + path, Connector.READ);
            DataInputStream input = file.openDataInputStream();
            input.skipBytes(offset);
            input.readFully(bytes);
            int next;
            while (!header.matches(bytes) && (next = input.read()) >= 0) {
                System.arraycopy(bytes, 1, bytes, 0, 3);
                bytes[3] = (byte) next;
                offset++;
            }
            input.close();
            file.close();
        } catch (IOException e) {
            System.out.println("" + e);
        }
        return offset;
    }

    /**
     * True when the first frame holds a Xing or Info header.
     */
    public final boolean hasXingHeader(String path) {
        int offset = findFirstFrame(path);
        String frame = new String(read(path, offset, frameLength(path, offset)));
        return frame.indexOf("Xing") >= 0 || frame.indexOf("Info") >= 0;
    }

    /**
     * From the file's start to the end of the frame that holds the Xing header.
     */
    public final long xingHeaderLength(String path) {
        int offset = findFirstFrame(path);
        return offset + frameLength(path, offset);
    }

    private static int frameLength(String path, int offset) {
        FrameHeader header = new FrameHeader();
        header.matches(read(path, offset, 4));
        return header.length;
    }

    /**
     * An ID3v2 size in four bytes: 7 bits of each for a tag's size (syncsafe), 8 for an ID3v2.3
     * frame's.
     */
    static int size(byte[] bytes, int offset, int bits) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << bits | (bytes[offset + i] & ((1 << bits) - 1));
        }
        return value;
    }

    /**
     * length bytes from offset on; the bytes past the end of the file, or of a file that cannot
     * be read, stay 0.
     */
    static byte[] read(String path, long offset, int length) {
        byte[] data = new byte[length];
        try {
            FileConnection file = (FileConnection) Connector.open("file://" + path, Connector.READ);
            DataInputStream input = file.openDataInputStream();
            input.skipBytes((int) offset);
            // read may give fewer bytes than asked, so it goes on until the end of the file.
            int count = 0, n;
            while (count < length && (n = input.read(data, count, length - count)) > 0) {
                count += n;
            }
            input.close();
            file.close();
        } catch (IOException e) {
            System.out.println("" + e);
        }
        return data;
    }
}
