/*
 * Declares no members; behaviour comes entirely from BufferBase.
 */
package ValviTec;

class ResultBuffer extends BufferBase {
}
