/*
 * Tests ConnectionManager's static request and response helpers on real HttpURLConnections. Before
 * each test a loopback HttpServer starts on a free port, and it is stopped after. Its single
 * handler saves the request's Content-Type and body into volatile fields and answers 200 with a
 * fixed UTF-8 JSON body. Each test then parses the captured bytes itself, URL-decoding form pairs
 * or splitting the multipart body on its boundary, and compares them with the parameters it sent.
 */
package jp.zalvano.kumatoku.manager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.zalvano.kumatoku.common.GlobalDefines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** ConnectionManager の送受信の形式(UTF-8 のフォーム、マルチパート、UTF-8 の JSON)を、ループバックの HTTP サーバーで確かめる。 */
public class ConnectionManagerTest {

    private HttpServer server;
    private URL url;
    /**
     * These are volatile because the handler writes them on the server's thread, and the test
     * thread reads them after the response has arrived.
     */
    private volatile String receivedContentType;
    private volatile byte[] receivedBody;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into url; backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                receivedContentType = exchange.getRequestHeaders().getFirst("Content-Type");
                receivedBody = readAll(exchange.getRequestBody());
                // The answer carries a non-ASCII area name, so reading it back checks that the
                // JSON reader decodes UTF-8.
                byte[] response = "{\"result\":{\"result_code\":200,\"err\":\"\"},\"area_name\":\"熊本市\"}"
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // The length is the byte count of the UTF-8 body, not its character count.
                exchange.sendResponseHeaders(200, response.length);
                exchange.getResponseBody().write(response);
                exchange.close();
            }
        });
        server.start();
        // The path /api/test is served by the "/" context.
        url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/api/test");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void apiUrlIsTheDomainPlusThePath() throws Exception {
        // The expected URL is the domain constant followed directly by the path, with no separator
        // inserted.
        assertEquals(GlobalDefines.API_DOMAIN + "api/timeline/list_sort",
                ConnectionManager.getAPIURL("api/timeline/list_sort").toString());
    }

    @Test
    public void formBodyIsUtf8UrlEncodedAndTheJsonAnswerIsRead() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // The value contains '&', '=' and non-ASCII characters; unless they are percent-encoded,
        // the pair split below would break.
        params.put("nickname", "くまモン & 友だち=1");
        // The Integer is expected as its decimal text, and the null value as an empty string.
        params.put("area", 3);
        params.put("order_id", null);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Accept", "application/json");
        // setParams is expected to hand back the same connection it was given.
        HttpURLConnection returned = ConnectionManager.setParams(con, params);
        assertSame(con, returned);
        con.connect();
        assertEquals(200, con.getResponseCode());
        JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());
        con.disconnect();

        assertEquals(200, json.getJSONObject("result").getInt("result_code"));
        assertEquals("熊本市", json.getString("area_name"));
        assertTrue(receivedContentType.startsWith("application/x-www-form-urlencoded"));
        // An encoded form body is pure ASCII, so US-ASCII decoding loses nothing.
        String body = new String(receivedBody, StandardCharsets.US_ASCII);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            // The -1 limit keeps a trailing empty value, so "order_id=" yields two elements rather
            // than one.
            String[] kv = pair.split("=", -1);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("nickname", "くまモン & 友だち=1");
        expected.put("area", "3");
        expected.put("order_id", "");
        assertEquals(expected, form);
    }

    @Test
    public void multipartHasOneTextPartPerParamAndTheFileBytes() throws Exception {
        File file = File.createTempFile("kumatoku_profile_image", ".jpg");
        file.deleteOnExit();
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 0x00, 0x0D, 0x0A, 0x2D, 0x2D, (byte) 0xFF, (byte) 0xD9};
        FileOutputStream out = new FileOutputStream(file);
        out.write(image);
        out.close();
        // LinkedHashMap keeps the parameters in insertion order, although the parsing below does
        // not depend on it.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("user_id", "5");
        params.put("nickname", "くま");

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        // Field names and files are passed as parallel arrays, here one image field alongside two
        // text parameters.
        ConnectionManager.sendMultipart(con, new String[]{"image_user"}, new File[]{file}, params);
        con.connect();
        assertEquals(200, con.getResponseCode());
        con.disconnect();

        assertTrue(receivedContentType.startsWith("multipart/form-data; boundary="));
        // Adding 9 skips the nine characters of "boundary=", so everything after it is the
        // boundary.
        String boundary = receivedContentType.substring(receivedContentType.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps every byte as one char, so the parts can be cut as text and turned back into bytes.
        String body = new String(receivedBody, StandardCharsets.ISO_8859_1);
        assertTrue(body.endsWith("--" + boundary + "--\r\n"));
        // Cutting off the closing delimiter and splitting on "--boundary" plus CRLF leaves the
        // preamble at index 0, which copyOfRange skips.
        String[] parts = body.substring(0, body.lastIndexOf("--" + boundary + "--")).split("--" + boundary + "\r\n");
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, byte[]> contents = new HashMap<String, byte[]>();
        for (String part : Arrays.copyOfRange(parts, 1, parts.length)) {
            // A part's headers end at its first blank line, so the content starts 4 characters
            // after it.
            int split = part.indexOf("\r\n\r\n");
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2); // minus the CRLF before the next boundary
            // The regex keeps only the quoted value after "; name=", which is the field name; (?s)
            // lets it match across header lines.
            String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            headers.put(name, head);
            contents.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        // Three parts are expected: two text parameters and one file.
        assertEquals(3, headers.size());
        assertEquals("5", new String(contents.get("user_id"), StandardCharsets.UTF_8));
        // Decoding this part as UTF-8 to "くま" proves the text went out as UTF-8.
        assertEquals("くま", new String(contents.get("nickname"), StandardCharsets.UTF_8));
        assertTrue(headers.get("image_user").contains("filename=\"" + file.getName() + "\""));
        assertTrue(headers.get("image_user").contains("Content-Type: image/jpeg"));
        // The file part must round-trip byte for byte, including bytes that resemble line breaks
        // and dashes.
        assertArrayEquals(image, contents.get("image_user"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int size;
        // This reads in 4 KB chunks until read returns -1 at the end of the stream.
        while ((size = in.read(buf)) != -1) {
            buffer.write(buf, 0, size);
        }
        return buffer.toByteArray();
    }
}
