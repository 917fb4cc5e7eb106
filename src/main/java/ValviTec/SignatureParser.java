/*
 * Scans a function's info text with two regular expressions: one finds each input or output tag,
 * the other reads that tag's attributes. Each tag becomes one SignatureArgument, appended in text
 * order to the inputs or the outputs list. Parsing only appends, so calling parse twice on one
 * instance adds both texts' entries.
 */
package ValviTec;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the inputs and outputs of a function's info XML, e.g.
 * &lt;input name='x' required='true'/&gt;&lt;output xs:type='int'/&gt;. Attribute values may be
 * quoted or bare, as the info texts write them. An input is optional unless required or req is
 * true.
 */
public class SignatureParser {
    /**
     * Group 1 is the tag kind, matched without regard to case; group 2 is everything up to the
     * closing angle bracket, including a self-closing slash.
     */
    private static final Pattern TAG = Pattern.compile("<(input|output)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * Groups 2, 3 and 4 hold a single-quoted, double-quoted or bare value, and only one is set per
     * match; a bare value stops at whitespace, a slash or an angle bracket, so required=true/
     * still reads true.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:]+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s/>]+))");

    private final String name;
    private final Vector<SignatureArgument> arguments = new Vector<SignatureArgument>();
    private final Vector<SignatureArgument> returns = new Vector<SignatureArgument>();

    public SignatureParser(String name) {
        this.name = name;
    }

    public void parse(String info) {
        // A null info is treated as empty and adds nothing.
        Matcher tag = TAG.matcher(info == null ? "" : info);
        while (tag.find()) {
            String argumentName = null;
            String type = null;
            boolean required = false;
            Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
            while (attribute.find()) {
                // Keys are lower-cased, so Name, TYPE or Req are recognised too; unknown
                // attributes are ignored.
                String key = attribute.group(1).toLowerCase();
                String value = attribute.group(2) != null ? attribute.group(2)
                    : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                if (key.equals("name")) {
                    argumentName = value;
                } else if (key.endsWith(":type") || key.equals("type")) {
                    type = value;
                } else if (key.equals("required") || key.equals("req")) {
                    // Only true, in any case, makes the input required; a later required or req
                    // attribute overrides an earlier one.
                    required = value.equalsIgnoreCase("true");
                }
            }
            if (tag.group(1).equalsIgnoreCase("input")) {
                // The constructor's third argument is the optional flag, hence the negation; a tag
                // with no name attribute keeps a null name.
                arguments.add(new SignatureArgument(argumentName, type, !required));
            } else {
                // Outputs are never optional.
                returns.add(new SignatureArgument(argumentName, type, false));
            }
        }
    }

    public Vector getArguments() {
        return arguments;
    }

    public Vector getReturns() {
        return returns;
    }
}
