/*
 * Generates a device name from ALPHANUMERIC_CHARS and a password from PASSWORD_CHARS, both
 * PASSWORD_LENGTH long, and registers them with addDeviceCredential. The credentials are stored
 * and returned only when the response text contains Success="true". The stored and returned name
 * carries LIVE_MEMBER_PREFIX, while the registered one does not. Any other response throws, with
 * the response in the message, and nothing is saved.
 */
package ValviTec;

/**
 * The GenerateDeviceCredential operation: makes a random device name and password, registers the
 * device with the Live ID device service (addDeviceCredential) and saves the credentials to the
 * device-credentials file, encrypted when a key is given.
 */
public class DeviceCredentialGenerator extends UrlUtils implements ResponseHandler
{
   public String describe() {
      return "<rsb:info desc='Generates and registers a device name and password for the Windows Live ID authentication in Dynamics CRM Online.'>"
         + connectionInputDefs + deviceCredentialLocationInputDef + devicePasswordInputDef
         + "<output name='devicename' desc='The generated device name.' />"
         + "<output name='devicepassword' desc='The generated device password.' />"
         + "<output name='success' desc='Whether the device was registered.' /></rsb:info>";
   }

   public void execute(ConnectorRequest request) throws ConnectorException {
      // Comes first, because addDeviceCredential below reads the inherited connectionProperties.
      initAuthentication(request);
      String deviceName = randomizeChars(ALPHANUMERIC_CHARS, PASSWORD_LENGTH);
      String devicePassword = randomizeChars(PASSWORD_CHARS, PASSWORD_LENGTH);
      String response = addDeviceCredential(connectionProperties, null, deviceName, devicePassword);
      // A plain substring test: the attribute must appear, spelled and quoted exactly like this,
      // anywhere in the response.
      if (response.indexOf("Success=\"true\"") < 0) {
         throw CrmFaultFactory.formatTagged("CoreException", "The device could not be registered: {0}", response);
      }
      // Stored before the outputs are written, so a failure to save means no row is pushed.
      storeCredentials(request, LIVE_MEMBER_PREFIX + deviceName, devicePassword);
      request.setOutput("devicename", LIVE_MEMBER_PREFIX + deviceName);
      request.setOutput("devicepassword", devicePassword);
      request.setOutput("success", "true");
      // Each call pushes one row.
      request.pushOutput();
   }
}
