/*
 * Declares helper operations on stream, datagram and multicast sockets, packets and local files,
 * with no state of its own. The socket methods take the java.net object they act on as their first
 * argument. Setting failures are reported as SocketException, while socket creation and
 * time-to-live calls may throw IOException.
 */
package ValviTec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Socket and file operations used by the library.
 */
interface SocketAdapter {
	boolean isBroadcast(DatagramSocket socket);

	void setSendBufferSize(Socket socket, int size) throws SocketException;

	int getSendBufferSize(Socket socket) throws SocketException;

	void setReceiveBufferSize(Socket socket, int size) throws SocketException;

	int getReceiveBufferSize(Socket socket) throws SocketException;

	/**
	 * MulticastSocket is a DatagramSocket subclass, so this return type fits either value of the
	 * multicast flag.
	 */
	DatagramSocket createDatagramSocket(InetAddress addr, int port,
			boolean multicast) throws IOException;

	void connectDatagram(DatagramSocket socket, InetAddress addr, int port)
			throws IllegalArgumentException, SecurityException;

	void setDatagramTimeout(DatagramSocket sock, int socketTimeoutMillis)
			throws SocketException;

	int getDatagramTimeout(DatagramSocket sock) throws SocketException;

	void setDatagramBufferSize(DatagramSocket socket, int size)
			throws SocketException;

	int getDatagramBufferSize(DatagramSocket socket) throws SocketException;

	MulticastSocket createMulticastSocket(InetAddress addr, int port, boolean reuse_port) 
			throws IOException;

	void setTimeToLive(MulticastSocket socket, int ttl) throws IOException;

	int getTimeToLive(MulticastSocket socket) throws IOException;

	/**
	 * Offset and length pick the slice of data the packet uses, as in
	 * DatagramPacket.setData(byte[], int, int).
	 */
	void setPacketData(DatagramPacket packet, byte[] data, int offset,
			int length);

	/**
	 * File lookups report failure as CrmException2, while readFileText reports IOException.
	 */
	File getTempDirectory() throws CrmException2;

	File getFileFor(String tmpName) throws CrmException2;

	String readFileText(String tmpName) throws IOException;

	String formatPath(final String path, final String name, final String ext);
	
	File[] listRoots();

	RandomAccessFile openRandomAccess(String path, long length) throws IOException;
}
