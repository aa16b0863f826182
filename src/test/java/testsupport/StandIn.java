/*
 * Helpers for tests that run the HSS server on a data folder. start retries while the ports are
 * taken, write puts files into the folder, and statsFields splits a received stats line into its
 * decoded fields.
 */
package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import standin.hss.StandInHssServer;

/** The stand-in HSS server (stubs/java/standin/hss) as the tests use it: started on a data folder that they fill. */
public final class StandIn {
    private StandIn() {}

    /** Starts the stand-in on dataDir, waiting up to 3 minutes while another test run holds its ports. */
    public static StandInHssServer start(File dataDir) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                return StandInHssServer.start(dataDir);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                // Retries every 500 ms; any error other than BindException, and a BindException
                // after 180000 ms, goes straight to the caller.
                Thread.sleep(500);
            }
        }
    }

    /** Writes a file of the data folder, path relative to it, making the folders it lies in. */
    public static void write(File dataDir, String path, byte[] content) throws IOException {
        File f = new File(dataDir, path);
        // The parent always exists as a path because the file is built under dataDir, so nested
        // paths such as "a/b/c.txt" get their folders made first.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
    }

    public static void write(File dataDir, String path, String text) throws IOException {
        write(dataDir, path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The fields of a stats line the stand-in received (URL-encoded name=value pairs joined by &). */
    public static Map<String, String> statsFields(String line) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : line.split("&")) {
            int eq = pair.indexOf('=');
            // Splits at the first "=", so a value may contain more of them: "a%20b=1=2" gives "a
            // b" mapped to "1=2". A pair with no "=" makes indexOf return -1, and substring then
            // throws.
            m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }
}
