package ValviTec;

/**
 * Adds nothing to SoapRequestBuilder and exists only as a separate type name.
 */
class DiscoveryBase extends SoapRequestBuilder {}
