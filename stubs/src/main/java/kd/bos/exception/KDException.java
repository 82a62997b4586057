// Stand-in of the platform: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.code + ": " + String.format(code.message, args), cause);
    }

    public KDException(String message) {
        super(message);
    }
}
