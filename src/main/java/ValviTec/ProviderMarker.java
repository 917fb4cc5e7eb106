package ValviTec;

/**
 * Extends Provider without adding any members, serving only as a marker.
 */
public interface ProviderMarker extends Provider {
}
