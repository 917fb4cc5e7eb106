/*
 * Reads one boolean switch from a system property, using one shared instance.
 */
package ValviTec;

/**
 * Driver-wide settings, read from the Java system properties of the same name.
 */
public class Settings
{
    public static final Settings instance = new Settings();

    public boolean getBoolean(String name, boolean defaultValue) {
        // Only "true" in any case gives true; "yes" or "1" gives false, and a missing property
        // gives the default.
        String value = System.getProperty(name);
        return value == null ? defaultValue : value.equalsIgnoreCase("true");
    }
}
