/*
 * Subclasses HandlerBase without adding anything; its constructor only passes the settings to the
 * base class.
 */
package ValviTec;

class ProtocolHandler extends HandlerBase {

public ProtocolHandler(HandlerSettings s) throws HandlerException
  { super(s); }

}
