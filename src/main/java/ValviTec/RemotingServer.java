/*
 * Runs the driver as a standalone wire-protocol server from the command line and acts as its own
 * event listener. create picks MysqlServer or TdsServer by protocol name and feeds it the settings
 * one at a time through config. main then initializes the server, prints the address read back
 * through config, and blocks until the JVM shuts down, when a hook resets the server. The fire
 * methods print connection, error, log and variable events to standard output and do nothing for
 * traffic and authorization callbacks.
 */
package ValviTec;

import java.util.concurrent.CountDownLatch;

/**
 * Starts a wire-protocol server that serves the driver to database clients, and prints its
 * events. Usage: RemotingServer mysql|tds "LocalPort=3307;Database=CRM;ConnectionString='jdbc:crm:...'"
 * (settings: LocalHost, LocalPort, User, Password, ConnectionString, Database, Grant, EnableGrant,
 * InternalDataTrace).
 */
public class RemotingServer implements ConnectionTracker
{
  /** Creates the server of the protocol and applies the "name=value;..." settings to it. */
  static AbstractCrmConnection create(String protocol, String settings, ConnectionTracker tracker)
  {
    AbstractCrmConnection server;
    // Protocol names match without regard to case; any name other than mysql or tds throws error
    // 204 before any setting is read.
    if ("mysql".equalsIgnoreCase(protocol))
      server = new MysqlServer(tracker);
    else if ("tds".equalsIgnoreCase(protocol))
      server = new TdsServer(tracker);
    else
      throw new CrmException2(204, "Unknown protocol '" + protocol + "'; use mysql or tds.");
    PropertyParser parser = new PropertyParser(settings);
    // A setting without a value, such as "EnableGrant", reaches config as the bare name, and one
    // with a value is rebuilt as name=value.
    for (PropertyEntry entry = parser.next(); entry != null; entry = parser.next())
      server.config(entry.value == null ? entry.name : entry.name + "=" + entry.value);
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("usage: RemotingServer mysql|tds [\"LocalPort=3307;Database=CRM;ConnectionString='jdbc:crm:Url=...'\"]");
      // Ends with status 2 when no protocol is given, before any server is created.
      System.exit(2);
    }
    final AbstractCrmConnection server = create(args[0], args.length > 1 ? args[1] : "", new RemotingServer());
    server.initialize();
    System.out.println("Listening on " + server.config("LocalHost") + ":" + server.config("LocalPort"));
    // The main thread waits on this latch so that the process stays up while the server runs; the
    // shutdown hook releases it after reset.
    final CountDownLatch stopped = new CountDownLatch(1);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      server.reset();
      stopped.countDown();
    }));
    stopped.await();
  }

  public void fireConnected(String addr, int code, String message)
  {
    System.out.println(addr + ": " + message);
  }

  public void fireConnectionRequest(String addr, int code, boolean[] accepted)
  {
  }

  public void fireDisconnected(String addr, int code, String message)
  {
    System.out.println(addr + ": " + message);
  }

  public void fireError(String addr, int code, String message)
  {
    System.out.println(addr + ": error " + code + ": " + message);
  }

  public void fireReceived(String addr, byte[] data)
  {
  }

  public void fireSent(String addr, byte[] data)
  {
  }

  public void fireLogs(int level, String addr, int code, String message, Object data, Object extra)
  {
    System.out.println(addr + ": " + message);
  }

  public void fireVariableChanged(String connId, String variable, String value)
  {
    System.out.println(connId + ": " + variable + " = " + value);
  }

  public void fireSSLClientAuthentication(String connId, byte[] requirements, String keyAlgorithm,
      String signatureAlgorithm, String subject, boolean[] authenticated)
  {
  }
}
