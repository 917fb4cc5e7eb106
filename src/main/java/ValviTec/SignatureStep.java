/*
 * Holds the options and log listener shared by signature steps; they stay zero and null until set.
 */
package ValviTec;

/**
 * What each step of an XML signature (finding, digesting, building) is set up with: the options
 * and the listener it logs to.
 */
class SignatureStep {
    int options = 0;
    ProcessListener listener = null;

    void setOptions(int options) {
        this.options = options;
    }

    void setListener(ProcessListener listener) {
        this.listener = listener;
    }
}
