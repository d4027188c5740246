/*
 * API stand-in (not part of the app): a small working replacement for the app's backend, served over
 * HTTP on the loopback address. It answers the 45 POST endpoints under /api/ (form or multipart bodies,
 * JSON answers {"result":{"result_code","err"}, ...data}), the two text files under
 * /uploads/company/2x/, placeholder images under /uploads/images/ and uploaded profile images under
 * /uploads/user/. The data and rules live in Store, seeded from seed.json.
 *
 * In tests: ApiServer.start(0) (a free port), then System.setProperty("kumatoku.api.domain", server.baseUrl())
 * before GlobalDefines loads, or ApiServer.shared() which does both once per class loader.
 * Alone: mvn -q -B compile exec:java -Dexec.mainClass=standin.api.ApiServer -Dexec.args=8080
 */
package standin.api;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ApiServer {

    /** One endpoint of the Store. */
    interface Endpoint { JSONObject call(Store.Req r) throws Exception; }

    private static ApiServer shared;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final Map<String, byte[]> placeholders = new HashMap<>();
    private volatile boolean log;

    /** Starts a server with a freshly seeded store on the loopback address; port 0 takes a free port. */
    public static ApiServer start(int port) throws Exception {
        return start(port, Store.fromSeed());
    }

    public static ApiServer start(int port, Store store) throws IOException {
        return new ApiServer(port, store);
    }

    /**
     * One server per class loader for the app's tests: started on a free port the first time, with
     * the system property kumatoku.api.domain pointed at it (set it before GlobalDefines loads).
     */
    public static synchronized ApiServer shared() throws Exception {
        if (shared == null) {
            shared = start(0);
            System.setProperty("kumatoku.api.domain", shared.baseUrl());
        }
        return shared;
    }

    private ApiServer(int port, Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "api-standin"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        store.setBaseUrl(baseUrl());
        route(store);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The bound port. */
    public int port() { return http.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT/": the value for kumatoku.api.domain (GlobalDefines.API_DOMAIN). */
    public String baseUrl() { return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port() + "/"; }

    public Store store() { return store; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void route(Store s) {
        routes.put("api/application/version/check", s::versionCheck);
        routes.put("api/theme/color", s::themeColor);
        routes.put("api/maintenance", s::maintenance);
        routes.put("api/login_uuid", s::loginUuid);
        routes.put("api/user/regist_uuid", s::registUuid);
        routes.put("api/user/profile", s::profile);
        routes.put("api/user/update_nickname", s::updateProfile);
        routes.put("api/user/update_uuid", s::updateUuid);
        routes.put("api/area/list", s::areaList);
        routes.put("api/tutorial", s::tutorial);
        routes.put("api/secured", s::secured);
        routes.put("api/secured/issue", s::securedIssue);
        routes.put("api/secured/saihakkou", s::securedReissue);
        routes.put("api/secured_uuid", s::securedUuid);
        routes.put("api/user/contractant", s::contractant);
        routes.put("api/user/contractant/register", s::contractantRegister);
        routes.put("api/timeline/list_sort", s::listSort);
        routes.put("api/timeline/search_freeword", s::searchFreeword);
        routes.put("api/timeline/search_map", s::searchMap);
        routes.put("api/display/bargain", s::bargain);
        routes.put("api/coupon/rating", s::couponRating);
        routes.put("api/coupon/count", s::couponCount);
        routes.put("api/coupon/regist", s::couponUse);
        routes.put("api/coupon/comment", s::couponComments);
        routes.put("api/coupon/comment/confirm", s::reviewConfirm);
        routes.put("api/coupon/comment/regist", s::reviewRegist);
        routes.put("api/coupon/comment/delete", s::reviewDelete);
        routes.put("api/shop_coupon/list", s::shopCoupons);
        routes.put("api/regist/bookmark", s::bookmarkRegist);
        routes.put("api/regist/application", s::application);
        routes.put("api/send/notice", s::report);
        routes.put("api/android/payment/consumable", s::purchase);
        routes.put("api/android/payment/result", s::purchase);
        routes.put("api/payment/expired_coin/list", s::expiredCoinList);
        routes.put("api/payment/expired_coin/check", s::expiredCoinCheck);
        routes.put("api/notice", s::notices);
        routes.put("api/display/qa", s::questions);
        routes.put("api/regist/qa", s::questionRegist);
        routes.put("api/display/detail/qa", s::questionDetail);
        routes.put("api/regist/comment", s::commentRegist);
        routes.put("api/regist/message", s::messageRegist);
        routes.put("api/display/message", s::messageComments);
        routes.put("api/display/character", s::characters);
        routes.put("api/comment/character", s::characterComments);
        routes.put("api/count/character", s::characterTap);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "").replaceFirst("/+$", "");
            byte[] body = readAll(ex.getRequestBody());
            Endpoint ep = routes.get(path);
            if (ep != null) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    status = send(ex, 405, "text/plain; charset=utf-8", "POST only\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    status = send(ex, 200, "application/json; charset=utf-8", answer(ep, parse(ex, body)).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("uploads/company/2x/privacy_policy.txt") || path.equals("uploads/company/2x/escape_clause.txt")) {
                String key = path.endsWith("privacy_policy.txt") ? "privacy_policy" : "escape_clause";
                status = send(ex, 200, "text/plain; charset=utf-8", store.config().getString(key).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("uploads/images/") && path.endsWith(".png")) {
                status = send(ex, 200, "image/png", placeholder(path));
            } else if (store.upload(path) != null) {
                status = send(ex, 200, "image/jpeg", store.upload(path));
            } else {
                status = send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            ex.close();
        }
    }

    /** {"result":{"result_code":200,"err":""}, ...data}, or the ApiException's code, err and data. */
    private static String answer(Endpoint ep, Store.Req r) throws Exception {
        JSONObject data;
        int code = 200;
        String err = "";
        try {
            data = ep.call(r);
        } catch (Store.ApiException e) {
            data = e.data; code = e.code; err = e.getMessage();
        }
        JSONObject out = new JSONObject().put("result", new JSONObject().put("result_code", code).put("err", err));
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k, data.get(k));
        }
        return out.toString();
    }

    /** Form fields from an x-www-form-urlencoded or multipart/form-data body (file parts go to files). */
    private static Store.Req parse(HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/form-data") && b.find()) {
            byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    if (head.contains("filename=")) files.put(name.group(1), content);
                    else p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        } else {
            String form = new String(body, StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) form = query + "&" + form;
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return new Store.Req(p, files);
    }

    /** A small solid-colour PNG, its colour taken from the file name. */
    private synchronized byte[] placeholder(String path) throws IOException {
        byte[] png = placeholders.get(path);
        if (png == null) {
            BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.35f, 0.9f);
            for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            placeholders.put(path, png);
        }
        return png;
    }

    private static int send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        return status;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Standalone: java standin.api.ApiServer [port] (default 8080), on the loopback address until stopped. */
    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.log = true;
        System.out.println("API stand-in listening on " + server.baseUrl() + " (kumatoku.api.domain); Ctrl+C stops it");
        new CountDownLatch(1).await();
    }
}
