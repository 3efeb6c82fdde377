/*
 * IOException that keeps its cause in its own field and returns it from getCause, instead of
 * passing it to the superclass. The message-only constructor leaves the cause null.
 */
package app.errors;

import java.io.IOException;

public class WrappedIOException extends IOException {
    @Override
    public Throwable getCause() {
        return cause;
    }

    private final Throwable cause;

    public WrappedIOException(String message) {
        this(message, null);
    }

    public WrappedIOException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }
}
