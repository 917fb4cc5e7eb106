/*
 * Stores every line passed to input in a TextBuffer for getInputText, while process hands each
 * line back unchanged; setInputText replaces whatever was stored.
 */
package ValviTec;

/**
 * One stage of an XML pipe. It keeps the text it was given, for the pipe's report, and hands each
 * line on unchanged; transforming stages override process.
 */
class XmlProcessor {
    private final TextBuffer inputText = new TextBuffer();

    String process(String line) {
        return line;
    }

    void input(String line) {
        inputText.appendText(line);
    }

    String getInputText() {
        return inputText.getText();
    }

    void setInputText(String text) {
        inputText.setText(text);
    }
}
