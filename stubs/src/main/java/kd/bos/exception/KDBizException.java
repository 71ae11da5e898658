// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage(), cause);
    }
}
