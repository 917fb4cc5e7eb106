/*
 * Callback interface receiving a progress value as an int.
 */
package ValviTec;

public interface ProgressListener
{

  void onProgress( int pct );

}
