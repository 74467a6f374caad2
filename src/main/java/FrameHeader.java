/**
 * An MPEG audio frame header: MPEG 1, 2 and 2.5, layers I to III. matches() checks four bytes and,
 * when they are a header, sets the fields.
 */
public final class FrameHeader {
    /**
     * kbit/s by bitrate index: MPEG 1 layers I, II, III, then MPEG 2 and 2.5 layer I, then their
     * layers II and III.
     */
    private static final int[][] BITRATES = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
    };
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
    /**
     * Indexed by the header's own bits: version 0 is MPEG 2.5, 1 is reserved, 2 is MPEG 2, 3 is
     * MPEG 1; layer 1 is III and 3 is I.
     */
    private static final String[] VERSIONS = {"MPEG 2.5", "", "MPEG 2", "MPEG 1"};
    private static final String[] LAYERS = {"", "Layer III", "Layer II", "Layer I"};
    private static final String[] MODES = {"Stereo", "Joint stereo", "Dual channel", "Mono"};

    public int version;
    public int layer;
    public int mode;
    public int kbps;
    public int sampleRate;
    public int samples;
    /**
     * The frame's length in bytes, header included.
     */
    public int length;

    /**
     * Reads the first frame after any leading ID3v2 tag.
     */
    public final void read(String path) {
        matches(Mp3Probe.read(path, new Mp3Probe().findFirstFrame(path), 4));
    }

    public final boolean matches(byte[] header) {
        int version = (header[1] >> 3) & 3;
        int layer = (header[1] >> 1) & 3;
        int bitrateIndex = (header[2] >> 4) & 15;
        int rateIndex = (header[2] >> 2) & 3;
        if ((header[0] & 0xFF) != 0xFF || (header[1] & 0xE0) != 0xE0 || version == 1 || layer == 0
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return false;
        }
        this.version = version;
        this.layer = layer;
        this.mode = (header[3] >> 6) & 3;
        kbps = BITRATES[version == 3 ? 3 - layer : (layer == 3 ? 3 : 4)][bitrateIndex];
        sampleRate = SAMPLE_RATES[rateIndex] / (version == 3 ? 1 : (version == 2 ? 2 : 4));
        samples = layer == 3 ? 384 : (layer == 1 && version != 3 ? 576 : 1152);
        // Layer I counts in 4-byte slots, so its padding is one slot.
        int slot = layer == 3 ? 4 : 1;
        length = (samples / 8 * kbps * 1000 / sampleRate / slot + ((header[2] >> 1) & 1)) * slot;
        return true;
    }

    public final int bitrate() {
        return kbps;
    }

    /**
     * The frame's length in milliseconds.
     */
    public final int duration() {
        return samples * 1000 / sampleRate;
    }

    public final String version() {
        return VERSIONS[version];
    }

    public final String layer() {
        return LAYERS[layer];
    }

    public final String mode() {
        return MODES[mode];
    }
}
