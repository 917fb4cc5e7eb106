/*
 * Joins the DataHandler and ResourceHolder contracts in one type, adding no members.
 */
package ValviTec;

public interface ConnectionContext extends DataHandler, ResourceHolder 
{

}
