package ValviTec;

<<<<<<< HEAD
/** A catalogue giving the text of a message in a language, or the message itself. */
public interface LocalizedMessageSource
{
   String translate(String language, String text);
=======
/**
 * Supplies the text of a message template in a given language.
 */
public interface LocalizedMessageSource
{
    String translate(String language, String defaultText);
>>>>>>> main
}
