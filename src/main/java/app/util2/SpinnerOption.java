package app.util2;

/**
 * A spinner entry: the list shows its label, and getValue() gives the value it stands for.
 */
public class SpinnerOption {
    private final String value;
    private final String label;

    public SpinnerOption(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
