// Stand-in for the host platform: a business rule broken; its message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
