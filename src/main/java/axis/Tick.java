/*
 * Label element for a tick that exposes its position, count and text. getText2 returns the same as
 * getText.
 */
package axis;

import app.chart.LabelElement;
import app.chart.ViewHost;

public final class Tick extends LabelElement {
    private int index;
    private int position;
    private int count;

    public Tick(ViewHost host) {
        super(host);
    }

    public int getPosition() {
        return this.position;
    }

    public String getText2() {
        return this.getText();
    }

    /**
     * The one value is stored as both position and index.
     */
    void setIndex(int value) {
        this.position = value;
        this.index = value;
    }

    public int getCount() {
        return this.count;
    }
}
