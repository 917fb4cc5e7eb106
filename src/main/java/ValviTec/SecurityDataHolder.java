/*
 * Holds one mutable AttributeMetadata that an authentication request fills with its security
 * values.
 */
package ValviTec;

/**
 * Receives the security values (securitydata, assertionid, expiredtime, crmticket, prooftoken)
 * an authentication request produces.
 */
public class SecurityDataHolder {
    public AttributeMetadata data = new AttributeMetadata();
}
