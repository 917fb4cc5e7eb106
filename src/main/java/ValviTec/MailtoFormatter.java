/*
 * Formatter that turns an attribute value into an HTML mailto link. The first argument gives the
 * recipient and the optional second argument gives the subject.
 */
package ValviTec;

public class MailtoFormatter extends FormatterBase implements RssFunction {
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "(email[, subject])]' desc='" + "Creates a mail-to link to the email address specified by the parameter. " + "The text represented by the attribute value is displayed as a hyperlink.'>" + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" + "<input name='email' desc='The email address of the recipient.' required='true' />" + "<input name='subject' desc='The optional default subject to use for the email.' />" + "<output desc='The text represented by the attribute value displayed as a hyperlink.' />" + "</rsb:info>";
  }

  @Override
  public String evaluate(String value, String[] formatArgs) throws ConnectorException {
    // Calling with no arguments raises a ConnectorException, and arguments past the second are
    // ignored.
    if (formatArgs.length < 1) {
      throw new ConnectorException(StringUtil.nameOf(this), "You must set at least one parameter.");
    }

    // Example: value Joe with arguments sales and Hi gives a link to mailto:sales?subject=Hi
    // showing Joe. Each part is XML-escaped before it is inserted.
    if (formatArgs.length > 1) {
      return "<a href=\"mailto:" + HtmlUtil.escapeXml(formatArgs[0]) +
        "?subject=" + HtmlUtil.escapeXml(formatArgs[1]) + "\">" + HtmlUtil.escapeXml(value) + "</a>";
    } else {
      return "<a href=\"mailto:" + HtmlUtil.escapeXml(formatArgs[0]) + "\">" + HtmlUtil.escapeXml(value) + "</a>";
    }
  }
}
