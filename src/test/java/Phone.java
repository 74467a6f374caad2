import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MP3Tools in MicroEmulator on a memory card in a temporary folder, acts as its user, and
 * makes the MP3 files that the tests work on.
 */
final class Phone {
    static final File CARD;
    static MP3Tools midlet;

    static {
        try {
            File home = Files.createTempDirectory("mp3tools").toFile();
            System.setProperty("user.home", home.getPath());
            CARD = new File(home, ".microemulator/filesystem");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Exits the running MIDlet, empties the card but for roots a/ and c/, and starts MP3Tools.
     */
    static MP3Tools start() throws Exception {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.commandAction((Command) get("cmdExit"), MP3Tools.songList);
        }
        delete(CARD);
        new File(CARD, "a").mkdirs();
        new File(CARD, "c").mkdirs();
        MP3Tools.songList = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "MP3Tools"});
        midlet = (MP3Tools) MIDletBridge.getCurrentMIDlet();
        await("the song list", () -> MP3Tools.songList != null && MP3Tools.display.getCurrent() == MP3Tools.songList);
        return midlet;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    /**
     * The current screen once it is one of that type.
     */
    static <T> T current(Class<T> type) throws InterruptedException {
        await("a " + type.getSimpleName(), () -> type.isInstance(MP3Tools.display.getCurrent()));
        return type.cast(MP3Tools.display.getCurrent());
    }

    /**
     * The screen on show once the screens that MP3Tools has set so far have landed.
     */
    static Displayable shown() throws InterruptedException {
        boolean[] landed = new boolean[1];
        MP3Tools.display.callSerially(() -> landed[0] = true);
        await("the screens set so far", () -> landed[0]);
        return MP3Tools.display.getCurrent();
    }

    /**
     * Fires one of MP3Tools's commands, by its field name, once the current screen shows it.
     */
    static void fire(String name) throws Exception {
        fire((Command) get(name));
    }

    static void fire(Command command) throws Exception {
        await(command.getLabel() + " on " + MP3Tools.display.getCurrent(),
                () -> ((Vector) call(MP3Tools.display.getCurrent(), "getCommands")).contains(command));
        Displayable screen = MP3Tools.display.getCurrent();
        ((CommandListener) call(screen, "getCommandListener")).commandAction(command, screen);
    }

    /**
     * Closes the alert on screen and gives its text.
     */
    static String dismiss() throws Exception {
        String text = current(Alert.class).getString();
        fire(Alert.DISMISS_COMMAND);
        return text;
    }

    /**
     * Selects an entry of the song list, as the phone's select key does.
     */
    static void select(String entry) throws Exception {
        await("the song list", () -> MP3Tools.display.getCurrent() == MP3Tools.songList);
        List list = MP3Tools.songList;
        list.setSelectedIndex(indexOf(list, entry), true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    /**
     * Marks an entry of the song list without opening it.
     */
    static void mark(String entry) throws Exception {
        await("the song list", () -> MP3Tools.display.getCurrent() == MP3Tools.songList);
        MP3Tools.songList.setSelectedIndex(indexOf(MP3Tools.songList, entry), true);
    }

    static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The list's entries in name order, as the card lists them in no set order.
     */
    static String entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        Arrays.sort(entries);
        return String.join(" ", entries);
    }

    /**
     * Opens a folder from the roots screen, one entry at a time; path as "/a/music/".
     */
    static void open(String path) throws Exception {
        String[] parts = path.substring(1).split("/");
        select("/" + parts[0] + "/");
        for (int i = 1; i < parts.length; i++) {
            select(parts[i] + "/");
        }
    }

    static Object get(String field) {
        try {
            Field declared = MP3Tools.class.getDeclaredField(field);
            declared.setAccessible(true);
            return declared.get(midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object call(Object target, String method) {
        try {
            Method declared = Displayable.class.getDeclaredMethod(method);
            declared.setAccessible(true);
            return declared.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the worker threads that MP3Tools started under that name.
     */
    static void join(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                thread.join(10000);
            }
        }
    }

    static File file(String path) {
        return new File(CARD, path);
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            bytes.write(part, 0, part.length);
        }
        return bytes.toByteArray();
    }

    static byte[] write(String path, byte[]... parts) throws IOException {
        byte[] bytes = join(parts);
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), bytes);
        return bytes;
    }

    static byte[] read(String path) throws IOException {
        return Files.readAllBytes(file(path).toPath());
    }

    /**
     * MPEG 1 layer III frames, 128 kbit/s, 44100 Hz, stereo: 417 bytes and 26 ms each, silent.
     */
    static byte[] frames(int count) {
        byte[] frames = new byte[count * 417];
        for (int i = 0; i < count; i++) {
            frames[i * 417] = (byte) 0xFF;
            frames[i * 417 + 1] = (byte) 0xFB;
            frames[i * 417 + 2] = (byte) 0x90;
        }
        return frames;
    }

    /**
     * An ID3v2.3 tag of text frames, each given as its id and its text, in ISO-8859-1, UTF-16 or
     * UTF-8.
     */
    static byte[] id3v2(String encoding, String... frames) throws IOException {
        byte marked = (byte) (encoding.equals("UTF-16") ? 1 : encoding.equals("UTF-8") ? 3 : 0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            byte[] text = frames[i + 1].getBytes(encoding);
            body.write(frames[i].getBytes());
            body.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, marked});
            body.write(text);
        }
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (body.size() >> 7), (byte) (body.size() & 0x7F)});
        body.writeTo(tag);
        return tag.toByteArray();
    }

    /**
     * An ID3v1 tag of raw title, artist and album bytes.
     */
    static byte[] id3v1(byte[] title, byte[] artist, byte[] album) {
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
        System.arraycopy(title, 0, tag, 3, title.length);
        System.arraycopy(artist, 0, tag, 33, artist.length);
        System.arraycopy(album, 0, tag, 63, album.length);
        return tag;
    }
}
