package ValviTec;

/**
 * Declares nothing beyond DataSource.
 */
interface CrmDataSource extends javax.sql.DataSource {
}
