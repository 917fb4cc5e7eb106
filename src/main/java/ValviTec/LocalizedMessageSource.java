/*
 * Implementations map a language and the default text to the text to show.
 */
package ValviTec;

/**
 * Supplies the text of a message template in a given language.
 */
public interface LocalizedMessageSource
{
    String translate(String language, String defaultText);
}
