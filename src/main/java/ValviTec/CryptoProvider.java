package ValviTec;

/** A crypto provider type; no members are used. */
public interface CryptoProvider {
}
