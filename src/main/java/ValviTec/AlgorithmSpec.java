/*
 * Interface that combines DataHandler and ResourceHolder and adds no members.
 */
package ValviTec;

public interface AlgorithmSpec extends DataHandler, ResourceHolder
{
}
