package ValviTec;

/** A provider type; no members are used. */
public interface Provider {
}
