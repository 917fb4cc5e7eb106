/*
 * Holds a name, a text content and a type name given at construction; the name and content can be
 * read and replaced later, while the type is only stored.
 */
package ValviTec;

/**
 * A named text value with a type name.
 */
class NameValueEntry implements Cloneable {
    private String name;
    private String content;
    private String type;

    NameValueEntry(String name, String content, String type) {
        this.name = name;
        this.content = content;
        this.type = type;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getContent() {
        return content;
    }

    void setContent(String content) {
        this.content = content;
    }
}
