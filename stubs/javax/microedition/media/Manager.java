/*
 * Stand-in for the phone's audio player, which MicroEmulator lacks: its own Manager.createPlayer
 * returns null. Compiled ahead of microemu-midp, so this class is the one loaded. The player reads
 * the file through the emulator's Connector, so it sees the same memory card as MP3Tools; it works
 * out the duration from the file's frames with JLayer, keeps the media time on the clock, and makes
 * no sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

public final class Manager {

    /**
     * A file locator as "file:///a/x.mp3" or "file://a/x.mp3".
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        String path = locator.substring("file:".length());
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        FileConnection file = (FileConnection) Connector.open("file:///" + path, Connector.READ);
        InputStream input = file.openInputStream();
        Bitstream frames = new Bitstream(input);
        float milliseconds = 0;
        try {
            for (Header header = frames.readFrame(); header != null; header = frames.readFrame()) {
                milliseconds += header.ms_per_frame();
                frames.closeFrame();
            }
        } catch (BitstreamException e) {
            throw new MediaException("" + e);
        } finally {
            input.close();
            file.close();
        }
        return new FilePlayer((long) (milliseconds * 1000));
    }

    /**
     * Times are in microseconds.
     */
    private static final class FilePlayer implements Player {
        private int state = UNREALIZED;
        private final long duration;
        private long mediaTime = 0;
        private long startedAt;

        FilePlayer(long duration) {
            this.duration = duration;
        }

        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() {
            prefetch();
            if (state == PREFETCHED) {
                startedAt = System.currentTimeMillis();
                state = STARTED;
            }
        }

        public void stop() {
            if (state == STARTED) {
                mediaTime = getMediaTime();
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            if (state == CLOSED) {
                throw new IllegalStateException("closed");
            }
            stop();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long time) {
            mediaTime = Math.max(0, Math.min(duration, time));
            startedAt = System.currentTimeMillis();
            return mediaTime;
        }

        public long getMediaTime() {
            if (state != STARTED) {
                return mediaTime;
            }
            return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return duration;
        }

        public String getContentType() {
            return "audio/mpeg";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String type) {
            return null;
        }
    }
}
