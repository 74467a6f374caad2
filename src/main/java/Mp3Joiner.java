/*
 * The caller sets the output path, the source paths and the block size through start(), which runs
 * run() on a thread named "Join". run() recreates the output file, sets the progress form's
 * maximum to the sum of the source sizes, then copies each source block by block while the gauge
 * tracks the bytes written so far. cancel() sets a volatile flag that the copy loops check.
 * Afterwards a cancelled join deletes its output, a finished one passes the new name to
 * MP3Tools.updateSongList, and either way the song list returns; an IOException shows an alert
 * over the song list instead.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

/**
 * Writes the join list's files whole, in list order, into one output file on its own thread.
 */
public final class Mp3Joiner implements Runnable {
    public String outputPath;
    public String[] paths;
    public int chunkSize;
    public volatile boolean cancelled = false;

    /**
     * The fields are set before the thread starts because run() reads them; chunkSize becomes the
     * buffer length.
     */
    public final void start(String outputPath, String[] paths, int chunkSize) {
        this.outputPath = outputPath;
        this.paths = paths;
        this.chunkSize = chunkSize;
        new Thread(this, "Join").start();
    }

    /**
     * The flag is checked between blocks; the partial output is then removed.
     */
    public final void cancel() {
        cancelled = true;
    }

    public final void run() {
        try {
            // An existing output is deleted and created again, so that no bytes of a longer old
            // file remain after the joined data.
            FileConnection outputConnection = (FileConnection) Connector.open("file://" + outputPath, Connector.READ_WRITE);
            if (outputConnection.exists()) {
                outputConnection.delete();
            }
            outputConnection.create();
            OutputStream output = outputConnection.openOutputStream();

            // The progress form is made with maximum 1; the join knows the total only here.
            int total = 0;
            // A source that cannot be read adds 0, as CardFile.size returns 0 on failure.
            for (int i = 0; i < paths.length; i++) {
                total += new CardFile(paths[i]).size();
            }
            // setValue reads max on every call, so this takes effect at the first block.
            MP3Tools.pbForm.max = total;

            byte[] buffer = new byte[chunkSize];
            int written = 0;
            for (int i = 0; i < paths.length && !cancelled; i++) {
                FileConnection source = (FileConnection) Connector.open("file://" + paths[i], Connector.READ);
                InputStream input = source.openInputStream();
                int count;
                // written counts across all files: with sources of 1000 and 500 bytes, 400-byte
                // blocks and full reads, the gauge goes 400, 800, 1000, 1400, 1500.
                while (!cancelled && (count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                    written += count;
                    MP3Tools.pbForm.setValue(written);
                }
                input.close();
                source.close();
            }
            output.close();
            outputConnection.close();

            // The output is closed before a cancelled join deletes it.
            if (cancelled) {
                new CardFile(outputPath).delete();
            } else {
                // Only the part after the last slash is passed, e.g. "all.mp3" for "/a/f/all.mp3".
                MP3Tools.updateSongList(outputPath.substring(outputPath.lastIndexOf('/') + 1), 1);
            }
            MP3Tools.display.setCurrent(MP3Tools.songList);
        } catch (IOException e) {
            MP3Tools.showAlert("Ошибка", "" + e, AlertType.INFO, MP3Tools.songList);
            System.out.println("" + e);
        }
    }
}
