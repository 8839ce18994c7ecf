/*
 * Checks the helpers under the network jobs: string replacement, HTTP requests with retries
 * against a local com.sun.net.httpserver server, line splitting with and without the Siemens path,
 * and the fallback order of localized string files. Servers are created per case on a free port
 * and stopped in finally blocks, so a failing assertion does not leave them listening.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** HttpUtil, LineReader and LocaleStrings, which the jobs rest on. */
public class HttpUtilTest {

    @Test
    public void replaceSubstitutesEveryOccurrenceAndLeavesNullAlone() {
        assertEquals("a+b+c", HttpUtil.replace("a b c", " ", "+"));
        // The pattern is a literal backslash followed by n, so escaped line breaks become real
        // ones.
        assertEquals("x\ny\n", HttpUtil.replace("x\\ny\\n", "\\n", "\n"));
        assertNull(HttpUtil.replace(null, " ", "+"));
    }

    /**
     * Answers every path with the given status and body after reading the request body, and the
     * counter shows how many attempts reached it. The length header uses body.length(), which
     * matches the byte count for the ASCII bodies used here.
     */
    static HttpServer serve(int status, String body, AtomicInteger requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void rawHeadersInTheBodyAreSkippedAndALoneZeroMeansNoData() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The body starts with its own status line and headers; the lines after the first blank
        // line are the data, and the next blank line ends it, so after is not returned.
        HttpServer server = serve(200, "HTTP/1.1 200 OK\r\nServer: x\r\n\r\nfirst\r\nsecond\r\n\r\nafter\r\n", requests);
        try {
            assertEquals(Arrays.asList("first", "second"), HttpUtil.requestWithRetry(url(server), "c=s", new String[]{"1"}, 1));
        } finally {
            server.stop(0);
        }
        // A body whose only data line is 0 gives an empty result rather than a one-element list.
        server = serve(200, "HTTP/1.1 200 OK\r\n\r\n0\r\n", requests);
        try {
            assertEquals(0, HttpUtil.requestWithRetry(url(server), "c=s", new String[]{"1"}, 1).size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFailingRequestIsTriedNTimesThenTheLastIOExceptionIsThrown() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = serve(500, "broken", requests);
        try {
            // Status 500 makes each attempt fail, so with 3 allowed attempts the server counts
            // exactly 3 requests before the IOException surfaces.
            HttpUtil.requestWithRetry(url(server), "c=s", new String[]{"1"}, 3);
            fail("no IOException");
        } catch (IOException expected) {
            assertEquals(3, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readLineEndsLinesAtCrLfAndCrLf() throws Exception {
        LineReader reader = new LineReader(new StringReader("a\rb\nc\r\nd"));
        // CR, LF and CRLF each end one line, a CRLF yields no extra empty line, and null marks the
        // end of input.
        for (String line : new String[]{"a", "b", "c", "d", null})
            assertEquals(line, reader.readLine());
        // the unbuffered way of Siemens phones tells an empty line from the end too
        reader = new LineReader(new StringReader("a\r\n\nb"));
        Field siemens = LineReader.class.getDeclaredField("isSiemens");
        siemens.setAccessible(true);
        // The flag is private and set by reflection; with it, a CRLF followed by LF reads as a and
        // then an empty line, distinct from the null at the end.
        siemens.set(reader, true);
        for (String line : new String[]{"a", "", "b", null})
            assertEquals(line, reader.readLine());
    }

    @Test
    public void stringsComeFromTheLocaleThenTheLanguageThenThePlainFileWhoseBlankLineIsPassedOver() {
        String[][] cases = {{"fr-CA", "fr_CA"}, {"fr-BE", "fr"}, {"de-DE", "plain"}};
        for (String[] c : cases) {
            // fr-CA finds a file for the full locale, fr-BE falls back to the fr file, and de-DE
            // falls back to the plain one.
            System.setProperty("microedition.locale", c[0]);
            assertEquals(c[0], c[1], LocaleStrings.getInstance("Words", false).get("word"));
        }
        // The locale is still de-DE from the loop, so this reads the plain file.
        assertEquals("blank", LocaleStrings.getInstance("Words", false).get("after"));
    }
}
