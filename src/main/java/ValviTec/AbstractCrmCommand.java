package ValviTec;

/**
 * Declares nothing beyond CrmConnection, the base of the CRM operations.
 */
public abstract class AbstractCrmCommand extends CrmConnection {
}
