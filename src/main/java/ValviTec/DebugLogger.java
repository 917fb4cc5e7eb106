/*
 * Each log call opens the category's file, appends the bytes and closes the file, so nothing stays
 * open between calls.
 */
package ValviTec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends logged bytes to one file per category in a directory; off without a directory.
 */
class DebugLogger {
    private final File directory;
    // 1 normal, 2 detailed, 3 verbose (keeps copies of the data).
    private final int level;

    DebugLogger(File directory, int level) {
        this.directory = directory;
        this.level = level;
    }

    int getLevel() {
        return level;
    }

    boolean isEnabled() {
        return directory != null;
    }

    void log(String category, byte[] bytes, int offset, int count) {
        // The file name is "smime" plus the category, and true opens it for appending, so earlier
        // output is kept.
        try (FileOutputStream out = new FileOutputStream(new File(directory, "smime" + category), true)) {
            out.write(bytes, offset, count);
        } catch (IOException e) {
            // logging never stops the processing
        }
    }
}
