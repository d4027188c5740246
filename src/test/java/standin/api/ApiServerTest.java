/*
 * Tests of the API stand-in (stubs/standin/api): the rules the app's jobs rest on, over real HTTP.
 */
package standin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApiServerTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** POSTs a form (key, value, key, value, …) as the app does and returns the JSON answer. */
    private JSONObject post(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) { out.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) { byte[] b = new byte[4096]; for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n); }
        return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
    }

    private static int code(JSONObject json) throws Exception {
        return json.getJSONObject("result").getInt("result_code");
    }

    private JSONArray list(String category, String couponType, int start, int count) throws Exception {
        JSONObject json = post("api/timeline/list_sort", "area_id", "all", "user_id", "1", "category", category, "order_id", "0",
                "start_idx", "" + start, "record_cnt", "" + count, "coupon_type", couponType, "version_no", "1.4.0", "appli_management_id", "1");
        return code(json) == 209 ? new JSONArray() : json.getJSONArray("list");
    }

    @Test
    public void accountIsCreatedEditedAndTakenOverToANewDevice() throws Exception {
        JSONObject created = post("api/user/regist_uuid", "area", "0", "gender", "1", "birthday", "", "uuid", "old-device", "os_flg", "1");
        String userId = "" + created.getInt("user_id");
        assertEquals(200, code(post("api/login_uuid", "user_id", userId, "uuid", "old-device", "os_flg", "1")));

        post("api/user/update_nickname", "user_id", userId, "nickname", "くま", "gender", "", "birthday", "", "processing_type", "2", "area", "2", "image_user", "");
        JSONObject profile = post("api/user/profile", "user_id", userId);
        assertEquals("くま", profile.getString("nickname"));
        assertEquals(1, profile.getInt("gender"));
        assertEquals("1", profile.getString("area"));   // area 0 became 1; type 2 left it alone
        assertEquals(10, profile.getInt("age"));
        assertTrue(profile.getString("user_code").matches("\\d+"));

        String password = post("api/secured/issue", "user_id", userId, "uuid", "old-device").getString("password");
        assertTrue(password.matches("[a-zA-Z0-9]{6,12}"));
        assertTrue(code(post("api/secured_uuid", "user_code", profile.getString("user_code"), "password", "wrong1", "os_flag", "0")) != 200);
        JSONObject login = post("api/secured_uuid", "user_code", profile.getString("user_code"), "password", password, "os_flag", "0");
        assertEquals(userId, "" + login.getInt("user_id"));
        assertEquals(200, code(post("api/user/update_uuid", "user_id", userId, "uuid", "new-device")));

        assertTrue(code(post("api/login_uuid", "user_id", userId, "uuid", "old-device", "os_flg", "1")) != 200);
        assertEquals(200, code(post("api/login_uuid", "user_id", userId, "uuid", "new-device", "os_flg", "1")));
    }

    @Test
    public void timelineFiltersPagesAndShowsBookmarks() throws Exception {
        JSONArray all = list("", "0", 0, 100);
        int seen = 0;
        for (int start = 0; ; start += 3) {
            JSONArray page = list("", "0", start, 3);
            if (page.length() == 0) break;
            for (int i = 0; i < page.length(); i++) assertEquals(all.getJSONObject(seen++).getString("post_id"), page.getJSONObject(i).getString("post_id"));
        }
        assertEquals(all.length(), seen);
        assertEquals(209, code(post("api/timeline/list_sort", "area_id", "all", "user_id", "1", "category", "", "order_id", "0",
                "start_idx", "" + all.length(), "record_cnt", "20", "coupon_type", "0", "appli_management_id", "1")));

        JSONArray premium = list("", "1", 0, 100);
        assertTrue(premium.length() > 0);
        for (int i = 0; i < premium.length(); i++) assertEquals("1", premium.getJSONObject(i).getString("article_type"));
        JSONArray lunch = list("6", "0", 0, 100);
        assertTrue(lunch.length() > 0);
        for (int i = 0; i < lunch.length(); i++) assertEquals("6", lunch.getJSONObject(i).getString("category"));

        assertEquals(200, code(post("api/regist/bookmark", "user_id", "1", "post_id", "6", "article_type", "1", "status", "1")));
        JSONArray kept = list("1", "0", 0, 100);
        boolean found = false;
        for (int i = 0; i < kept.length(); i++) {
            assertEquals("1", kept.getJSONObject(i).getString("bookmark_status"));
            found |= kept.getJSONObject(i).getString("post_id").equals("6");
        }
        assertTrue(found);
        post("api/regist/bookmark", "user_id", "1", "post_id", "6", "article_type", "1", "status", "0");
        assertEquals(kept.length() - 1, list("1", "0", 0, 100).length());
    }

    @Test
    public void couponUsesAreCountedAndPremiumCouponsCostACoin() throws Exception {
        int coins = server.store().coins(1);
        assertEquals(200, code(post("api/coupon/regist", "coupon_id", "2", "user_id", "1")));   // premium, cnt_coupon 1
        assertEquals(coins - 1, server.store().coins(1));
        assertTrue(code(post("api/coupon/regist", "coupon_id", "2", "user_id", "1")) != 200);
        assertEquals(1, post("api/coupon/count", "coupon_id", "2", "user_id", "1").getJSONArray("history").length());
        assertEquals("0", post("api/display/bargain", "post_id", "2", "user_id", "1").getString("cnt_coupon_remaining"));

        JSONObject fresh = post("api/user/regist_uuid", "area", "1", "gender", "2", "birthday", "", "uuid", "u", "os_flg", "1");
        String userId = "" + fresh.getInt("user_id");
        assertTrue(code(post("api/coupon/regist", "coupon_id", "4", "user_id", userId)) != 200);   // premium, no coins
        assertEquals(200, code(post("api/coupon/regist", "coupon_id", "1", "user_id", userId)));   // normal coupon
        assertTrue(code(post("api/coupon/regist", "coupon_id", "7", "user_id", userId)) != 200);   // period over

        post("api/android/payment/consumable", "user_id", userId, "orderId", "o1", "productId", "coin_5", "purchaseState", "0", "num_of_coins", "5");
        post("api/android/payment/consumable", "user_id", userId, "orderId", "o1", "productId", "coin_5", "purchaseState", "0", "num_of_coins", "5");
        assertEquals(5, post("api/user/profile", "user_id", userId).getInt("cnt_remaining_coupon"));
        assertEquals(200, code(post("api/coupon/regist", "coupon_id", "4", "user_id", userId)));
        assertEquals(4, server.store().coins(Integer.parseInt(userId)));
    }

    @Test
    public void oneReviewPerUserPerCoupon() throws Exception {
        assertEquals(209, code(post("api/coupon/comment/confirm", "user_id", "4", "coupon_id", "5")));
        post("api/coupon/comment/regist", "user_id", "4", "coupon_id", "5", "text", "よかった", "rating", "3", "comment_id", "");
        JSONObject mine = post("api/coupon/comment/confirm", "user_id", "4", "coupon_id", "5");
        assertEquals(3, mine.getInt("rating"));
        post("api/coupon/comment/regist", "user_id", "4", "coupon_id", "5", "text", "最高", "rating", "5", "comment_id", "");
        JSONObject rating = post("api/coupon/rating", "coupon_id", "5");
        assertEquals(1, rating.getInt("comment_cnt"));
        assertEquals(5.0, rating.getDouble("rating_coupon"), 0.001);
        assertEquals(mine.getString("comment_id"), post("api/coupon/comment/confirm", "user_id", "4", "coupon_id", "5").getString("comment_id"));

        assertEquals(200, code(post("api/coupon/comment/delete", "user_id", "4", "coupon_id", "5", "comment_id", mine.getString("comment_id"))));
        assertEquals(209, code(post("api/coupon/comment", "coupon_id", "5", "start_idx", "0", "record_cnt", "20")));
        assertTrue(server.store().reviews().stream().noneMatch(r -> r.couponId == 5));
    }

    @Test
    public void specialMemberCodesAreCheckedAndUsedOnce() throws Exception {
        assertEquals(213, code(post("api/user/contractant", "code", "400002", "password", "kuma4002")));   // used
        assertEquals(214, code(post("api/user/contractant", "code", "500002", "password", "kuma5002")));   // expired
        assertTrue(code(post("api/user/contractant", "code", "400001", "password", "wrong12")) != 200);
        assertEquals(200, code(post("api/user/contractant", "code", "400001", "password", "kuma4001")));

        assertEquals(4, post("api/user/contractant/register", "user_id", "1", "code", "400001").getInt("roles"));
        assertEquals(4, post("api/user/profile", "user_id", "1").getInt("roles"));
        assertEquals(213, code(post("api/user/contractant", "code", "400001", "password", "kuma4001")));
        assertEquals(1, server.store().code("400001").usedBy);

        // user 3's membership (code 500003) ended: back to role 1, and the end is told once
        assertEquals(1, post("api/user/profile", "user_id", "3").getInt("roles"));
        assertEquals(1, post("api/payment/expired_coin/check", "user_id", "3").getInt("deadline_close"));
        assertEquals(0, post("api/payment/expired_coin/check", "user_id", "3").getInt("deadline_close"));
        assertFalse(post("api/user/profile", "user_id", "3").getBoolean("contractant_notice"));
    }
}
