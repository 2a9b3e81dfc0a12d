/*
 * Checks that GetVersionCode.main prints exactly the version string, by capturing standard output
 * while it runs.
 */
package air.FPS.MOBILE.fpsMProduct;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class GetVersionCodeTest {
    @Test
    public void printsTheVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output goes to an auto-flushing buffer. The finally block puts the real System.out back
        // even if main throws, and trim drops the line ending before the comparison.
        System.setOut(new PrintStream(buffer, true));
        try {
            GetVersionCode.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("0.9.35", buffer.toString().trim());
    }
}
