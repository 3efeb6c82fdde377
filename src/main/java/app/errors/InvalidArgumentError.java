/*
 * IllegalArgumentException subtype that carries only a message.
 */
package app.errors;

public class InvalidArgumentError extends IllegalArgumentException {
    public InvalidArgumentError(String message) {
        super(message);
    }
}
