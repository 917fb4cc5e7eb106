/*
 * Adapts a socket connection so that every event is forwarded to its ConnectionOwner, tagged with
 * the id given at construction so the owner can tell connections apart. Only onData filters
 * anything. When TLS is enabled, the first data chunk is checked once and dropped if it matches a
 * fixed four-byte prefix; every later chunk passes straight through. The suspended flag is only
 * stored and reported. Cloning is refused.
 */
package ValviTec;

import java.io.InputStream;
import java.net.Socket;

public class ConnectionWrapper extends ConnectionBase implements Cloneable
  {

  private ConnectionOwner owner = null;

  private int skipCount = 0;

  protected boolean suspended = false;
  protected String connectionId = null;


  ConnectionWrapper( ConnectionOwner aConnector, Socket socket, Object connectionAttributes, String id )
    {
    super( null, socket, connectionAttributes );
    owner = aConnector;
    // The count is not used as a counter, since onData resets it to zero on the first chunk either
    // way. Any nonzero value only arms that one-time check.
    skipCount = tlsEnabled ? 16 : 0;
    connectionId = id;
    }

  @Override
  public void setSuspended( boolean b )
    {
    suspended = b;
    }

  @Override
  public boolean isSuspended()
    {
    return( suspended );
    }

  public void attachStream( InputStream aStream )
    {
    setInputStream( aStream );
    }

  public String getConnectionId()
    {
    return( connectionId );
    }

  public String getRemoteName()
    {
    return( getPeerName() );
    }

  // Events from Connection into Handler

  @Override
  public void onError( int errorcode, String errormessage )
    {
    // Each callback passes connectionId so the owner's fire method can identify the source; the id
    // is whatever the constructor received, which may be null.
    owner.fireError( (Object) connectionId, errorcode, errormessage );
    }

  @Override
  public void onClose()
    {
    owner.fireClosed( (Object) connectionId );
     }

  @Override
  public void onData( byte[] data, boolean readCompleted )
    {
    // Drop a leading handshake Finished record while still expecting one
    if( skipCount > 0 )
      {
      // Only the first chunk is inspected; one shorter than four bytes is forwarded.
      if( data.length >= 4 && (data[0] == (byte)0x14) && (data[1] == (byte)0x00) && (data[2] == (byte)0x00) && (data[3] == (byte)0x0C) )
        {
        skipCount = 0; // stop looking for it
        return;
        }
      skipCount = 0; // stop looking for it
      }

    // Reached for every chunk once the check is off, and also for the first chunk when it did not
    // match the prefix.
    owner.fireData( (Object) connectionId, data, readCompleted );
    }

  @Override
  public void onWarning( int errorcode, String errormessage )
    {
    owner.fireWarning( (Object) connectionId, errorcode, errormessage );
    }

  @Override
  public void onInfo( int infocode, String infomessage )
    {
    owner.fireInfo( (Object) connectionId, infocode, infomessage );
    }

  @Override
  public void onRecord( byte[] recordBytes, String key, String keyType, String valueType, boolean[] valueNulls )
    {
    owner.fireRecord( connectionId, recordBytes, key, keyType, valueType, valueNulls );
    }

  @Override
  public void onMessage( String message )
    {
    // pass message along
    owner.fireMessage( connectionId, message );
    }

  @Override
  public Object clone()
    {
    // Always throws a CrmException2 with code 702, so clone never returns a copy.
    throw new CrmException2( 702, "Clone is not supported by Connection." );
    }
  } // end class ConnectionWrapper
