/*
 * An ObjectIdentifierValue subtype with no members of its own.
 */
package ValviTec;

  class DefaultAlgorithmIdentifier
    extends ObjectIdentifierValue
{

}
