package ValviTec;

/** A catalogue giving the text of a message in a language, or the message itself. */
public interface LocalizedMessageSource
{
   String translate(String language, String text);
}
