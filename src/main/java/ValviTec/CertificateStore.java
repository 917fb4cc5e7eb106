/*
 * Manages a certificate store for one caller: listing, selecting, exporting, importing and
 * deleting certificates, while most key and CSR operations fail with error 702. The listing calls
 * first create a fresh output buffer. performAction then marks the object busy under lock and
 * opens a store provider chosen by storeType. Records are collected as tab-separated lines through
 * appendRecord or appendHexRecord, and each one is also forwarded to an optional listener. Errors
 * inside performAction go to reportError rather than being thrown, and its finally block restores
 * the selected certificate and returns the object to idle.
 */
package ValviTec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class CertificateStore extends ComponentBase {
  /**
   * Same code that ensureIdle raises when an action is already running.
   */
  public static final int BUSY_CODE = 143;
  public static final int STOP_CODE = 144;

  public static final int ACTION_NONE               = 0; 
  public static final int ACTION_CREATE             = 1; 
  public static final int ACTION_LIST_CERTIFICATES  = 2; 
  public static final int ACTION_GET_CHAIN          = 3; 
  public static final int ACTION_CANCEL             = 4; 
    
  /**
   * Non-idle only between the busy check in performAction and its finally block; any value other
   * than ACTION_NONE makes ensureIdle refuse a new action and lets interrupt report.
   */
  private int action = ACTION_NONE; // action currently in progress
  private CertificateEntry certificate = null;
  protected String storeName = ""; // the name of the store
  /**
   * The default of 4 makes createStore pick the system provider.
   */
  protected int storeType = 4; // the type of store
  protected byte[] storeId = EMPTY_BYTES; // the identifier of the store
  protected String storeLocation = ""; // the location of the store
  /**
   * When non-empty, this takes precedence over the password arguments of exportPrivateKey and
   * importCertificate as the private key password.
   */
  protected String password = ""; // for accessing private keys
    
  // Members for sync operations
  private StringBuffer output = null; 
  private CertificateListener listener = null;   
    
  public CertificateStore(Object listener, Object cookie) {
    super(cookie);
    // Any other object, including null, is ignored, so records then reach only the output buffer.
    if (listener instanceof CertificateListener) {
      this.listener = (CertificateListener) listener;
    }
  }
    
    
  public int getAction() {
    return action;
  }
    
  /**
   * Reports error 301 through reportError only while an action is active; when idle it does
   * nothing.
   */
  void interrupt() {
    synchronized(lock) {
      if (action != ACTION_NONE) {
        reportError(new CrmException2(301, "Interrupted."));
      }
    }
  }
    
  /**
   * Called while performAction already holds lock; synchronized is reentrant, so the nested lock
   * succeeds. When busy it throws 143 instead of waiting.
   */
  private void ensureIdle() {
    synchronized(lock) {
      if (action != ACTION_NONE) {
        throw new CrmException2(143, "Busy performing other action.");
      } else {
        resetStatus();
      }
    }
  }
    
  /**
   * Maps storeType to a provider: 4 and 5, or any type when useDefaultStore is set, give the
   * system provider; 2 and 3 give the user provider; 6 and above give the file provider. Types 0,
   * 1 and negative values fail with 271. The provider is opened with the current type, id and
   * location before it is returned.
   */
  private StoreProvider createStore() {
    StoreProvider store;
    if (ComponentBase.useDefaultStore || storeType == 5 || storeType == 4) {
      store = new SystemStoreProvider();
    } else if (storeType == 3 || storeType == 2) {
      store = new UserStoreProvider();
    }
    else if (storeType >= 6) {
      store = new FileStoreProvider();
    } else {
      throw new CrmException2(271, "Store type not supported.");
    }
    // Initialize the store.
    store.open(storeType, storeId, storeLocation);
    return store;
  }
    
  /**
   * Runs one action synchronously on the calling thread. ACTION_NONE is a cancel request for an
   * action already running, and ACTION_CREATE and ACTION_CANCEL are reported as unavailable (702).
   */
  public void performAction(int todo) {
    // Cancelling action?
    if (todo == ACTION_NONE) {
      interrupt();
      return;
    }
        
    // The busy check and the assignment share one lock section, so two callers cannot both pass
    // ensureIdle before action is set.
    synchronized(lock) {
      ensureIdle();
      action = todo;
    }
        
    // Kept so the finally block can put the selection back to what it was before the action.
    CertificateEntry oldCert = certificate;     
        
    try {
      switch (todo) {
        case ACTION_LIST_CERTIFICATES: {
          StoreProvider store = createStore();
          try {
            // enumerate receives this object; records added through appendRecord land in the
            // buffer that listCertificates created.
            store.enumerate(this);
          } catch (Exception listex) {
            // Any enumeration failure is rewrapped as 274 with the cause's message, and the outer
            // catch then hands it to reportError.
            String errMsg = "Cannot get certificate list: " + CrmException2.messageOf(listex);
            throw new CrmException2(274, errMsg);
          }
          break;
        }
            
        case ACTION_GET_CHAIN: {
          // Fetch the certificate chain
          if (certificate == null) {
            throw new CrmException2(274, "Cannot get certificate chain: a certificate has not be selected.");
          }

          Certificate[] path = null;
          try {
            path = certificate.getChain();
          } catch (Exception ce) {
            String errMsg = "Cannot get certificate chain: " + CrmException2.messageOf(ce);
            throw new CrmException2(274, errMsg);
          }
          // Entries that are not X509Certificate are skipped. Each X.509 entry becomes one line
          // with its encoded bytes in the fingerprint slot, its serial in hex (255 becomes ff) and
          // 0 for both dates.
          for (int i = 0; i < path.length; i++) {
            if (path[i] instanceof X509Certificate) {
              X509Certificate x509 = (X509Certificate) path[i];
              String subjectName = x509.getSubjectDN().getName();
              String issuerName = x509.getIssuerDN().getName();
              String serialNumber = x509.getSerialNumber().toString(16);
              appendHexRecord(x509.getEncoded(), subjectName, issuerName, serialNumber, 0, 0);
            }
          }
          break;
        }
                
        case ACTION_CREATE:
        case ACTION_CANCEL: {
          throw new CrmException2(702, "Functionality not available");
        }

        default:
          break;
      }
    } catch (Exception ex) {
      // Errors go to reportError instead of propagating. listCertificates and listCertificateChain
      // therefore still return whatever reached output before the failure.
      reportError(ex);
    } finally {
      synchronized(lock) {
        // Runs on success and failure alike, so the next action finds action back at ACTION_NONE
        // and the selection unchanged.
        certificate = oldCert;
        action = ACTION_NONE;
        resetStatus();
      }
    }
  }
    
  public byte[] getCertificateBytes() {
    return certificate != null ? certificate.getEncoded() : EMPTY_BYTES;
  }
    
  public byte[] getStoreId() {
    return storeId;
  }
    
  public String getStoreLocation() {
    return storeLocation;
  }
    
  public int getStoreType() {
    return storeType;
  }
  
  public String getAlias() {
    return (certificate != null) ? certificate.getAlias() : "";
  }
          
  public CertificateEntry getCertificate() {
    return certificate;
  }
    
  public Vector getCertificateChain() {
    return (certificate != null) ? certificate.getChainList() : null;
  }
    
  public void setCertificate(CertificateEntry cert) {
    certificate = cert;
  }
            
  /**
   * Replaces storeId with len bytes of store starting at offset; createStore uses it at the next
   * open.
   */
  public void setStoreIdRange(byte[] store, int offset, int len) {
    storeId = ByteUtil.copy(store, offset, len); 
  }
    
  /**
   * Passes the whole array; a null argument fails on storeId.length before setStoreIdRange is
   * reached.
   */
  public void setStoreId(byte[] storeId) {
    setStoreIdRange(storeId, 0, storeId.length);
  }
    
  public void setStoreLocation(String location) {
    storeLocation = location;
  }
    
  public void setStoreType(int type) {
    storeType = type;
  }                
    
  /**
   * Each line is subject, issuer, serial and the private-key flag (true or false), separated by
   * tabs and ended by the platform line separator, for example CN=a, CN=b, 1f, false. It writes to
   * output, which listCertificates or listCertificateChain creates.
   */
  public void appendRecord(byte[] fingerprint, String subjectName, String issuerName, String serialNumber, boolean privateKey) {
    if (listener != null) {
      listener.onCertificate(fingerprint, subjectName, issuerName, serialNumber, privateKey);
    }
        
    String line = subjectName + '\t' + issuerName + '\t'
      + serialNumber+ '\t' + privateKey + TextConstants.getLineSeparator();
    output.append(line);    
  }
    
  /**
   * Uses the same line layout as appendRecord, but the two int dates appear in hex in place of the
   * key flag, so 0 and 0 print as 0. The listener call and the append both happen under lock.
   */
  public void appendHexRecord(byte[] fingerprint, String subjectName, String issuerName, String serialNumber, int date, int expiration) {
    synchronized(lock) { // dump out to output stream or listener
      if (listener != null) {
        listener.onCertificateInfo(fingerprint, subjectName, issuerName, serialNumber, date, expiration);
      }
    
      String line = subjectName + '\t' + issuerName + '\t'
        + serialNumber + '\t' + Integer.toHexString(date)+ '\t' 
        + Integer.toHexString(expiration) + TextConstants.getLineSeparator();
      output.append(line);
    }
  }

  public String listCertificateStores() {
    throw new CrmException2(702,"ListCertificateStores is not available in Java.");
  }

  public String listMachineStores() {
    throw new CrmException2(702,"ListMachineStores is not available in Java.");
  }

  public String listCertificates() {
    // A new buffer for each call, so the returned string holds only this listing's lines.
    output = new StringBuffer();
    performAction(ACTION_LIST_CERTIFICATES);
    return output.toString();
  }

  public String listCertificateChain() {
    output = new StringBuffer();
    performAction(ACTION_GET_CHAIN);
    return output.toString();
  }

  /**
   * Returns to idle without taking lock and without the status reset that performAction's finally
   * block performs.
   */
  public void reset() {
    action = ACTION_NONE;
  }

  public String generateCsr(String subject, String keyName) {
    throw new CrmException2(702,"GenerateCSR is not available in Java.");
  }

  public String signCsr(byte[] certBytes, long expire) {
    throw new CrmException2(702,"SignCSR is not available in Java.");
  }

  public void importSignedCsr(byte[] certBytes, String keyName) {
    throw new CrmException2(702,"ImportSignedCSR is not available in Java.");
  }

  public void createKey(String keyName) {
    throw new CrmException2(702,"CreateKey is not available in Java.");
  }

  public void deleteKey(String keyName) {
    throw new CrmException2(702,"DeleteKey is not available in Java.");
  }

  public String listKeys() {
    throw new CrmException2(702,"ListKeys is not available in Java.");
  }

  public void createCertificate(String subject, int expire) {
    throw new CrmException2(702,"CreateCertificate is not available in Java.");
  }

  public void issueCertificate(String subjectName, int expire) {
    throw new CrmException2(702,"IssueCertificate is not available in Java.");
  }

  /**
   * Requires a store id and a selected certificate. After the entry is deleted, the selection is
   * cleared, so later exports fail with 272 until another certificate is selected.
   */
  public void deleteCertificate() {
    if (storeId == null) {
      throw new CrmException2(271, "A certificate store must be selected prior to this operation.");
    }
    if (certificate == null) {
      throw new CrmException2(272, "A certificate must be specified prior to this operation.");
    }
    certificate.delete();
    certificate = null;
  }

  /**
   * Only wraps the alias in a new CertificateEntry; no store is opened here.
   */
  public void selectCertificate(String alias) {
    certificate = new CertificateEntry(alias);
  }

  /**
   * Writes the selected certificate's encoded bytes to the path produced by
   * Utf8Encoder.encodePath. Write failures become 304, and errors while closing are ignored.
   */
  public void exportCertificate(String filePath) {
    if (certificate == null) {
      throw new CrmException2(272, "A certificate must be specified prior to this operation.");
    }
        
    OutputStream output = null;
    try {
      // get the encoded certificate bytes
      byte[] encoded = certificate.getEncoded();
      output = new FileOutputStream(Utf8Encoder.encodePath(filePath));
      output.write(encoded, 0, encoded.length);
    } //END TRY                        
    catch (IOException ioe) {
      String errMsg = "Cannot write to file: "+CrmException2.messageOf(ioe);
      throw new CrmException2(304, errMsg);
    } //END CATCH    
    finally {
      try {
        if (output != null) {
          output.close();
        }
      } //END TRY
      catch (Exception ioee) {
        // do nothing
      } //END CATCH
    }
  }

  /**
   * Builds a new key store that holds the selected certificate's private key and chain under its
   * alias, and saves it to filePath, overwriting any existing file.
   */
  public void exportPrivateKey(String filePath, String privateKeyPassword) {
    if (certificate == null) {
      throw new CrmException2(272, "A certificate must be specified prior to this operation.");
    }
        
    char[] keyPass = null; //to protect the private key
    char[] storePass = null; //to protect the key database
    OutputStream output = null;
    KeyStore store;
    try {
      //get the private key password - 1st preference is the
      //password set on this object, 2nd is the method argument
      if (password != null && password.length() > 0) {
        keyPass = password.toCharArray();
      } else if (privateKeyPassword != null && privateKeyPassword.length() > 0) {
        keyPass = privateKeyPassword.toCharArray();
      }
            
      //the store password comes only from the method argument
      if (privateKeyPassword != null && privateKeyPassword.length() > 0) {
        storePass = privateKeyPassword.toCharArray();
      }
                      
      //create the new key store                    
      store = KeyStoreFactory.create(2,storeName);
      // Loading with a null stream initializes an empty key store, which KeyStore requires before
      // setKeyEntry.
      store.load(null,null);
            
      //add the certificate and private key
      store.setKeyEntry(certificate.getAlias(),certificate.getPrivateKey(),keyPass,certificate.getChain());
            
      //now save off the key store
      output = new FileOutputStream(filePath,false);
      store.store(output,storePass);
    } //END TRY
    catch (Exception e) {
      // Any exception from building or saving the key store is rewrapped as 288.
      String errMsg = "Cannot export certificate: "+CrmException2.messageOf(e);
      throw new CrmException2(288, errMsg);
    } //END CATCH
    finally {
      try {
        if (output != null) {
          output.close();
        }
      } //END TRY
      catch (IOException e) {
        //do nothing
      } //END CATCH
    }  
  }

  /**
   * Reads the alias, certificate, private key and chain from the file through CertificateEntry and
   * adds them, under the chosen key password, to the store that createStore opens.
   */
  public void importCertificate(String filePath, String privateKeyPassword, String certificatePassword) {
    CertificateEntry file = new CertificateEntry(2,filePath,privateKeyPassword,certificatePassword);

    String keyPassword = "";
    //1st preference is the password set on this object
    //2nd preference is the password passed to the method
    //3rd preference is no password
    if (password != null && password.length() > 0) {
      keyPassword = password;
    } else if (privateKeyPassword != null) {
      keyPassword = privateKeyPassword;
    }

    String alias = file.getKeyAlias();
    X509Certificate cert = file.getX509Certificate();
    PrivateKey privKey = file.getPrivateKey();
    Certificate[] chain = file.getChain();

    StoreProvider provider = createStore();
    provider.addEntry(alias,cert,privKey,keyPassword,chain); 
  }

}
