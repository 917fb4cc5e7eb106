/*
 * Cipher spec that reports the algorithm name 3DES over the key and IV passed to its base class.
 * Its setters ignore their input, isEnabled is always false, and the key name and value are always
 * empty.
 */
package ValviTec;

class TripleDesSpec extends CipherSpecBase implements CipherConfig {

  public TripleDesSpec(Object keyBytes, Object iv) {
    super(keyBytes, iv);
  }

  public void setPart(String value, int disposition, String partId) {
  }

  public void setMode(String part1) {
  }

  public String getAlgorithm() {
    return "3DES";
  }

  public void setEnabled(boolean part1) {
  }

  public boolean isEnabled() {
    return false;
  }

  public void setKeyName(String part1) {
  }

  public String getKeyName() {
    return "";
  }

  public void setKeyValue(String part1) {
  }

  public String getKeyValue() {
    return "";
  }
}
