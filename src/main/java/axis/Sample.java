package axis;

public final class Sample {
    private boolean valid;
    private double value;

    public double getValue() {
        return this.value;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    // Only the validity flag is kept; the index and value are not stored.
    public Sample(int n, double value, boolean flag) {
        this.valid = flag;
    }

    /**
     * A default sample starts invalid.
     */
    public Sample() {
        this.valid = false;
    }
}
