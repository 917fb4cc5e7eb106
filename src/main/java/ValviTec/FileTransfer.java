/*
 * Moves file content through streams, either ones the caller hands in or ones opened from a local
 * path, and counts the bytes as they pass. openInput sets the file name, modified date and total
 * size. openOutput needs that name when it writes into a directory, so in that case openInput must
 * run first. ownsInput and ownsOutput record whether close may close a stream without force.
 */
package ValviTec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

class FileTransfer extends TransferBase {
  String sourcePath = "";
  String targetPath = "";
  OutputStream output = null;
  boolean ownsOutput = false;
  InputStream input = null;
  boolean ownsInput = false;
  long bytesTransferred = 0;
  String fileName = "";
  String modifiedDate = "";
  int status = 0;
  int limit = 0;
  boolean closed = false;

  FileTransfer(int limit) {
    this.limit = limit;
  }

  public void openOutput(String path, OutputStream out, boolean overwrite) throws CrmException2 {
    FileOutputStream stream;
    if (out != null) {
      ownsOutput = false;
      output = out;
    } else if (path != null && path.length() > 0 && fileName != null && fileName.length() > 0) {
      ownsOutput = true;
      if (!path.endsWith("/")) {
        // Adds the separator, so /tmp and report.csv give /tmp/report.csv.
        path = path + "/";
      }
      if (!overwrite && (new File(path + fileName)).exists()) {
        throw new CrmException2(613, "LocalFile exists and Overwrite is set to False.");
      }
      try {
        stream = new FileOutputStream(path + fileName);
        output = new BufferedOutputStream(stream);
      } catch (IOException e) {
        throw new CrmException2(e);
      }
    }
  }

  public void openInput(String path, InputStream inp, String name) throws IOException {
    if (inp != null) {
      ownsInput = false;
      input = inp;
      if (name != null && name.length() > 0) {
        fileName = name;
      } else {
        fileName = "unnamedfile";
      }
    } else if (path != null && path.length() > 0) {
      ownsInput = true;
      FileInputStream stream = new FileInputStream(path);
      input = new BufferedInputStream(stream);
      File f = new File(path);
      fileName = f.getName();
      // The last-modified time is formatted in GMT with a trailing Z.
      modifiedDate = new DateTime(new Date(f.lastModified())).formatGmt("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
    }
    if (input != null) {
      // The total size is whatever available() reports when the stream is opened.
      setTotalBytes(input.available());
    }
  }

  public void write(byte[] buffer) throws IOException {
    if (buffer != null && buffer.length > 0) {
      // Bytes are counted even when no output stream is open.
      bytesTransferred += buffer.length;
      if (output != null) {
        output.write(buffer);
      }
    }
  }

  public int read(byte[] buffer) throws IOException {
    // Needs an input set by openInput. The -1 returned at end of input is passed back but not
    // counted.
    int ret = input.read(buffer);
    if (ret > 0) {
      bytesTransferred += ret;
    }
    return ret;
  }

  public void close(boolean force) throws IOException {
    if (output != null && (ownsOutput || force)) {
      output.close();
    }
    if (input != null && (ownsInput || force)) {
      input.close();
    }
  }

  public void closeQuietly(boolean force) {
    try {
      close(force);
    } catch (IOException e) {
    }
  }

  public int getBytesTransferred() {
    // Narrowed to int, so counts above Integer.MAX_VALUE wrap.
    return (int) bytesTransferred;
  }
}
