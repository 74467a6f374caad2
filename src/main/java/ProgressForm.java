import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * The progress screen of a cut, a join or a tag save: a gauge that runs up to max and a status
 * line that shows label. Both are read on every setValue, so a worker may change them at any time.
 */
public final class ProgressForm extends Form {
    public String label = "";
    public int max;
    private Gauge gauge;
    private StringItem status = new StringItem(null, "");

    public ProgressForm(int max) {
        super("MP3 Tools");
        this.max = max;
        gauge = new Gauge(null, false, max, 0);
        append(gauge);
        append(status);
    }

    public final void setValue(int value) {
        gauge.setMaxValue(max);
        gauge.setValue(value);
        status.setText(label);
    }
}
