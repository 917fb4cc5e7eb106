package ValviTec;

/**
 * Declares nothing beyond CommandBase.
 */
public abstract class AbstractCrmCommand extends CommandBase {
}
