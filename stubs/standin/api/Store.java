/*
 * API stand-in (not part of the app): the in-memory store of the stand-in for the app's backend, and
 * the rules of every endpoint the app calls. It is seeded from seed.json beside this file. Each endpoint
 * method takes the posted form (Req) and answers the data keys that sit beside "result"; a non-200
 * result_code is thrown as an ApiException. ApiServer does the HTTP and the routing.
 */
package standin.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

    /** A result_code other than 200, with its err text and the data keys still sent beside it. */
    public static class ApiException extends Exception {
        public final int code;
        public final JSONObject data;
        public ApiException(int code, String err) { this(code, err, new JSONObject()); }
        public ApiException(int code, String err, JSONObject data) { super(err); this.code = code; this.data = data; }
    }

    /** One request: the form fields (text parts), the uploaded files (file parts) and the base URL. */
    public static class Req {
        public final Map<String, String> p;
        public final Map<String, byte[]> files;
        public Req(Map<String, String> p, Map<String, byte[]> files) { this.p = p; this.files = files; }
        public String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        public int i(String k, int def) { try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { return def; } }
        public double d(String k) { try { return Double.parseDouble(s(k)); } catch (NumberFormatException e) { return Double.NaN; } }
    }

    public static class User {
        public int userId, gender, area, roles, cancelFlg;
        public String uuid, osFlg = "1", userCode, password, nickname, image, birthday, missionStatus, missionStart;
        public String contractantCode = "", contractantEnd = "", subscriptionEnd = "";
        public boolean contractantNotice;
        public final List<CoinLot> coinLots = new ArrayList<>();
    }
    public static class CoinLot { public String date; public int count; CoinLot(String d, int c) { date = d; count = c; } }
    public static class Area { public int id; public String name; public final Map<Integer, String> districts = new java.util.LinkedHashMap<>(); }
    public static class Shop {
        public int shopId, districtId; public double lat, lng;
        public String name, telNo, address, shopInfo, shopUrl, image, indoorViewUrl;
    }
    public static class Article {
        public int postId, shopId, articleType, category, cntCoupon, advertise;
        public int[] requirementTypes = new int[4];
        public String date, goods, catchCopy, text, priceRegular, priceRegularUnit, priceCoupon, priceCouponUnit;
        public String periodStart, periodEnd, postedEnd, requirement, obsessiveness, applicationCatchcopy, applicationContents;
        public final List<String> images = new ArrayList<>();
    }
    public static class Code { public String code, password, expires; public int role, usedBy; }
    public static class Bookmark { public int userId, postId, articleType; }
    public static class CouponUse { public int userId, couponId; public String date; }
    public static class Review { public int commentId, couponId, userId, rating; public String text, date; }
    public static class Application { public int userId, articleId, areaId; public String email, date; }
    public static class Report { public String postId, funcId, text, date; }
    public static class Post { public int postId, userId, area, category; public String text, lat, lng, date; public final List<String> images = new ArrayList<>(); }
    public static class Comment { public int commentId, parentId, userId; public String funcId, text, date; }
    public static class Question { public int qandaId, userId, area, category, urgent; public String text, date; }
    public static class Notice { public int areaId, osType; public String title, detail, date; }
    public static class Chara {
        public int characterId, areaId, probability, level, grow; public long tapSum;
        public String name, imageVisited, imageAbsenced;
    }
    public static class Tap { public int userId, characterId, count, status; }

    private final JSONObject config;
    private final List<Area> areas = new ArrayList<>();
    private final Map<Integer, Shop> shops = new HashMap<>();
    private final Map<Integer, Article> articles = new HashMap<>();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final List<Bookmark> bookmarks = new ArrayList<>();
    private final List<CouponUse> couponUses = new ArrayList<>();
    private final List<Review> reviews = new ArrayList<>();
    private final List<Application> applications = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Question> questions = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Map<Integer, Chara> characters = new HashMap<>();
    private final Map<String, Tap> taps = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String baseUrl = "http://localhost:8080/";
    private int nextId = 1000;

    // ------------------------------------------------------------------ seed

    /** Reads seed.json from the class path (standin/api/seed.json), else from stubs/standin/api/seed.json. */
    public static Store fromSeed() throws IOException, JSONException {
        InputStream in = Store.class.getResourceAsStream("seed.json");
        if (in == null) in = new FileInputStream(new File("stubs/standin/api/seed.json"));
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return new Store(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        }
    }

    public Store(JSONObject seed) throws JSONException {
        config = seed.getJSONObject("config");
        JSONArray a = seed.getJSONArray("areas");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Area ar = new Area(); ar.id = o.getInt("prefecture_id"); ar.name = o.getString("prefecture_name");
            JSONArray ds = o.getJSONArray("districts");
            for (int j = 0; j < ds.length(); j++) ar.districts.put(ds.getJSONObject(j).getInt("district_id"), ds.getJSONObject(j).getString("district_name"));
            areas.add(ar);
        }
        a = seed.getJSONArray("shops");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Shop s = new Shop(); s.shopId = o.getInt("shop_id"); s.name = o.getString("shop_name"); s.districtId = o.getInt("district_id");
            s.lat = o.getDouble("lat"); s.lng = o.getDouble("lng"); s.telNo = o.getString("tel_no"); s.address = o.getString("address");
            s.shopInfo = o.getString("shop_info"); s.shopUrl = o.getString("shop_url"); s.image = o.getString("image");
            s.indoorViewUrl = o.getString("in_door_view_url");
            shops.put(s.shopId, s);
        }
        a = seed.getJSONArray("articles");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Article r = new Article(); r.postId = o.getInt("post_id"); r.shopId = o.getInt("shop_id");
            r.articleType = o.getInt("article_type"); r.category = o.getInt("category"); r.date = o.getString("date");
            r.goods = o.getString("goods"); r.catchCopy = o.getString("catch_copy"); r.text = o.getString("text");
            r.priceRegular = o.getString("price_regular"); r.priceRegularUnit = o.getString("price_regular_unit");
            r.priceCoupon = o.getString("price_coupon"); r.priceCouponUnit = o.getString("price_coupon_unit");
            r.periodStart = o.getString("period_start"); r.periodEnd = o.getString("period_end"); r.postedEnd = o.getString("posted_end");
            r.cntCoupon = o.getInt("cnt_coupon"); r.requirement = o.getString("requirement"); r.obsessiveness = o.getString("obsessiveness");
            r.advertise = o.getInt("advertise");
            r.applicationCatchcopy = o.optString("application_catchcopy", ""); r.applicationContents = o.optString("application_contents", "");
            JSONArray rt = o.getJSONArray("requirement_types");
            for (int j = 0; j < 4; j++) r.requirementTypes[j] = rt.getInt(j);
            JSONArray im = o.getJSONArray("images");
            for (int j = 0; j < im.length(); j++) r.images.add(im.getString(j));
            articles.put(r.postId, r);
        }
        a = seed.getJSONArray("contractant_codes");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Code c = new Code(); c.code = o.getString("code"); c.password = o.getString("password"); c.role = o.getInt("role");
            c.expires = o.getString("expires"); c.usedBy = o.getInt("used_by");
            codes.put(c.code, c);
        }
        a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User(); u.userId = o.getInt("user_id"); u.uuid = o.getString("uuid"); u.userCode = o.getString("user_code");
            u.password = o.getString("password"); u.nickname = o.getString("nickname"); u.gender = o.getInt("gender");
            u.birthday = o.getString("birthday"); u.area = o.getInt("area"); u.roles = o.getInt("roles"); u.image = o.getString("image");
            u.missionStatus = o.getString("mission_status"); u.missionStart = o.getString("mission_start");
            u.subscriptionEnd = o.optString("subscription_end", "");
            u.contractantCode = o.optString("contractant_code", "");
            if (!u.contractantCode.isEmpty()) u.contractantEnd = codes.get(u.contractantCode).expires;
            JSONArray lots = o.getJSONArray("coin_lots");
            for (int j = 0; j < lots.length(); j++) u.coinLots.add(new CoinLot(lots.getJSONObject(j).getString("date"), lots.getJSONObject(j).getInt("num_of_coins")));
            users.put(u.userId, u);
        }
        a = seed.getJSONArray("bookmarks");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Bookmark b = new Bookmark(); b.userId = o.getInt("user_id"); b.postId = o.getInt("post_id"); b.articleType = o.getInt("article_type");
            bookmarks.add(b);
        }
        a = seed.getJSONArray("coupon_uses");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            CouponUse c = new CouponUse(); c.userId = o.getInt("user_id"); c.couponId = o.getInt("coupon_id"); c.date = o.getString("date");
            couponUses.add(c);
        }
        a = seed.getJSONArray("reviews");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Review r = new Review(); r.commentId = o.getInt("comment_id"); r.couponId = o.getInt("coupon_id"); r.userId = o.getInt("user_id");
            r.rating = o.getInt("rating"); r.text = o.getString("text"); r.date = o.getString("date");
            reviews.add(r);
        }
        a = seed.getJSONArray("notices");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Notice n = new Notice(); n.areaId = o.getInt("area_id"); n.osType = o.getInt("os_type"); n.title = o.getString("title");
            n.detail = o.getString("detail"); n.date = o.getString("date");
            notices.add(n);
        }
        a = seed.getJSONArray("questions");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Question q = new Question(); q.qandaId = o.getInt("qanda_id"); q.userId = o.getInt("user_id"); q.area = 1;
            q.category = o.getInt("category"); q.urgent = o.getInt("urgent"); q.text = o.getString("text"); q.date = o.getString("date");
            questions.add(q);
        }
        a = seed.getJSONArray("comments");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Comment c = new Comment(); c.commentId = newId(); c.funcId = o.getString("func_id"); c.parentId = o.getInt("parent_id");
            c.userId = o.getInt("user_id"); c.text = o.getString("text"); c.date = o.getString("date");
            comments.add(c);
        }
        a = seed.getJSONArray("characters");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Chara c = new Chara(); c.characterId = o.getInt("character_id"); c.areaId = o.getInt("area_id"); c.name = o.getString("name");
            c.imageVisited = o.getString("image_visited"); c.imageAbsenced = o.getString("image_absenced");
            c.probability = o.getInt("probability"); c.level = o.getInt("level"); c.tapSum = o.getLong("cnt_tap_sum"); c.grow = o.getInt("grow_cnt");
            characters.put(c.characterId, c);
        }
    }

    // ------------------------------------------------------------------ accessors (for tests and the server)

    public synchronized void setBaseUrl(String base) { baseUrl = base; }
    public synchronized String baseUrl() { return baseUrl; }
    public synchronized JSONObject config() { return config; }
    public synchronized User user(int userId) { return users.get(userId); }
    public synchronized List<User> users() { return new ArrayList<>(users.values()); }
    public synchronized Article article(int postId) { return articles.get(postId); }
    public synchronized Code code(String code) { return codes.get(code); }
    public synchronized List<Bookmark> bookmarks() { return new ArrayList<>(bookmarks); }
    public synchronized List<CouponUse> couponUses() { return new ArrayList<>(couponUses); }
    public synchronized List<Review> reviews() { return new ArrayList<>(reviews); }
    public synchronized List<Application> applications() { return new ArrayList<>(applications); }
    public synchronized List<Report> reports() { return new ArrayList<>(reports); }
    public synchronized List<Post> posts() { return new ArrayList<>(posts); }
    public synchronized List<Comment> comments() { return new ArrayList<>(comments); }
    public synchronized List<Question> questions() { return new ArrayList<>(questions); }
    public synchronized List<Tap> taps() { return new ArrayList<>(taps.values()); }
    /** The coins a user holds now (unexpired coin lots). */
    public synchronized int coins(int userId) { return balance(users.get(userId)); }
    /** An uploaded file by its path under the server ("uploads/user/..."), or null. */
    public synchronized byte[] upload(String path) { return uploads.get(path); }

    // ------------------------------------------------------------------ configuration

    public synchronized JSONObject versionCheck(Req r) throws JSONException {
        return new JSONObject().put("Android_version", config.getString("Android_version"));
    }

    public synchronized JSONObject themeColor(Req r) throws JSONException {
        return new JSONObject().put("color", config.getString("color")).put("color2", config.getString("color2"));
    }

    public synchronized JSONObject maintenance(Req r) throws JSONException {
        return new JSONObject().put("status", config.getInt("maintenance_status")).put("message", config.getString("maintenance_message"));
    }

    public synchronized JSONObject areaList(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (Area a : areas) {
            JSONArray ds = new JSONArray();
            for (Map.Entry<Integer, String> d : a.districts.entrySet())
                ds.put(new JSONObject().put("district_id", "" + d.getKey()).put("district_name", d.getValue()));
            list.put(new JSONObject().put("prefecture_id", "" + a.id).put("prefecture_name", a.name).put("district_list", ds));
        }
        return new JSONObject().put("prefecture_list", list);
    }

    // ------------------------------------------------------------------ accounts

    public synchronized JSONObject registUuid(Req r) throws JSONException {
        User u = new User();
        u.userId = 1;
        for (int id : users.keySet()) u.userId = Math.max(u.userId, id + 1);
        u.uuid = r.s("uuid"); u.osFlg = r.s("os_flg");
        u.userCode = newUserCode(); u.password = ""; u.nickname = "";
        u.gender = r.i("gender", 2); u.birthday = birthday(r.s("birthday"));
        u.area = r.i("area", 1) < 1 || r.i("area", 1) > areas.size() ? 1 : r.i("area", 1);
        u.roles = 1; u.missionStatus = "00000"; u.missionStart = "00000";
        u.image = storeImage(u.userId, r.files.get("image_user"));
        users.put(u.userId, u);
        return new JSONObject().put("user_id", u.userId);
    }

    public synchronized JSONObject loginUuid(Req r) throws ApiException {
        User u = users.get(r.i("user_id", -1));
        if (u == null || !u.uuid.equals(r.s("uuid"))) throw new ApiException(401, "ユーザー情報が確認できません。");
        u.osFlg = r.s("os_flg");
        return new JSONObject();
    }

    public synchronized JSONObject profile(Req r) throws ApiException, JSONException {
        User u = userOf(r);
        return new JSONObject().put("nickname", u.nickname).put("image_user", url(u.image)).put("gender", u.gender)
                .put("birthday", u.birthday).put("point_cnt", "0").put("area", "" + u.area).put("age", ageCode(u.birthday))
                .put("roles", u.roles).put("cnt_remaining_coupon", balance(u)).put("user_code", u.userCode)
                .put("mission_status", u.missionStatus).put("mission_start", u.missionStart).put("cancel_flg", u.cancelFlg)
                .put("contractant_notice", u.contractantNotice).put("contractant_end", u.contractantEnd);
    }

    /** Changes only the field that processing_type selects: 0 birthday, 1 gender, 2 nickname, 3 image, 4 area. */
    public synchronized JSONObject updateProfile(Req r) throws ApiException {
        User u = userOf(r);
        switch (r.s("processing_type")) {
            case "0": u.birthday = birthday(r.s("birthday")); break;
            case "1": u.gender = r.i("gender", u.gender); break;
            case "2": u.nickname = r.s("nickname"); break;
            case "3": u.image = storeImage(u.userId, r.files.get("image_user")); break;
            case "4":
                int area = r.i("area", 0);
                if (area < 1 || area > areas.size()) throw new ApiException(400, "エリアが正しくありません。");
                u.area = area; break;
            default: throw new ApiException(400, "更新する項目が正しくありません。");
        }
        return new JSONObject();
    }

    public synchronized JSONObject updateUuid(Req r) throws ApiException {
        User u = userOf(r);
        if (r.s("uuid").isEmpty()) throw new ApiException(400, "端末IDがありません。");
        u.uuid = r.s("uuid");
        return new JSONObject();
    }

    /** api/secured: the user sets a transfer password of their own. */
    public synchronized JSONObject secured(Req r) throws ApiException {
        User u = userOf(r);
        if (r.s("password").isEmpty()) throw new ApiException(400, "パスワードを入力してください。");
        u.password = r.s("password");
        return new JSONObject();
    }

    /** api/secured/issue: a new transfer password for the user on the device holding it. */
    public synchronized JSONObject securedIssue(Req r) throws ApiException, JSONException {
        User u = userOf(r);
        if (!u.uuid.equals(r.s("uuid"))) throw new ApiException(401, "ユーザー情報が確認できません。");
        u.password = newPassword();
        return new JSONObject().put("password", u.password);
    }

    /** api/secured/saihakkou: a new transfer password for a user code. */
    public synchronized JSONObject securedReissue(Req r) throws ApiException, JSONException {
        User u = byUserCode(r.s("user_code"));
        if (u == null) throw new ApiException(400, "ユーザーコードが見つかりません。");
        u.password = newPassword();
        return new JSONObject().put("password", u.password);
    }

    /** api/secured_uuid: model change, the account is taken over with user code and transfer password. */
    public synchronized JSONObject securedUuid(Req r) throws ApiException, JSONException {
        User u = byUserCode(r.s("user_code"));
        if (u == null || u.password.isEmpty() || !u.password.equals(r.s("password")))
            throw new ApiException(401, "ユーザーコード、またはパスワードが間違っています。");
        return new JSONObject().put("user_id", u.userId);
    }

    /**
     * api/user/contractant: with a password (special member ID screen) checks the code: 213 used,
     * 214 expired. Without one (ID input screen) it registers the code for user_id.
     */
    public synchronized JSONObject contractant(Req r) throws ApiException, JSONException {
        if (r.p.containsKey("password")) {
            Code c = codes.get(r.s("code"));
            if (c == null || !c.password.equals(r.s("password"))) throw new ApiException(400, "IDまたはパスワードが間違っています。");
            usable(c);
            return new JSONObject();
        }
        return contractantRegister(r);
    }

    /** api/user/contractant/register: the code is used up and the user gets its role (4 or 5). */
    public synchronized JSONObject contractantRegister(Req r) throws ApiException, JSONException {
        User u = userOf(r);
        Code c = codes.get(r.s("code"));
        if (c == null) throw new ApiException(400, "IDが見つかりません。");
        usable(c);
        c.usedBy = u.userId;
        u.roles = c.role; u.contractantCode = c.code; u.contractantEnd = c.expires; u.contractantNotice = false;
        return new JSONObject().put("roles", u.roles);
    }

    private void usable(Code c) throws ApiException {
        if (c.usedBy != 0) throw new ApiException(213, "このIDは既に使用されています。");
        if (time(c.expires) < now()) throw new ApiException(214, "使用期限が過ぎています。");
    }

    // ------------------------------------------------------------------ missions

    /** api/tutorial: clear_flag 1 records progress (one coin per newly cleared mission); 0 records mission_start. */
    public synchronized JSONObject tutorial(Req r) throws ApiException, JSONException {
        User u = userOf(r);
        if ("1".equals(r.s("clear_flag"))) {
            String flag = r.s("mission_flag");
            int gained = ones(flag) - ones(u.missionStatus);
            if (flag.matches("1*0*") && flag.length() == 5 && gained > 0) {
                u.missionStatus = flag;
                addCoins(u, gained);
            }
        } else if (r.s("mission_start").matches("[01]{5}")) {
            u.missionStart = r.s("mission_start");
        }
        return new JSONObject().put("mission_status", u.missionStatus)
                .put("clear_flag", "11111".equals(u.missionStatus) ? 1 : 0).put("coupon_limit", 0);
    }

    // ------------------------------------------------------------------ timeline and search

    /** api/timeline/list_sort: category "" all, "1" the user's bookmarks, else the category id. */
    public synchronized JSONObject listSort(Req r) throws ApiException, JSONException {
        User viewer = users.get(r.i("user_id", 0));
        String category = r.s("category");
        List<Article> list = new ArrayList<>();
        for (Article a : filtered(r)) {
            if (category.equals("1") ? bookmark(viewer, a.postId) == null : !category.isEmpty() && !category.equals("" + a.category)) continue;
            list.add(a);
        }
        return page(sorted(list, r.i("order_id", 0)), r, viewer, true);
    }

    public synchronized JSONObject searchFreeword(Req r) throws ApiException, JSONException {
        User viewer = users.get(r.i("user_id", 0));
        String kw = r.s("keyword");
        List<Article> list = new ArrayList<>();
        for (Article a : filtered(r)) {
            String hay = a.goods + "\n" + a.catchCopy + "\n" + a.text + "\n" + a.applicationCatchcopy + "\n" + a.applicationContents
                    + "\n" + a.requirement + "\n" + shops.get(a.shopId).name;
            if (!kw.isEmpty() && hay.contains(kw)) list.add(a);
        }
        return page(sorted(list, r.i("order_id", 0)), r, viewer, true);
    }

    /** api/timeline/search_map: the articles within map_radius_km of the point, nearest first. */
    public synchronized JSONObject searchMap(Req r) throws JSONException {
        User viewer = users.get(r.i("user_id", 0));
        final double lat = r.d("location_latitude"), lng = r.d("location_longitude");
        double radius = config.getDouble("map_radius_km");
        List<Article> list = new ArrayList<>();
        for (Article a : filtered(r)) if (distanceKm(lat, lng, shops.get(a.shopId)) <= radius) list.add(a);
        Collections.sort(list, new Comparator<Article>() {
            public int compare(Article x, Article y) { return Double.compare(distanceKm(lat, lng, shops.get(x.shopId)), distanceKm(lat, lng, shops.get(y.shopId))); }
        });
        JSONArray out = new JSONArray();
        for (Article a : list) out.put(listItem(a, viewer, false));
        return new JSONObject().put("list", out);
    }

    /** Posted articles, filtered by the user's area (appli_management_id), the districts (area_id) and coupon_type. */
    private List<Article> filtered(Req r) {
        int pref = r.i("appli_management_id", 0);
        Set<Integer> districts = null;
        String areaId = r.s("area_id");
        if (!areaId.isEmpty() && !areaId.equals("all")) {
            districts = new HashSet<>();
            for (String d : areaId.split(",")) try { districts.add(Integer.parseInt(d.trim())); } catch (NumberFormatException ignored) { }
        }
        int couponType = r.i("coupon_type", 0);
        List<Article> out = new ArrayList<>();
        for (Article a : articles.values()) {
            Shop s = shops.get(a.shopId);
            if (time(a.postedEnd) < now()) continue;
            if (pref > 0 && prefectureOf(s.districtId) != pref) continue;
            if (districts != null && !districts.contains(s.districtId)) continue;
            if (couponType > 0 && a.articleType != couponType) continue;
            out.add(a);
        }
        return out;
    }

    /** order_id 0 newest first, 1 most bookmarked first. */
    private List<Article> sorted(List<Article> list, final int order) {
        Collections.sort(list, new Comparator<Article>() {
            public int compare(Article x, Article y) {
                if (order == 1 && bookmarkCount(x) != bookmarkCount(y)) return bookmarkCount(y) - bookmarkCount(x);
                int c = y.date.compareTo(x.date);
                return c != 0 ? c : y.postId - x.postId;
            }
        });
        return list;
    }

    private JSONObject page(List<Article> list, Req r, User viewer, boolean district) throws ApiException, JSONException {
        int start = Math.max(0, r.i("start_idx", 0)), count = Math.max(0, r.i("record_cnt", 20));
        JSONArray out = new JSONArray();
        for (int i = start; i < list.size() && i < start + count; i++) out.put(listItem(list.get(i), viewer, district));
        if (out.length() == 0) throw new ApiException(209, "データがありません。", new JSONObject().put("list", out));
        return new JSONObject().put("list", out);
    }

    private JSONObject listItem(Article a, User viewer, boolean district) throws JSONException {
        Shop s = shops.get(a.shopId);
        JSONArray images = new JSONArray();
        for (String im : a.images) images.put(url(im));
        JSONObject o = new JSONObject().put("post_id", "" + a.postId).put("category", "" + a.category)
                .put("article_type", "" + a.articleType).put("nickname", s.name).put("date", a.date).put("text", a.text)
                .put("image_user", url(s.image)).put("image", images.length() == 0 ? (Object) "" : images)
                .put("bookmark_cnt", "" + bookmarkCount(a)).put("comment_cnt", "" + reviewsOf(a.postId).size())
                .put("location_latitude", "" + s.lat).put("location_longitude", "" + s.lng).put("advertise", "" + a.advertise)
                .put("bookmark_status", bookmark(viewer, a.postId) != null ? "1" : "0").put("coupon_period", a.periodEnd)
                .put("delete_flag", "0").put("expiration", expired(a) ? "1" : "0").put("goods_name", a.goods)
                .put("regular_price", a.priceRegular).put("price_regular_unit", a.priceRegularUnit)
                .put("coupon_price", a.priceCoupon).put("price_coupon_unit", a.priceCouponUnit)
                .put("application_catchcopy", a.applicationCatchcopy).put("application_contents", a.applicationContents)
                .put("is_already_appli", viewer != null && application(viewer.userId, a.postId) != null ? "1" : "0")
                .put("in_door_view_url", s.indoorViewUrl)
                .put("is_remaining_coupon", isCoupon(a) && remaining(viewer, a) <= 0 ? "0" : "1")
                .put("rating_coupon", rating(a.postId));
        if (district) o.put("district_name", districtName(s.districtId));
        return o;
    }

    // ------------------------------------------------------------------ coupons

    /** api/display/bargain: the coupon with its shop and the viewer's remaining uses. */
    public synchronized JSONObject bargain(Req r) throws ApiException, JSONException {
        Article a = articleOf(r.i("post_id", 0));
        Shop s = shops.get(a.shopId);
        return new JSONObject().put("id", "" + a.postId).put("category", "" + a.category).put("nickname", s.name)
                .put("date", a.date).put("goods", a.goods).put("price_regular", a.priceRegular).put("price_coupon", a.priceCoupon)
                .put("price_regular_unit", a.priceRegularUnit).put("price_coupon_unit", a.priceCouponUnit)
                .put("coupon_period", a.periodStart + "," + a.periodEnd).put("requirement", a.requirement)
                .put("requirement_type_1", "" + a.requirementTypes[0]).put("requirement_type_2", "" + a.requirementTypes[1])
                .put("requirement_type_3", "" + a.requirementTypes[2]).put("requirement_type_4", "" + a.requirementTypes[3])
                .put("cnt_coupon", "" + a.cntCoupon).put("cnt_coupon_remaining", "" + remaining(users.get(r.i("user_id", 0)), a))
                .put("text", a.text).put("tel_no", s.telNo).put("address", s.address).put("shop_info", s.shopInfo)
                .put("shop_url", s.shopUrl).put("catch_copy", a.catchCopy).put("image_user", url(s.image))
                .put("shop_id", "" + s.shopId).put("obsessiveness", a.obsessiveness);
    }

    public synchronized JSONObject couponRating(Req r) throws JSONException {
        List<Review> list = reviewsOf(r.i("coupon_id", 0));
        double sum = 0;
        for (Review v : list) sum += v.rating;
        return new JSONObject().put("comment_cnt", list.size()).put("rating_coupon", list.isEmpty() ? 0 : Math.round(sum * 10 / list.size()) / 10.0);
    }

    /** api/coupon/count: the user's uses of the coupon, oldest first. */
    public synchronized JSONObject couponCount(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (CouponUse c : couponUses)
            if (c.couponId == r.i("coupon_id", 0) && c.userId == r.i("user_id", 0)) out.put(new JSONObject().put("date", c.date));
        return new JSONObject().put("history", out);
    }

    /** api/coupon/regist: uses the coupon once; a premium coupon costs a coin unless the user is role 3, 4 or 5. */
    public synchronized JSONObject couponUse(Req r) throws ApiException {
        User u = userOf(r);
        Article a = articleOf(r.i("coupon_id", 0));
        if (!isCoupon(a)) throw new ApiException(400, "クーポンではありません。");
        if (expired(a) || time(a.periodStart) > now()) throw new ApiException(400, "有効期限外のクーポンです。");
        if (remaining(u, a) <= 0) throw new ApiException(400, "このクーポンは使用済みです。");
        boolean free = u.roles == 3 || u.roles == 4 || u.roles == 5;
        if (a.articleType == 1 && !free) {
            if (balance(u) < 1) throw new ApiException(400, "コインが足りません。");
            spendCoin(u);
        }
        CouponUse c = new CouponUse(); c.userId = u.userId; c.couponId = a.postId; c.date = format(new Date(), "yyyy/MM/dd HH:mm");
        couponUses.add(c);
        return new JSONObject();
    }

    /** api/coupon/comment: the coupon's reviews, newest first; 209 when there are none (from start_idx). */
    public synchronized JSONObject couponComments(Req r) throws ApiException, JSONException {
        List<Review> list = reviewsOf(r.i("coupon_id", 0));
        Collections.sort(list, new Comparator<Review>() {
            public int compare(Review x, Review y) { int c = y.date.compareTo(x.date); return c != 0 ? c : y.commentId - x.commentId; }
        });
        JSONArray out = new JSONArray();
        int start = Math.max(0, r.i("start_idx", 0)), count = Math.max(0, r.i("record_cnt", 20));
        for (int i = start; i < list.size() && i < start + count; i++) {
            Review v = list.get(i);
            out.put(author(new JSONObject(), v.userId).put("date", v.date).put("text", v.text).put("user_id", "" + v.userId)
                    .put("rating", "" + v.rating).put("comment_id", "" + v.commentId));
        }
        if (out.length() == 0) throw new ApiException(209, "クチコミはまだありません。", new JSONObject().put("comment", out));
        return new JSONObject().put("comment", out);
    }

    public synchronized JSONObject reviewConfirm(Req r) throws ApiException, JSONException {
        User u = userOf(r);
        Review v = review(u.userId, r.i("coupon_id", 0));
        if (v == null) throw new ApiException(209, "");
        return new JSONObject().put("comment_id", "" + v.commentId).put("rating", v.rating).put("text", v.text);
    }

    /** api/coupon/comment/regist: one review per user per coupon, added or edited. */
    public synchronized JSONObject reviewRegist(Req r) throws ApiException {
        User u = userOf(r);
        Article a = articleOf(r.i("coupon_id", 0));
        Review v = review(u.userId, a.postId);
        if (!r.s("comment_id").isEmpty() && (v == null || !r.s("comment_id").equals("" + v.commentId)))
            throw new ApiException(400, "クチコミが見つかりません。");
        if (v == null) {
            v = new Review(); v.commentId = newId(); v.couponId = a.postId; v.userId = u.userId;
            reviews.add(v);
        }
        v.rating = r.i("rating", 0); v.text = r.s("text"); v.date = format(new Date(), "yyyy-MM-dd HH:mm:ss");
        return new JSONObject();
    }

    public synchronized JSONObject reviewDelete(Req r) throws ApiException {
        User u = userOf(r);
        Review v = review(u.userId, r.i("coupon_id", 0));
        if (v == null || !r.s("comment_id").equals("" + v.commentId)) throw new ApiException(400, "クチコミが見つかりません。");
        reviews.remove(v);
        return new JSONObject();
    }

    /** api/shop_coupon/list: the shop's other coupons, order 0 newest, 1 best rated; coupon_list is always sent. */
    public synchronized JSONObject shopCoupons(Req r) throws ApiException, JSONException {
        List<Article> list = new ArrayList<>();
        for (Article a : articles.values())
            if (a.shopId == r.i("shop_id", 0) && a.postId != r.i("coupon_id", 0) && isCoupon(a) && time(a.postedEnd) >= now()) list.add(a);
        final boolean byRating = r.i("order", 0) == 1;
        Collections.sort(list, new Comparator<Article>() {
            public int compare(Article x, Article y) {
                int c = byRating ? Double.compare(Double.parseDouble(rating(y.postId)), Double.parseDouble(rating(x.postId))) : 0;
                if (c == 0) c = y.date.compareTo(x.date);
                return c != 0 ? c : y.postId - x.postId;
            }
        });
        JSONArray out = new JSONArray();
        int start = Math.max(0, r.i("start_idx", 0)), count = Math.max(0, r.i("record_cnt", 20));
        for (int i = start; i < list.size() && i < start + count; i++) {
            Article a = list.get(i);
            JSONArray images = new JSONArray();
            for (String im : a.images) images.put(url(im));
            out.put(new JSONObject().put("coupon_id", "" + a.postId).put("coupon_image", images).put("advertise", "" + a.advertise)
                    .put("article_type", "" + a.articleType).put("bookmark_status", "0").put("shop_name", shops.get(a.shopId).name)
                    .put("goods_name", a.goods).put("rating_coupon", rating(a.postId)).put("bookmark_cnt", "" + bookmarkCount(a))
                    .put("comment_cnt", "" + reviewsOf(a.postId).size()).put("price_regular", a.priceRegular)
                    .put("price_regular_unit", a.priceRegularUnit).put("price_coupon", a.priceCoupon)
                    .put("price_coupon_unit", a.priceCouponUnit).put("posted_end_date", a.postedEnd).put("expiration", expired(a) ? "1" : "0"));
        }
        if (out.length() == 0) throw new ApiException(209, "クーポンがありません。", new JSONObject().put("coupon_list", out));
        return new JSONObject().put("coupon_list", out);
    }

    /** api/regist/bookmark: status 1 adds, 0 removes; article_type 0 is a user post, else an article. */
    public synchronized JSONObject bookmarkRegist(Req r) throws ApiException {
        User u = userOf(r);
        int postId = r.i("post_id", 0), type = r.i("article_type", 1);
        if (type == 0 ? post(postId) == null : !articles.containsKey(postId)) throw new ApiException(400, "記事が見つかりません。");
        Bookmark b = null;
        for (Bookmark x : bookmarks) if (x.userId == u.userId && x.postId == postId && (x.articleType == 0) == (type == 0)) b = x;
        if ("1".equals(r.s("status")) && b == null) {
            b = new Bookmark(); b.userId = u.userId; b.postId = postId; b.articleType = type;
            bookmarks.add(b);
        } else if ("0".equals(r.s("status")) && b != null) {
            bookmarks.remove(b);
        }
        return new JSONObject();
    }

    /** api/regist/application: one application per user per article. */
    public synchronized JSONObject application(Req r) throws ApiException {
        User u = userOf(r);
        Article a = articleOf(r.i("article_id", 0));
        if (application(u.userId, a.postId) != null) throw new ApiException(400, "既に応募済みです。");
        Application ap = new Application(); ap.userId = u.userId; ap.articleId = a.postId; ap.areaId = r.i("area_id", 1);
        ap.email = r.s("email"); ap.date = format(new Date(), "yyyy-MM-dd HH:mm:ss");
        applications.add(ap);
        return new JSONObject();
    }

    /** api/send/notice: a report on a post (func_id 0), a coupon (1) or a question (3). */
    public synchronized JSONObject report(Req r) {
        Report rp = new Report(); rp.postId = r.s("post_id"); rp.funcId = r.s("func_id"); rp.text = r.s("text");
        rp.date = format(new Date(), "yyyy-MM-dd HH:mm:ss");
        reports.add(rp);
        return new JSONObject();
    }

    // ------------------------------------------------------------------ coins and payments

    /**
     * api/android/payment/consumable and api/android/payment/result: a purchase report. A stand-in cannot check a
     * purchase with the store, so it refuses every report, records nothing and changes no user.
     */
    public synchronized JSONObject purchase(Req r) throws ApiException {
        throw new ApiException(400, "購入を確認できませんでした。");
    }

    /** api/payment/expired_coin/check: 1 once after the user's special membership ended. */
    public synchronized JSONObject expiredCoinCheck(Req r) throws ApiException, JSONException {
        User u = userOf(r);
        boolean close = u.contractantNotice;
        u.contractantNotice = false;
        return new JSONObject().put("deadline_close", close ? 1 : 0)
                .put("alert_title", config.getString("alert_title")).put("alert_msg", config.getString("alert_msg"));
    }

    /** api/payment/expired_coin/list: the coins held, by expiry date; 209 when none. */
    public synchronized JSONObject expiredCoinList(Req r) throws ApiException, JSONException {
        User u = userOf(r);
        JSONArray out = new JSONArray();
        for (CoinLot l : liveLots(u)) out.put(new JSONObject().put("date", l.date).put("num_of_coins", "" + l.count));
        JSONObject data = new JSONObject().put("owned_coins", balance(u)).put("deadline_list", out);
        if (out.length() == 0) throw new ApiException(209, "コインはありません。", data);
        return data;
    }

    // ------------------------------------------------------------------ notices

    public synchronized JSONObject notices(Req r) throws ApiException, JSONException {
        List<Notice> list = new ArrayList<>();
        for (Notice n : notices)
            if ((n.areaId == 0 || n.areaId == r.i("area_id", 0)) && (n.osType == 0 || n.osType == r.i("os_type", 0))) list.add(n);
        Collections.sort(list, new Comparator<Notice>() { public int compare(Notice x, Notice y) { return y.date.compareTo(x.date); } });
        JSONArray out = new JSONArray();
        for (Notice n : list) out.put(new JSONObject().put("announce_title", n.title).put("announce_detail", n.detail).put("announce_date", n.date));
        if (out.length() == 0) throw new ApiException(209, "お知らせがありません。", new JSONObject().put("announce_list", out));
        return new JSONObject().put("announce_list", out);
    }

    // ------------------------------------------------------------------ Q&A, comments, posts, characters

    /** api/display/qa: category 1 = all; newest first; 209 past the end. */
    public synchronized JSONObject questions(Req r) throws ApiException, JSONException {
        List<Question> list = new ArrayList<>();
        for (Question q : questions)
            if ((r.i("category", 1) == 1 || q.category == r.i("category", 1)) && (r.s("search_key").isEmpty() || q.text.contains(r.s("search_key")))) list.add(q);
        Collections.sort(list, new Comparator<Question>() {
            public int compare(Question x, Question y) { int c = y.date.compareTo(x.date); return c != 0 ? c : y.qandaId - x.qandaId; }
        });
        JSONArray out = new JSONArray();
        int start = Math.max(0, r.i("start_idx", 0)), count = Math.max(0, r.i("record_cnt", 20));
        for (int i = start; i < list.size() && i < start + count; i++) {
            Question q = list.get(i);
            out.put(author(new JSONObject(), q.userId).put("category", "" + q.category).put("date", q.date).put("text", q.text)
                    .put("urgent", "" + q.urgent).put("comment_cnt", "" + commentsOf("1", q.qandaId).size()).put("qanda_id", "" + q.qandaId));
        }
        if (out.length() == 0) throw new ApiException(209, "データがありません。", new JSONObject().put("qnadata", out));
        return new JSONObject().put("qnadata", out);
    }

    public synchronized JSONObject questionRegist(Req r) {
        Question q = new Question(); q.qandaId = newId(); q.userId = r.i("user_id", 0); q.area = r.i("area", 1);
        q.category = r.i("category", 7); q.urgent = r.i("level", 2); q.text = r.s("text"); q.date = format(new Date(), "yyyy-MM-dd HH:mm:ss");
        questions.add(q);
        return new JSONObject();
    }

    /** api/display/detail/qa: a question's answers, oldest first; always 200. */
    public synchronized JSONObject questionDetail(Req r) throws JSONException {
        return new JSONObject().put("comment", commentPage("1", r.i("post_id", 0), r));
    }

    /** api/regist/comment: func_id 1 answers a question, 0 comments on a post, "" on a character. */
    public synchronized JSONObject commentRegist(Req r) throws ApiException {
        String func = r.s("func_id");
        int parent = r.i("parent_id", 0);
        boolean found = func.equals("1") ? question(parent) != null : func.equals("0") ? post(parent) != null
                : func.isEmpty() && characters.containsKey(parent);
        if (!found) throw new ApiException(400, "投稿が見つかりません。");
        Comment c = new Comment(); c.commentId = newId(); c.funcId = func; c.parentId = parent; c.userId = r.i("user_id", 0);
        c.text = r.s("text"); c.date = format(new Date(), "yyyy-MM-dd HH:mm:ss");
        comments.add(c);
        return new JSONObject();
    }

    public synchronized JSONObject messageRegist(Req r) {
        Post p = new Post(); p.postId = newId(); p.userId = r.i("user_id", 0); p.area = r.i("area", 1); p.category = r.i("category", 0);
        p.text = r.s("text"); p.lat = r.s("location_latitude"); p.lng = r.s("location_longitude"); p.date = format(new Date(), "yyyy-MM-dd HH:mm:ss");
        for (int i = 1; i <= 5; i++) { String path = storeImage(p.userId, r.files.get("image_0" + i)); if (!path.isEmpty()) p.images.add(path); }
        posts.add(p);
        return new JSONObject();
    }

    /** api/display/message: a post's comments, oldest first; always 200. */
    public synchronized JSONObject messageComments(Req r) throws JSONException {
        return new JSONObject().put("comment", commentPage("0", r.i("post_id", 0), r));
    }

    public synchronized JSONObject characters(Req r) throws ApiException, JSONException {
        JSONArray out = new JSONArray();
        for (Chara c : characters.values())
            if (c.areaId == r.i("area_id", 1))
                out.put(new JSONObject().put("character_id", "" + c.characterId).put("name", c.name)
                        .put("image_visited", url(c.imageVisited)).put("image_absenced", url(c.imageAbsenced))
                        .put("probability", "" + c.probability).put("level", "" + c.level).put("cnt_tap_sum", "" + c.tapSum)
                        .put("grow_cnt", "" + c.grow));
        if (out.length() == 0) throw new ApiException(209, "キャラクターがいません。", new JSONObject().put("characters", out));
        return new JSONObject().put("characters", out);
    }

    public synchronized JSONObject characterComments(Req r) throws JSONException {
        return new JSONObject().put("comment", commentPage("", r.i("character_id", 0), r));
    }

    /** api/count/character: user_cnt_tap is the user's running count; the growth since the last report adds to the total. */
    public synchronized JSONObject characterTap(Req r) throws ApiException {
        Chara c = characters.get(r.i("character_id", 0));
        if (c == null) throw new ApiException(400, "キャラクターが見つかりません。");
        String key = r.i("user_id", 0) + ":" + c.characterId;
        Tap t = taps.get(key);
        if (t == null) { t = new Tap(); t.userId = r.i("user_id", 0); t.characterId = c.characterId; taps.put(key, t); }
        int count = Math.max(0, r.i("user_cnt_tap", 0));
        c.tapSum += Math.max(0, count - t.count);
        t.count = count; t.status = r.i("status", 0);
        return new JSONObject();
    }

    // ------------------------------------------------------------------ helpers

    /** The user named by user_id, with a monthly plan or special membership that has ended taken back to role 1. */
    private User userOf(Req r) throws ApiException {
        User u = users.get(r.i("user_id", 0));
        if (u == null) throw new ApiException(400, "ユーザーが見つかりません。");
        if (u.roles == 3 && !u.subscriptionEnd.isEmpty() && time(u.subscriptionEnd) < now()) {
            u.roles = 1; u.subscriptionEnd = "";
        }
        if ((u.roles == 4 || u.roles == 5) && !u.contractantEnd.isEmpty() && time(u.contractantEnd) < now()) {
            u.roles = 1; u.contractantNotice = true;
        }
        return u;
    }

    private Article articleOf(int id) throws ApiException {
        Article a = articles.get(id);
        if (a == null) throw new ApiException(400, "クーポンが見つかりません。");
        return a;
    }

    private User byUserCode(String code) {
        for (User u : users.values()) if (u.userCode.equals(code)) return u;
        return null;
    }

    private JSONObject author(JSONObject o, int userId) throws JSONException {
        User u = users.get(userId);
        return o.put("nickname", u == null ? "" : u.nickname).put("image_user", u == null ? "" : url(u.image))
                .put("age", "" + (u == null ? 10 : ageCode(u.birthday))).put("gender", "" + (u == null ? 2 : u.gender));
    }

    private List<Comment> commentsOf(String func, int parent) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments) if (c.funcId.equals(func) && c.parentId == parent) out.add(c);
        return out;
    }

    private JSONArray commentPage(String func, int parent, Req r) throws JSONException {
        List<Comment> list = commentsOf(func, parent);
        JSONArray out = new JSONArray();
        int start = Math.max(0, r.i("start_idx", 0)), count = Math.max(0, r.i("record_cnt", 20));
        for (int i = start; i < list.size() && i < start + count; i++)
            out.put(author(new JSONObject(), list.get(i).userId).put("date", list.get(i).date).put("text", list.get(i).text));
        return out;
    }

    private Question question(int id) { for (Question q : questions) if (q.qandaId == id) return q; return null; }
    private Post post(int id) { for (Post p : posts) if (p.postId == id) return p; return null; }

    private Application application(int userId, int articleId) {
        for (Application a : applications) if (a.userId == userId && a.articleId == articleId) return a;
        return null;
    }

    private Bookmark bookmark(User viewer, int postId) {
        if (viewer == null) return null;
        for (Bookmark b : bookmarks) if (b.userId == viewer.userId && b.postId == postId && b.articleType != 0) return b;
        return null;
    }

    private int bookmarkCount(Article a) {
        int n = 0;
        for (Bookmark b : bookmarks) if (b.postId == a.postId && b.articleType != 0) n++;
        return n;
    }

    private List<Review> reviewsOf(int couponId) {
        List<Review> out = new ArrayList<>();
        for (Review v : reviews) if (v.couponId == couponId) out.add(v);
        return out;
    }

    private Review review(int userId, int couponId) {
        for (Review v : reviews) if (v.userId == userId && v.couponId == couponId) return v;
        return null;
    }

    /** The average rating as text ("0" when there is none). */
    private String rating(int couponId) {
        List<Review> list = reviewsOf(couponId);
        if (list.isEmpty()) return "0";
        double sum = 0;
        for (Review v : list) sum += v.rating;
        return String.valueOf(Math.round(sum * 10 / list.size()) / 10.0);
    }

    private boolean isCoupon(Article a) { return a.articleType == 1 || a.articleType == 2; }
    private boolean expired(Article a) { return time(a.periodEnd) < now(); }

    private int remaining(User u, Article a) {
        int used = 0;
        if (u != null) for (CouponUse c : couponUses) if (c.userId == u.userId && c.couponId == a.postId) used++;
        return Math.max(0, a.cntCoupon - used);
    }

    /** Coin lots not yet expired (a lot is good through its date), soonest first. */
    private List<CoinLot> liveLots(User u) {
        String today = format(new Date(), "yyyy-MM-dd");
        List<CoinLot> out = new ArrayList<>();
        for (CoinLot l : u.coinLots) if (l.count > 0 && l.date.compareTo(today) >= 0) out.add(l);
        Collections.sort(out, new Comparator<CoinLot>() { public int compare(CoinLot x, CoinLot y) { return x.date.compareTo(y.date); } });
        return out;
    }

    private int balance(User u) {
        int n = 0;
        for (CoinLot l : liveLots(u)) n += l.count;
        return n;
    }

    private void addCoins(User u, int n) throws JSONException {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, config.getInt("coin_lot_days"));
        String date = format(c.getTime(), "yyyy-MM-dd");
        for (CoinLot l : u.coinLots) if (l.date.equals(date)) { l.count += n; return; }
        u.coinLots.add(new CoinLot(date, n));
    }

    private void spendCoin(User u) {
        CoinLot l = liveLots(u).get(0);
        if (--l.count == 0) u.coinLots.remove(l);
    }

    private int prefectureOf(int districtId) {
        for (Area a : areas) if (a.districts.containsKey(districtId)) return a.id;
        return 0;
    }

    private String districtName(int districtId) {
        for (Area a : areas) if (a.districts.containsKey(districtId)) return a.districts.get(districtId);
        return "";
    }

    private static double distanceKm(double lat, double lng, Shop s) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) return Double.MAX_VALUE;
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(s.lat), dp = p2 - p1, dl = Math.toRadians(s.lng - lng);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Age code: 0 under 10, 1 teens … 9 nineties and over, 10 unknown (no birthday). */
    static int ageCode(String birthday) {
        if (!birthday.matches("\\d{4}-\\d{2}-\\d{2}")) return 10;
        Calendar now = Calendar.getInstance();
        int y = Integer.parseInt(birthday.substring(0, 4)), m = Integer.parseInt(birthday.substring(5, 7)), d = Integer.parseInt(birthday.substring(8, 10));
        int age = now.get(Calendar.YEAR) - y;
        if (now.get(Calendar.MONTH) + 1 < m || (now.get(Calendar.MONTH) + 1 == m && now.get(Calendar.DAY_OF_MONTH) < d)) age--;
        return age < 0 ? 10 : Math.min(age / 10, 9);
    }

    /** A birthday as stored: "" for none, and for "9999-12-31" (the app's "clear"). */
    private static String birthday(String b) { return b.startsWith("9999") ? "" : b; }

    private static int ones(String flag) { int n = 0; for (char ch : flag.toCharArray()) if (ch == '1') n++; return n; }

    private String storeImage(int userId, byte[] jpeg) {
        if (jpeg == null || jpeg.length == 0) return "";
        String path = "uploads/user/" + userId + "_" + newId() + ".jpg";
        uploads.put(path, jpeg);
        return path;
    }

    /** An image path made absolute against this server ("" stays ""). */
    private String url(String path) {
        return path.isEmpty() || path.startsWith("http://") || path.startsWith("https://") ? path : baseUrl + path;
    }

    private String newUserCode() {
        String code;
        do code = "" + (10000000 + random.nextInt(90000000)); while (byUserCode(code) != null);
        return code;
    }

    /** 8 half-width letters and digits, at least one of each (CheckInput.checkPassword accepts it). */
    private String newPassword() {
        String letters = "abcdefghijkmnpqrstuvwxyz", digits = "23456789", all = letters + digits;
        char[] c = new char[8];
        for (int i = 0; i < c.length; i++) c[i] = all.charAt(random.nextInt(all.length()));
        c[random.nextInt(4)] = letters.charAt(random.nextInt(letters.length()));
        c[4 + random.nextInt(4)] = digits.charAt(random.nextInt(digits.length()));
        return new String(c);
    }

    private int newId() { return ++nextId; }

    private static long now() { return System.currentTimeMillis(); }

    private static long time(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    private static String format(Date d, String pattern) { return new SimpleDateFormat(pattern).format(d); }
}
