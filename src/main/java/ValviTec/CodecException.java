/*
 * Adds nothing of its own; both constructors pass straight to CrmException2, with or without a
 * code.
 */
package ValviTec;

/**
 * A coded error of the codecs and key derivation; a CrmException2.
 */
public class CodecException extends CrmException2 {
    public CodecException(String message) {
        super(message);
    }

    public CodecException(int code, String message) {
        super(code, message);
    }
}
