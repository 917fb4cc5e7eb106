/*
 * Holds one argument's name, its type and whether it may be left out, all set once by the
 * constructor.
 */
package ValviTec;

/**
 * One input or output of a function's info XML.
 */
public class SignatureArgument {
    public String name;
    public String type;
    public boolean optional;

    public SignatureArgument(String name, String type, boolean optional) {
        this.name = name;
        this.type = type;
        this.optional = optional;
    }
}
