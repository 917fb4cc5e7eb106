/*
 * Sends and receives syslog lines over UDP. sendMessage builds a <PRI>timestamp host message line
 * and sends it under sendLock, activating the component first if needed. handlePacket matches
 * incoming packets against SYSLOG_PATTERN and splits the priority into facility and severity.
 * notifyListener maps those codes to names and passes everything to the owner when the owner is a
 * SyslogHandler. The UseHostname and UseLocalTime settings choose the host field and the
 * timestamp's zone.
 */
package ValviTec;

public class SyslogMessageReceiver extends UdpComponent
{
   /**
    * Groups: 1 priority digits, 2 the whole timestamp, 3 the day, 4 an optional year, 5 optional
    * fractional seconds, 6 the host and 7 the message text.
    */
   private static final RegexPattern SYSLOG_PATTERN= new RegexPattern(
      "<(\\d{1,3})>((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) " +
      "([ \\d]?\\d)( \\d{4})? \\d{2}:\\d{2}:\\d{2}(:\\d{2,3})?) " +
      "([^ ]+) (.*)", 
      5
      );

   /**
    * Indexed by facility code, 0 to 23; other codes map to an unknown name.
    */
   private static final String[] FACILITY_NAMES= 
   {
      "Kernel",
      "User-level",
      "Mail System",
      "System Daemons",
      "Security/authorization",
      "Internal",
      
      "Line Printer Subsystem",
      "Network News Subsystem",
      "UUCP Subsystem",
      "Clock Daemon",
      "Security/Authorization",
      "FTP",
      
      "NTP Subsystem",
      "Log Audit",
      "Log Alert",
      "Clock Daemon",
      
      "Local Use 0",
      "Local Use 1",
      "Local Use 2",
      "Local Use 3",
      
      "Local Use 4",
      "Local Use 5",
      "Local Use 6",
      "Local Use 7"
   };

   /**
    * Indexed by severity code, 0 to 7.
    */
   private static final String[] SEVERITY_NAMES= 
   {
      "Emergency: System Is Unusable",
      "Alert: Action Must Be Taken Immediately",
      "Critical Condition",
      "Error Condition",
      "Warning Condition",
      "Notice: Normal But Significant Condition",
      
      "Informational Message",
      "Debug-level Messages"
   };
   
   
   private boolean useHostname= true;
   
   private boolean useLocalTime= false;

   private SyslogHandler listener= null;
   
   
   public SyslogMessageReceiver(Object owner, Object context)
   {
      super(owner, context);
      
      // Only an owner that implements SyslogHandler receives messages; otherwise parsed packets
      // are dropped.
      if( owner instanceof SyslogHandler )
      {
         this.listener= (SyslogHandler) owner;
      }
      
      // By default it binds any local port and broadcasts to port 514. A CrmException2 here is
      // ignored.
      try
      {
         setLocalPort(0);
         setRemotePort(514);
         setServerPort(514);
         setRemoteHost("255.255.255.255");
      }
      catch(CrmException2 e) {}
   }
   
   
   @Override
   protected String handleSetting(ConnectionParam setting)
   {
      if( setting.nameMatches("UseHostname") )
      {
         // A setting with no value reads the current flag as true or false; with a value it sets
         // the flag and returns an empty string.
         if( setting.hasNoValue() )
         {
            return this.useHostname + "";
         }
         
         this.useHostname= setting.getBooleanValue();
      }
      else if( setting.nameMatches("UseLocalTime") )
      {
         if( setting.hasNoValue() )
         {
            return this.useLocalTime + "";
         }
         
         this.useLocalTime= setting.getBooleanValue();
      }
      else
      {
         return super.handleSetting(setting);
      }
      
      return "";
   }
   

   public void sendMessage(
      int facility, 
      int severity, 
      String message
      )
      throws CrmException2
   {
      // Facility fills the upper five bits and severity the lower three: facility 4 with severity
      // 2 gives 32 | 2 = 34, sent as <34>.
      int pri= ((facility << 3) & 0xF8) | (severity & 0x07);

      DateTime now= new DateTime();
      String dayNum= "";
      
      // Single-digit days are padded with a space instead of a zero, keeping the day field two
      // characters wide, e.g. Mar  5.
      if( now.getDayOfMonth() < 10 )
      {
         dayNum= "MMM  d HH:mm:ss";
      }
      else
      {
         dayNum= "MMM dd HH:mm:ss";
      }
      
      String dateTime= "";
      
      if( this.useLocalTime )
      {
         dateTime= now.format2(dayNum);
      }
      else
      {
         dateTime= now.formatGmt(dayNum);
      }
      String hostname= "";
      
      // A failed host lookup leaves the host empty, so the line then holds two spaces between
      // timestamp and message.
      try
      {
         if( this.useHostname )
         {
            hostname= NetworkUtil.getHostName();
         }
         else
         {
            hostname= NetworkUtil.getHostAddress();
         }
      }
      catch(Exception e) {}

      message= "<" + pri + ">" + dateTime + " " + hostname + " " + message;
      
      synchronized(sendLock)
      {
         // Sending activates the component on first use, inside the lock so concurrent senders do
         // not both activate it.
         if( ! isActive() )
         {
            // not connected.
         
            setActive(true);
         }

         send(CharsetCodec.encode(message, encodingSettings.getSendEncoding()));
      }
   }

   @Override
   public void handlePacket(byte[] buffer, String srcAddress, int srcPort)
   {
      RegexMatch m= SYSLOG_PATTERN.newMatcher(CharsetCodec.decode(buffer, encodingSettings.getReceiveEncoding()));
      if( m.matches() )
      {
         // Priority digits can reach 999: 999 >> 3 is 124, masked to 28, which is past
         // FACILITY_NAMES and so reported as unknown. Example: <13> gives facility 1, severity 5.
         int pri= Integer.parseInt(m.group(1));
         int facility= (pri >> 3) & 0x1F;           
         int severity= pri & 7;
         String time= m.group(2);
         boolean hasYear= m.group(3).length() > 0 && m.groupMatched(4);
         String ip= m.group(6);
         String message= m.group(7);
         
         notifyListener(
            facility,
            severity,
            time,
            ip,
            message,
            hasYear,
            buffer,
            srcAddress,
            srcPort);
      }
      else
      {
         // Packets that do not match still reach the listener with zero codes and empty fields,
         // along with the raw buffer and source.
         notifyListener(
            0,
            0,
            "",
            "",
            "",
            false,
            buffer,
            srcAddress,
            srcPort);
      }
   }
   
   public void notifyListener(
      int facility,
      int severity,
      String timestamp,
      String hostname,
      String message,
      boolean timestampIncludesYear,
      byte[] buffer,
      String srcAddress,
      int srcPort
      )
   {
      if( this.listener != null )
      {
         String facilityName= "<unknown facility>";
         
         // Codes outside the name tables get placeholder names rather than failing.
         if( facility > -1 && facility < FACILITY_NAMES.length )
         {
            facilityName= FACILITY_NAMES[facility];
         }
         
         String severityName= "<unknown severity>";
         
         if( severity > -1 && severity < SEVERITY_NAMES.length )
         {
            severityName= SEVERITY_NAMES[severity];
         }
         
         this.listener.notifyMessage(
            facility,
            facilityName,
            severity,
            severityName,
            timestamp,
            hostname,
            message,
            timestampIncludesYear,
            buffer,
            srcAddress,
            srcPort
            );
      }
   }
}
