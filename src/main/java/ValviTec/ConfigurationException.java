/*
 * Declares no members, so every behaviour comes unchanged from SessionEnvelope.
 */
package ValviTec;

class ConfigurationException extends SessionEnvelope {
}
