package ValviTec;

/** Receives the events of the key-derivation settings. */
public interface EngineEventListener {
    void onEvent(int type, String code);
}
