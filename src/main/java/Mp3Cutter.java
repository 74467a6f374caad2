/*
 * Cuts a time range out of an MP3 file on a background thread and writes it to a new file beside
 * the source. The leading bytes up to the first frame are copied unchanged into the output. Then
 * the frame headers are walked while their durations are summed, first up to the start time and
 * then up to the end time. The bytes between those two frame boundaries are copied, followed by
 * the trailing 128-byte ID3v1 tag if there is one. A shared progress form is updated as frames are
 * passed. A volatile cancel flag is polled between steps.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

/**
 * Holds the cut settings and is its own Runnable, so start() must set the fields before run()
 * executes on the worker thread.
 */
public final class Mp3Cutter implements Runnable {
    public String sourcePath;
    public String outputPath;
    public int startTime;
    public int endTime;
    public int chunkSize;
    /**
     * Not assigned here; run() passes it to the song-list refresh, so a caller must set it
     * beforehand.
     */
    public String listPath;
    public Thread worker;
    /**
     * Volatile so the UI thread's write in cancel() is seen by the worker's loop checks.
     */
    public volatile boolean cancelled = false;

    /**
     * Stores the parameters and immediately launches run() on a new thread named "Cut"; startTime
     * and endTime share the units of the frame durations.
     */
    public final void start(String sourcePath, int startTime, int endTime, int chunkSize) {
        this.sourcePath = sourcePath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.chunkSize = chunkSize;
        this.worker = new Thread(this, "Cut");
        this.worker.start();
    }

    public final void cancel() {
        this.cancelled = true;
    }

