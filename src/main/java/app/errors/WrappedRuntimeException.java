/*
 * RuntimeException that keeps its cause in its own field and returns it from getCause, instead of
 * passing it to the superclass. The message-only constructor leaves the cause null.
 */
package app.errors;

public class WrappedRuntimeException extends RuntimeException {
    @Override
    public Throwable getCause() {
        return cause;
    }

    private final Throwable cause;

    public WrappedRuntimeException(String message) {
        this(message, null);
    }

    public WrappedRuntimeException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }
}
