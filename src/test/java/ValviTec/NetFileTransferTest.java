/*
 * Tests FileTransfer copying data from a file to a folder and from one stream to another, chunk by
 * chunk through read and write. It also checks the default name given to an unnamed stream, the
 * byte counts on both sides, and error 613 when the target file already exists and overwrite is
 * false.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetFileTransferTest {

    @TempDir
    Path dir;

    /**
     * With a 4-byte buffer, the 14-byte file takes reads of 4, 4, 4 and 2 bytes. The loop ends
     * when read returns zero or less.
     */
    private static void copy(FileTransfer from, FileTransfer to) throws Exception {
        byte[] buf = new byte[4];
        int n;
        while ((n = from.read(buf)) > 0) {
            // Each chunk is copied to an array of exactly n bytes so write receives only the bytes
            // that were read.
            byte[] chunk = new byte[n];
            System.arraycopy(buf, 0, chunk, 0, n);
            to.write(chunk);
        }
    }

    @Test
    void copiesAFileToAFolderAndAStreamToAStream() throws Exception {
        Path src = Files.write(dir.resolve("in.txt"), "hello transfer".getBytes());
        File outDir = Files.createDirectory(dir.resolve("out")).toFile();
        FileTransfer reader = new FileTransfer(0);
        reader.openInput(src.toString(), null, null);
        assertEquals("in.txt", reader.fileName);
        // The file's modification time is given as a UTC string ending in "Z".
        assertTrue(reader.modifiedDate.endsWith("Z"));
        FileTransfer writer = new FileTransfer(0);
        writer.fileName = reader.fileName;
        // With a folder path, the output file is named from fileName, copied here from the reader.
        writer.openOutput(outDir.getPath(), null, false);
        copy(reader, writer);
        reader.close(false);
        writer.close(false);
        assertEquals("hello transfer", Files.readString(outDir.toPath().resolve("in.txt")));
        assertEquals(14, reader.getBytesTransferred());
        assertEquals(14, writer.getBytesTransferred());

        FileTransfer streamIn = new FileTransfer(0);
        // An input stream with an empty name gets the name "unnamedfile".
        streamIn.openInput(null, new ByteArrayInputStream("abcdef".getBytes()), "");
        assertEquals("unnamedfile", streamIn.fileName);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        FileTransfer streamOut = new FileTransfer(0);
        streamOut.openOutput(null, sink, false);
        copy(streamIn, streamOut);
        streamIn.close(false);
        assertEquals("abcdef", sink.toString());
        assertEquals(6, streamOut.bytesTransferred);
    }

    @Test
    void existingTargetWithoutOverwriteGivesError613() throws Exception {
        Files.write(dir.resolve("same.txt"), "old".getBytes());
        FileTransfer writer = new FileTransfer(0);
        writer.fileName = "same.txt";
        // same.txt already exists and overwrite is false, so opening fails with 613.
        CrmException2 e = assertThrows(CrmException2.class, () -> writer.openOutput(dir.toString(), null, false));
        assertEquals(613, e.getErrorCode());
        // With overwrite true, the file is opened and its old content is replaced.
        writer.openOutput(dir.toString(), null, true);
        writer.write("new".getBytes());
        writer.close(false);
        assertEquals("new", Files.readString(dir.resolve("same.txt")));
    }
}
