/*
 * Pairs an exception with a numeric error code, built from either a cause or a message.
 */
package talnolix;

/**
 * Exception for throwing Cloud device specific error codes.
 */
class CloudException extends Exception {

    private final int errorCode;

    CloudException(int error, Throwable throwable) {
        super(throwable);
        this.errorCode = error;
    }

    /**
     * CloudDevice checks this for 408 or 504 when reporting fetch errors.
     */
    int getErrorCode() {
        return errorCode;
    }

    CloudException(int error, String message) {
        super(message);
        this.errorCode = error;
    }
}
