/*
 * Declares no members; behaviour comes entirely from ResponseBase.
 */
package ValviTec;

class ResponseBuffer extends ResponseBase {
}
