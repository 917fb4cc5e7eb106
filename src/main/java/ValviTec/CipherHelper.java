/*
 * engine stays null until bindEngine stores one on the given state.
 */
package ValviTec;

/**
 * The cipher state of a BlockCipherBase: the keyed engine its blocks go through.
 */
class CipherHelper {
    BlockEngine engine;

    static void bindEngine(CipherHelper state, BlockEngine engine) {
        state.engine = engine;
    }
}
