/*
 * Wraps an OtpEngine for callers that expect unchecked errors: each engine call that throws
 * CrmException2 is rethrown as OtpRuntimeException. The engine is built with this object as both
 * of its arguments, and logEvent passes engine events on to an optional listener. Mode is an int,
 * TOTP 0 or HOTP 1, and can also be read and set by name.
 */
package ValviTec;

public class OtpGenerator implements OtpHost
{
    /**
     * The values that setMode takes and that getMode maps back to names.
     */
    public static final int TOTP = 0;
    public static final int HOTP = 1;
    private OtpEngine generator;
    private OtpEventListener logger;
    
    public OtpGenerator() {
        this(null);
    }
    
    public OtpGenerator(final OtpEventListener logger) {
        // The engine is given defaults while initializing is true: inactive, counter 0, empty
        // secret and algorithm, mode 0 (TOTP) and 6 digits.
        this.generator = null;
        this.logger = null;
        this.logger = logger;
        try {
            this.generator = new OtpEngine(this, this);
            this.generator.initializing = true;
            this.generator.setActive(false);
            this.generator.setInitialCounter(0L);
            this.generator.setSecretKey("");
            this.generator.setMode(0);
            this.generator.setAlgorithm("");
            this.generator.setDigits(6);
        }
        catch (CrmException2 ex) {}
        this.generator.initializing = false;
    }
    
    public void setLogger(final OtpEventListener logger) {
        this.logger = logger;
    }
    
    public long getInitialCounter() {
        return this.generator.getInitialCounter();
    }
    
    public void setInitialCounter(final long initialCounter) {
        try {
            this.generator.setInitialCounter(initialCounter);
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    public String getSecretKey() {
        return this.generator.getSecretKey();
    }
    
    public void setSecretKey(final String secret) {
        try {
            this.generator.setSecretKey(secret);
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    public int getDigits() {
        return this.generator.getDigits();
    }
    
    /**
     * Maps the engine's int mode to its name; any value other than 0 or 1 is thrown as an
     * OtpRuntimeException wrapping the invalid-enum error.
     */
    public String getMode() {
        try {
            final int v = this.generator.getMode();
            if (0 == v) {
                return "TOTP";
            }
            if (1 == v) {
                return "HOTP";
            }
            throw new CrmException2("The Enum value '" + v + "' is invalid.");
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    public void setMode(final int mode) {
        try {
            this.generator.setMode(mode);
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    /**
     * Names match ignoring case, so hotp sets mode 1; null or any other name is rejected before
     * the engine is touched.
     */
    public void setModeByName(final String name) {
        try {
            if (name == null) {
                throw new CrmException2("The Enum string value can't be null.");
            }
            if (name.equalsIgnoreCase("TOTP")) {
                this.setMode(0);
            }
            else {
                if (!name.equalsIgnoreCase("HOTP")) {
                    throw new CrmException2("The Enum string value '" + name + "' is invalid.");
                }
                this.setMode(1);
            }
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    public String getAlgorithm() {
        return this.generator.getAlgorithm();
    }
    
    public void setAlgorithm(final String algorithm) {
        try {
            this.generator.setAlgorithm(algorithm);
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    public int getWindowSize() {
        return this.generator.getWindowSize();
    }
    
    public void setDigits(final int digits) {
        try {
            this.generator.setDigits(digits);
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    public String computeCode(final String interval) {
        try {
            return this.generator.computeCode(interval);
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    public void resetCounter() {
        try {
            this.generator.resetCounter();
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    public void advanceCounter() {
        try {
            this.generator.advanceCounter();
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    public boolean isEnabled() {
        try {
            return this.generator.isEnabled();
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    /**
     * Closing is skipped when no engine exists.
     */
    public void close() {
        try {
            if (this.generator != null) {
                this.generator.close();
            }
        }
        catch (CrmException2 e) {
            throw new OtpRuntimeException(e);
        }
    }
    
    /**
     * Events are dropped while no listener is set; setLogger can add or replace one at any time.
     */
    public void logEvent(final int eventId, final String eventMessage) {
        if (this.logger != null) {
            this.logger.logEvent(eventId, eventMessage);
        }
    }
}
