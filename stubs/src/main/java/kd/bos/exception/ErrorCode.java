// Stand-in of the platform: an error code with its message pattern.
package kd.bos.exception;

public class ErrorCode {
    final String code;
    final String message;

    ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
