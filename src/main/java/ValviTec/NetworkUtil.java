/*
 * Asks InetAddress.getLocalHost afresh on every call, so either method can throw
 * UnknownHostException when the local name does not resolve.
 */
package ValviTec;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Name and address of this machine.
 */
class NetworkUtil
{
    static String getHostName() throws UnknownHostException
    {
        return InetAddress.getLocalHost().getHostName();
    }

    static String getHostAddress() throws UnknownHostException
    {
        return InetAddress.getLocalHost().getHostAddress();
    }
}
