package ValviTec;

/**
 * Declares nothing beyond ConnectionSource.
 */
interface CrmDataSource extends ConnectionSource {
}
