package ValviTec;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

/** Appends timestamped lines (with their level) to a log file. */
public class FileLogger
{
   private final String path;

   private FileLogger(String path) {
      this.path = path;
   }

   public static FileLogger forFile(String path) {
      return new FileLogger(path);
   }

   public synchronized void log(int level, String message) {
      try {
         Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8);
         try {
            writer.write(LocalDateTime.now() + " [" + level + "] " + message + System.lineSeparator());
         }
         finally {
            writer.close();
         }
      }
      catch (java.io.IOException e) {
         // Logging never stops the request it describes.
      }
   }
}
