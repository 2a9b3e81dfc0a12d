// Stands in for the game's download server: serves one file's bytes, with HEAD (Content-Length)
// and byte ranges ("Range: bytes=from-"), as resumable downloads expect; a test may set ignoreRange to
// have every GET answered with the whole file, as a server that ignores ranges does.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;

public final class FileHandler implements HttpHandler {
    public static volatile boolean ignoreRange;
    private final byte[] content;

    public FileHandler(byte[] content) {
        this.content = content;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the start of a Range header is read, so "bytes=100-199" is answered with byte 100
        // through the end of the file, whereas a server following the HTTP range rules would send
        // bytes 100 to 199 only.
        int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
        }
        LocalServer.reply(exchange, from > 0 ? 206 : 200, "application/octet-stream",
                Arrays.copyOfRange(content, from, content.length));
    }
}
