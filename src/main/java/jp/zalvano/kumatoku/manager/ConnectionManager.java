/*
 * Static helpers for HTTP calls to the API server: building the API URL, writing a request body,
 * and reading a UTF-8 JSON response. The body is written either as a URL-encoded form or as
 * multipart form data. The caller owns the HttpURLConnection, and setParams or sendMultipart must
 * run before the response is read. Each of them sets doOutput and the content type, then writes
 * and closes the output stream. getInputStreamToJSON consumes and closes the stream it is given.
 */
package jp.zalvano.kumatoku.manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import jp.zalvano.kumatoku.common.GlobalDefines;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIサーバーとの通信処理
 * 呼び出し側で openConnection / setRequestMethod / connect / disconnect を行う。
 */
public class ConnectionManager {

    /**
     * Used both for encoding text to bytes and in each Content-Type header, so the body and the
     * header name the same charset.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * Multipart framing separates headers and parts with CRLF line ends.
     */
    private static final String LINE_END = "\r\n";

    /**
     * APIのURLを取得する。
     * @param path APIのパス(先頭の"/"なし。例: "api/timeline/list_sort")
     * @return API_DOMAIN + path のURL
     * @throws MalformedURLException URLが不正な場合
     */
    public static URL getAPIURL(String path) throws MalformedURLException {
        // Plain string concatenation: no slash is added or removed between the domain and the
        // path.
        return new URL(GlobalDefines.API_DOMAIN + path);
    }

    /**
     * パラメータをフォーム形式(UTF-8でURLエンコード)で送信データに書き込む。
     * 値がnullのパラメータは空文字で送る。
     * @param connection 接続(connect前)
     * @param params パラメータ
     * @return 引数の接続
     * @throws IOException 書き込みに失敗した場合
     */
    public static HttpURLConnection setParams(HttpURLConnection connection, Map<String, ?> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // An '&' goes before every pair except the first, in the map's iteration order.
            // Example: {a=1, b="x y"} gives a=1&b=x+y, since URLEncoder turns a space into '+'.
            if (body.length() > 0) {
                body.append('&');
            }
            Object value = entry.getValue();
            body.append(URLEncoder.encode(entry.getKey(), CHARSET));
            body.append('=');
            body.append(URLEncoder.encode(value == null ? "" : value.toString(), CHARSET));
        }
        byte[] bytes = body.toString().getBytes(CHARSET);

        // doOutput and the header must be set before getOutputStream, because opening the output
        // stream commits the request headers.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(bytes);
            out.flush();
        } finally {
            // Closing the stream ends the request body; the caller reads the response from the
            // connection afterwards.
            out.close();
        }
        return connection;
    }

    /**
     * レスポンス(UTF-8のJSON)を読み込んでJSONObjectにする。
     * @param inputStream レスポンスのストリーム
     * @return レスポンスのJSON
     * @throws IOException 読み込みに失敗した場合
     * @throws JSONException JSONでない場合
     */
    public static JSONObject getInputStreamToJSON(InputStream inputStream) throws IOException, JSONException {
        // Reads the whole body into memory in 4096-byte chunks; read returns -1 only at the end of
        // the stream.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            int size;
            while ((size = inputStream.read(buf)) != -1) {
                buffer.write(buf, 0, size);
            }
        } finally {
            // The stream is closed even when reading fails.
            inputStream.close();
        }
        // Decoding runs once on the full byte array, so a multibyte UTF-8 character split across
        // two chunks still decodes correctly. A body that is not a JSON object throws
        // JSONException.
        return new JSONObject(new String(buffer.toByteArray(), CHARSET));
    }

    /**
     * パラメータとファイルをマルチパート形式(multipart/form-data)で送信データに書き込む。
     * パラメータはテキストのパート、ファイルは fileKeys[i] の名前のファイルのパートになる。
     * @param connection 接続(connect前)
     * @param fileKeys ファイルのパート名
     * @param files 送信するファイル(fileKeysと同じ並び)
     * @param params テキストのパラメータ
     * @throws IOException 書き込みに失敗した場合
     */
    public static void sendMultipart(HttpURLConnection connection, String[] fileKeys, File[] files, Map<String, ?> params) throws IOException {
        // A random boundary, with the UUID's hyphens removed, makes it unlikely that the delimiter
        // appears inside a value or inside file bytes.
        String boundary = "----KumatokuBoundary" + UUID.randomUUID().toString().replace("-", "");

        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = connection.getOutputStream();
        try {
            // テキストのパート
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                Object value = entry.getValue();
                // Each text part is a delimiter line, a disposition with the key as its name, a
                // content type, a blank line, the value and a CRLF. A null value becomes an empty
                // part body.
                writeText(out, "--" + boundary + LINE_END);
                writeText(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                writeText(out, "Content-Type: text/plain; charset=" + CHARSET + LINE_END);
                writeText(out, LINE_END);
                writeText(out, value == null ? "" : value.toString());
                writeText(out, LINE_END);
            }

            // ファイルのパート
            for (int i = 0; i < files.length; i++) {
                // Guessed from the file name's extension, e.g. photo.jpg gives image/jpeg. A name
                // with no known extension falls back to application/octet-stream.
                String contentType = URLConnection.guessContentTypeFromName(files[i].getName());
                if (contentType == null) {
                    contentType = "application/octet-stream";
                }
                writeText(out, "--" + boundary + LINE_END);
                // fileKeys is read with the same index as files, so it needs at least files.length
                // entries.
                writeText(out, "Content-Disposition: form-data; name=\"" + fileKeys[i]
                        + "\"; filename=\"" + files[i].getName() + "\"" + LINE_END);
                writeText(out, "Content-Type: " + contentType + LINE_END);
                writeText(out, LINE_END);
                // The file is streamed in 4096-byte chunks rather than loaded whole, and its input
                // stream is closed even if copying fails.
                InputStream in = new FileInputStream(files[i]);
                try {
                    byte[] buf = new byte[4096];
                    int size;
                    while ((size = in.read(buf)) != -1) {
                        out.write(buf, 0, size);
                    }
                } finally {
                    in.close();
                }
                // The CRLF after the file content ends the part before the next delimiter.
                writeText(out, LINE_END);
            }

            // The closing delimiter carries a trailing "--" and ends the multipart body.
            writeText(out, "--" + boundary + "--" + LINE_END);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Encodes a header or text piece as UTF-8 bytes straight onto the raw stream.
     */
    private static void writeText(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(CHARSET));
    }
}
