/*
 * Subclasses supply write and writeRaw, while log and logRaw only apply the level filter fixed at
 * construction. Lower numbers pass more readily: a sink of level 2 writes messages of levels 0, 1
 * and 2 and drops level 3.
 */
package ValviTec;

/**
 * Base of a log sink: passes on messages whose level is at most the sink's level.
 */
abstract class LogSinkBase {
   private final int level;

   protected LogSinkBase(int level) {
      this.level = level;
   }

   protected abstract void write(String message);

   protected abstract void writeRaw(String message);

   /**
    * Writes the message as one line when its level is within the sink's level.
    */
   public void log(int level, String message) {
      if (level <= this.level) {
         write(message);
      }
   }

   /**
    * Writes the text unchanged when its level is within the sink's level.
    */
   public void logRaw(int level, String text) {
      if (level <= this.level) {
         writeRaw(text);
      }
   }
}
