// Stand-in for the host platform: a platform exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
