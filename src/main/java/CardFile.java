import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A file or folder of the memory card by its full path, e.g. "/a/music/song.mp3". Each call opens
 * its own FileConnection, so the empty path of the roots screen is never opened.
 */
public final class CardFile {
    public String path;

    public CardFile(String path) {
        this.path = path;
    }

    /**
     * The card's roots as "/a/", "/c/"..., so that a root holds two slashes.
     */
    public static String[] roots() {
        return names(FileSystemRegistry.listRoots(), "/");
    }

    /**
     * The folder's entries; folders end in "/". A folder that cannot be read lists nothing.
     */
    public final String[] list() {
        try {
            FileConnection folder = (FileConnection) Connector.open("file://" + path, Connector.READ);
            String[] entries = names(folder.list(), "");
            folder.close();
            return entries;
        } catch (IOException e) {
            System.out.println("" + e);
            return new String[0];
        }
    }

    private static String[] names(Enumeration entries, String prefix) {
        Vector found = new Vector();
        while (entries.hasMoreElements()) {
            found.addElement(prefix + entries.nextElement());
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * Copies the file to a full target path in blocks of chunkSize bytes; an existing target is
     * replaced. False when the target cannot be written, e.g. when its folder is missing.
     */
    public final boolean copyTo(String target, int chunkSize) {
        try {
            FileConnection source = (FileConnection) Connector.open("file://" + path, Connector.READ);
            FileConnection output = (FileConnection) Connector.open("file://" + target, Connector.READ_WRITE);
            if (output.exists()) {
                output.delete();
            }
            output.create();
            InputStream input = source.openInputStream();
            OutputStream outputStream = output.openOutputStream();
            byte[] buffer = new byte[chunkSize];
            int count;
            while ((count = input.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
            }
            input.close();
            outputStream.close();
            source.close();
            output.close();
            return true;
        } catch (IOException e) {
            System.out.println("" + e);
            return false;
        }
    }

    /**
     * Renames the file; newPath is a full path in the same folder.
     */
    public final boolean renameTo(String newPath) {
        try {
            FileConnection file = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
            file.rename(newPath.substring(newPath.lastIndexOf('/') + 1));
            file.close();
            return true;
        } catch (IOException e) {
            System.out.println("" + e);
            return false;
        }
    }

    /**
     * Deletes the file: a cancelled cut's partial output, or a file that the user deletes or moves.
     */
    public final boolean delete() {
        try {
            FileConnection file = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
            file.delete();
            file.close();
            return true;
        } catch (IOException e) {
            System.out.println("" + e);
            return false;
        }
    }

    /**
     * The file's size in bytes, 0 when it cannot be read.
     */
    public final long size() {
        try {
            FileConnection file = (FileConnection) Connector.open("file://" + path, Connector.READ);
            long size = file.fileSize();
            file.close();
            return size;
        } catch (IOException e) {
            System.out.println("" + e);
            return 0;
        }
    }
}
