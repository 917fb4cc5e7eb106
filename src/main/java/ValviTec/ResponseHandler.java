/*
 * Two-method contract: describe returns XML text only, while execute does all its work against the
 * one request it is given.
 */
package ValviTec;

/**
 * An operation: describe gives its info XML (inputs and outputs), execute runs it with the
 * request's inputs and pushes its output rows onto the request. PluginRegistry registers every
 * class implementing this type as an operation under its name.
 */
public interface ResponseHandler
{
   String describe();

   void execute(ConnectorRequest request) throws ConnectorException;
}
