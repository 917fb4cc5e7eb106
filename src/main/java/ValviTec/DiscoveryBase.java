package ValviTec;

/**
 * Adds nothing to ServiceBase and exists only as a separate type name.
 */
class DiscoveryBase extends ServiceBase {}
