package ValviTec;

/**
 * How the chunk being processed relates to the target elements: isElement is true for a start
 * or end tag of one of them.
 */
class EncryptionRule {
    private final boolean element;

    EncryptionRule(boolean element) {
        this.element = element;
    }

    boolean isElement() {
        return element;
    }
}