    /**
     * The output is written while frames are parsed, so a cancel mid-way leaves a partial file,
     * which is deleted at the end.
     */
    public final void run() {
        byte[] buffer = null;
        // Drops the last four characters, assumed to be the extension, so "/a/song.mp3" becomes
        // "/a/song_cut.mp3".
        this.outputPath = this.sourcePath.substring(0, this.sourcePath.length() - 4) + "_cut.mp3";
        int fileEnd = 0;
        int tagLength = 0;
        int offset = 0;
        int elapsed = 0;
        Mp3Probe probe = new Mp3Probe();
        boolean hasId3v1 = Mp3Probe.hasId3v1Tag(this.sourcePath);
        boolean hasId3v2 = probe.hasId3v2Tag(this.sourcePath);
        if (hasId3v2) {
            // tagLength serves both as the count of leading bytes to copy and as the starting
            // offset of the frame scan.
            tagLength = probe.findFirstFrame(this.sourcePath);
            offset = tagLength;
        }

        FileConnection sourceConnection = null;
        FileConnection outputConnection = null;
        DataInputStream input = null;

        try {
            sourceConnection = (FileConnection) Connector.open("file://" + this.sourcePath, Connector.READ);
            fileEnd = (int) sourceConnection.fileSize();
            if (hasId3v1) {
                // Excludes the trailing ID3v1 tag from the scan range, so a 5,000,000-byte file
                // gives fileEnd 4,999,872.
                fileEnd -= 128;
            }

            // An existing output is deleted so that create() starts from an empty file.
            outputConnection = (FileConnection) Connector.open("file://" + this.outputPath, Connector.READ_WRITE);
            if (outputConnection.exists()) {
                outputConnection.delete();
            }

            outputConnection.create();
            OutputStream output = outputConnection.openOutputStream();
            // Копируем в файл данные, предшествующие первому кадру
            if (hasId3v2 && !this.cancelled) {
                buffer = new byte[tagLength];
                input = sourceConnection.openDataInputStream();
                input.readFully(buffer);
                output.write(buffer);
            }
            // Without an ID3v2 tag no stream was opened yet; with one, the stream is already
            // positioned at tagLength.
            if (input == null) {
                input = sourceConnection.openDataInputStream();
            }

            System.out.println("offset = " + offset);
            FrameHeader header = new FrameHeader();
            byte[] frameBytes = new byte[4];
            MP3Tools.pbForm.label = "Поиск начала отрезка";
            MP3Tools.pbForm.max = this.endTime;

            // Поиск начала нужного отрезка
            while (offset < fileEnd && !this.cancelled) {
                input.read(frameBytes);
                offset += 4;
                // Non-matching 4-byte words are skipped in 4-byte steps, and offset still tracks
                // the stream position.
                if (!header.matches(frameBytes)) {
                    continue;
                }
                offset += header.length - 4;
                elapsed += header.duration();
                MP3Tools.pbForm.setValue(elapsed);
                // The four header bytes are already consumed, so only the frame body is skipped.
                input.skipBytes(header.length - 4);
                if (elapsed >= this.startTime) {
                    break;
                }
            }

            // Byte offset just past the frame whose duration reached startTime; the copy begins
            // here.
            int off_b = offset;
            System.out.println("off_b = " + off_b);
            MP3Tools.pbForm.label = "Поиск конца отрезка";

            // elapsed keeps accumulating from the first loop, so endTime is measured from the
            // start of the file.
            while (offset < fileEnd && !this.cancelled) {
                input.read(frameBytes);
                offset += 4;
                if (!header.matches(frameBytes)) {
                    continue;
                }
                offset += header.length - 4;
                elapsed += header.duration();
                MP3Tools.pbForm.setValue(elapsed);
                input.skipBytes(header.length - 4);
                if (elapsed >= this.endTime) {
                    break;
                }
            }

            int len = offset - off_b;
            System.out.println("len = " + len);
            input.close();
            MP3Tools.pbForm.label = "Копирование отрезка";
            // Example: len 10000, chunkSize 4096 gives writes of 4096 and 4096, then the remaining
            // 1808 bytes, for 10000 in total.
            if (len > this.chunkSize) {
                buffer = new byte[this.chunkSize];
                // A fresh stream is opened because the scanning stream was read past off_b and has
                // been closed.
                input = sourceConnection.openDataInputStream();
                input.skipBytes(off_b);
                int position = off_b;

                do {
                    // readFully fills the whole chunk, so position stays equal to the stream's.
                    input.readFully(buffer);
                    output.write(buffer);
                    position += this.chunkSize;
                    if (len - (position - off_b) < this.chunkSize) {
                        int rest = len - (position - off_b);
                        input.readFully(buffer, 0, rest);
                        output.write(buffer, 0, rest);
                        break;
                    }
                } while(len - (position - off_b) < len && !this.cancelled);
            } else {
                buffer = new byte[len];
                input = sourceConnection.openDataInputStream();
                input.skipBytes(off_b);
                input.readFully(buffer);
                output.write(buffer);
            }
            input.close();

            DataInputStream tagStream = null;
            if (hasId3v1 && !this.cancelled) {
                tagStream = sourceConnection.openDataInputStream();
                long fileSize = sourceConnection.fileSize();
                buffer = new byte[128];
                // Reads the last 128 bytes of the full file, not of fileEnd, which is where the
                // ID3v1 tag sits.
                tagStream.skipBytes((int) (fileSize - 128L));
                tagStream.readFully(buffer);
                tagStream.close();
                output.write(buffer);
            }

            if (tagStream != null) {
                tagStream.close();
            }
            sourceConnection.close();
            output.close();
            outputConnection.close();
            // Requests collection after large buffers of up to chunkSize or len bytes were
            // allocated.
            System.gc();
            // After a cancel the partial output is deleted instead of refreshing the list.
            if (this.cancelled) {
                new CardFile(this.outputPath).delete();
            } else {
                MP3Tools.updateSongList(this.listPath, 1);
            }

            MP3Tools.display.setCurrent(MP3Tools.songList);
        } catch (IOException exception) {
            // Any I/O failure skips all later steps, including closing connections and the list
            // refresh, and shows an alert instead.
            MP3Tools.showAlert("Ошибка", "" + exception, AlertType.INFO, MP3Tools.songList);
            System.out.println("" + exception);
        }

    }
}
