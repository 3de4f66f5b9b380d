/*
 * Stand-in for the app's api server (api_url, port 18081), written from the app's Retrofit interfaces in
 * com.belsalin.api.* and the fields of com.belsalin.rest.response.*: every answer is HTTP 200 with "code" 200 on
 * success and another "code" on errors; HTTP 401 only for a refused access key; HTTP 403 for a refused log-in
 * (the app shows its "login failed" message only for a non-200 status). Works on the data of StubServer.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Answers each call under a lock on this object by matching the method and the joined path
 * segments: calls that need no access key are handled in route, and all others go through user,
 * which maps the key to an account or fails with 401, and then userRoute, which writes users.json
 * after every call it handles. A Fail becomes its HTTP status and body code, and a bad number
 * gives HTTP 200 with code 400. Accounts and redeem codes are read once at construction, while the
 * catalogue, areas and notifications are read again on each call. Access keys and SMS codes live
 * only in memory, and a phone's code must be confirmed before registration or a password reset
 * accepts it.
 */
class Api {
    private static final long DAY = 86_400_000L, CODE_LIFETIME = 180_000L, PERPETUAL = 4_102_444_800_000L;
    private static final String[] USER_FIELDS = {"id", "loginid", "name", "email", "phone", "parent_name",
            "birthday", "area", "area_name", "profile_img", "rewardpoints"};
    private static final String[] BOOK_FIELDS = {"bid", "title", "author", "description", "lev_idx", "ser_idx",
            "total_pages", "word_count", "cefr", "s2_audio_runtime", "start_page", "end_page", "mdr_support"};
    private static final String[] STUDY_FIELDS = {"s1c", "s2c", "s3c", "s4c", "s5c", "latest_time", "expire_time"};

    private final StubServer server;
    private final JsonArray users, codes;
    private final JsonArray outbox = new JsonArray();
    private final Map<String, Long> keys = new HashMap<>();
    private final Map<String, long[]> smsCodes = new HashMap<>();   // "verify:phone" -> {code, sent at, confirmed}
    private final SecureRandom random = new SecureRandom();

    /** An answer that ends the call: HTTP status plus body code and message. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int http, code;

        Fail(int http, int code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    Api(StubServer server) {
        this.server = server;
        users = server.read("users.json").getAsJsonArray();
        codes = server.read("redeem.json").getAsJsonArray();
    }

    void handle(StubServer.Req r) throws IOException {
        JsonObject out;
        int http = 200;
        synchronized (this) {
            try {
                out = route(r, String.join("/", r.seg));
                out.addProperty("code", 200);
                out.addProperty("message", "OK");
            } catch (Fail f) {
                http = f.http;
                out = new JsonObject();
                out.addProperty("code", f.code);
                out.addProperty("message", f.getMessage());
            } catch (NumberFormatException e) {
                out = new JsonObject();
                out.addProperty("code", 400);
                out.addProperty("message", "not a number: " + e.getMessage());
            }
        }
        StubServer.sendJson(r.ex, http, out);
    }

    private JsonObject route(StubServer.Req r, String path) throws Fail, IOException {
        String m = r.method;
        String[] s = r.seg;
        JsonObject out = new JsonObject();
        if (m.equals("POST") && path.equals("auth/login")) {
            return login(r);
        } else if (m.equals("POST") && path.equals("auth/logout")) {
            keys.remove(String.valueOf(r.get("accessKey")));
        } else if (m.equals("POST") && path.equals("auth/validate")) {
            if (findUser("loginid", need(r, "id")) != null) {
                throw new Fail(200, 409, "id already taken");
            }
        } else if (m.equals("POST") && path.equals("auth/registration")) {
            register(r);
        } else if (m.equals("POST") && (path.equals("verify/sms/send") || path.equals("password/reset/sms/send"))) {
            boolean reset = path.startsWith("password");
            if (reset && findUser("phone", need(r, "phone")) == null) {
                throw new Fail(200, 404, "no account with this phone");
            }
            long code = 100000 + random.nextInt(900000);
            smsCodes.put((reset ? "reset:" : "verify:") + need(r, "phone"), new long[]{code, System.currentTimeMillis(), 0});
            deliver("sms", r.get("phone"), "Your code is " + code);
        } else if (m.equals("POST") && (path.equals("verify/sms/confirm") || path.equals("password/reset/sms/confirm"))) {
            long[] sent = smsCodes.get((path.startsWith("password") ? "reset:" : "verify:") + need(r, "phone"));
            if (sent == null || !need(r, "code").equals(Long.toString(sent[0]))) {
                throw new Fail(200, 400, "wrong code");
            } else if (System.currentTimeMillis() - sent[1] > CODE_LIFETIME) {
                throw new Fail(200, 612, "code expired");
            }
            sent[2] = 1;
        } else if (m.equals("POST") && path.equals("password/reset")) {
            long[] sent = smsCodes.get("reset:" + need(r, "phone"));
            JsonObject u = findUser("phone", r.get("phone"));
            if (sent == null || sent[2] != 1 || u == null) {
                throw new Fail(200, 400, "phone not confirmed");
            }
            smsCodes.remove("reset:" + r.get("phone"));
            u.addProperty("password", need(r, "password"));
            keys.values().removeIf(id -> id == u.get("id").getAsLong());
            save();
        } else if (m.equals("POST") && path.equals("auth/find_id")) {
            JsonObject u = findUser("email", need(r, "email"));
            if (u == null) {
                throw new Fail(200, 404, "no account with this e-mail");
            }
            deliver("mail", r.get("email"), "Your id is " + u.get("loginid").getAsString());
        } else if (m.equals("POST") && path.equals("auth/find_password")) {
            JsonObject u = findUser("loginid", need(r, "id"));
            if (u == null || !need(r, "email").equalsIgnoreCase(str(u, "email"))) {
                throw new Fail(200, 404, "no account with this id and e-mail");
            }
            deliver("mail", r.get("email"), "Reset the password of " + r.get("id") + " with the app (phone code)");
        } else if (m.equals("POST") && path.equals("auth/find_area")) {
            out.add("areas", findAreas(need(r, "keyword")));
            out.addProperty("totalCount", out.getAsJsonArray("areas").size());
        } else if (m.equals("GET") && path.equals("sample/books")) {
            checkSampleSignature(r);
            out.add("books", sampleBooks(r));
            out.addProperty("totalCount", out.getAsJsonArray("books").size());
            out.add("expires", new JsonArray());
        } else if (m.equals("GET") && s.length == 3 && path.startsWith("sample/books/")) {
            checkSampleSignature(r);
            JsonObject book = catalogBook(s[2]);
            if (book == null || !book.has("sample") || !book.get("sample").getAsBoolean()) {
                throw new Fail(200, 404, "no such sample book");
            }
            return bookDetail(r, null, book);
        } else if (m.equals("GET") && path.equals("words/sentence")) {
            out.add("wordSentences", wordSentences(r, need(r, "word")));
            out.addProperty("totalCount", out.getAsJsonArray("wordSentences").size());
        } else {
            return userRoute(r, path, user(r));
        }
        return out;
    }

    /** Calls that need a known access key. */
    private JsonObject userRoute(StubServer.Req r, String path, JsonObject u) throws Fail, IOException {
        String m = r.method;
        String[] s = r.seg;
        JsonObject out = new JsonObject();
        if (m.equals("POST") && path.equals("auth/userinfo")) {
            out.add("user", userJson(u));
            out.addProperty("accessKey", r.get("accessKey"));
            int time = 0;
            for (JsonElement b : u.getAsJsonArray("books")) {
                time += b.getAsJsonObject().get("duration").getAsInt();
            }
            out.addProperty("totaltime", time);
            out.addProperty("totalbook", u.getAsJsonArray("books").size());
            out.addProperty("totalword", u.getAsJsonArray("words").size());
        } else if (m.equals("PUT") && path.equals("auth/change_password")) {
            if (!need(r, "password").equals(str(u, "password"))) {
                throw new Fail(200, 410, "current password wrong");
            } else if (need(r, "newPassword").equals(str(u, "password"))) {
                throw new Fail(200, 412, "new password equals the current one");
            }
            u.addProperty("password", r.get("newPassword"));
            keys.entrySet().removeIf(e -> e.getValue() == u.get("id").getAsLong() && !e.getKey().equals(r.get("accessKey")));
        } else if (m.equals("PUT") && path.equals("auth/update")) {
            u.addProperty("name", need(r, "name"));
            u.addProperty("email", r.get("email"));
            u.addProperty("birthday", Long.parseLong(need(r, "birthday")));
            u.addProperty("area", Integer.parseInt(need(r, "area")));
            u.addProperty("phone", r.get("parent_phone"));
        } else if (m.equals("POST") && path.equals("auth/update_profile")) {
            byte[] image = r.files.get("file");
            if (image == null || image.length == 0) {
                throw new Fail(200, 400, "no image");
            }
            deleteUpload(str(u, "profile_img"));
            String name = "profile/" + u.get("id").getAsLong() + "_" + System.currentTimeMillis() + ".jpg";
            u.addProperty("profile_img", upload(r, name, image));
            out.addProperty("profile_url", str(u, "profile_img"));
        } else if (m.equals("POST") && path.equals("auth/delete_profile")) {
            deleteUpload(str(u, "profile_img"));
            u.remove("profile_img");
        } else if (m.equals("GET") && path.equals("books")) {
            JsonArray books = new JsonArray(), expires = new JsonArray();
            for (JsonElement e : u.getAsJsonArray("books")) {
                JsonObject owned = e.getAsJsonObject(), book = catalogBook(str(owned, "bid"));
                if (book != null) {
                    (owned.get("expire_time").getAsLong() < System.currentTimeMillis() ? expires : books)
                            .add(bookJson(r, book, owned));
                }
            }
            out.add("books", books);
            out.add("expires", expires);
            out.addProperty("totalCount", books.size());
            out.addProperty("expireCount", expires.size());
        } else if (m.equals("GET") && s.length == 2 && s[0].equals("books")) {
            owned(u, s[1]);
            return bookDetail(r, u, catalogBook(s[1]));
        } else if (m.equals("POST") && s.length == 3 && path.startsWith("books/access/")) {
            stage(r);
            owned(u, s[2]).addProperty("latest_time", System.currentTimeMillis());
        } else if (m.equals("POST") && s.length == 2 && s[0].equals("mdr")) {
            JsonObject owned = owned(u, s[1]);
            owned.addProperty("s" + stage(r) + "c", 1);
            owned.addProperty("latest_time", System.currentTimeMillis());
        } else if (m.equals("POST") && s.length == 3 && path.startsWith("mdr/read/")) {
            JsonObject owned = owned(u, s[2]);
            owned.addProperty("duration", owned.get("duration").getAsLong() + Long.parseLong(need(r, "studytime")) / 1000);
        } else if (m.equals("POST") && s.length == 3 && path.startsWith("mdr/pronounce/")) {
            out.addProperty("sound_url", pronounce(r, u, s[2]));
        } else if (m.equals("DELETE") && s.length == 2 && s[0].equals("mdr")) {
            owned(u, s[1]);
            if (!"4".equals(r.get("target"))) {
                throw new Fail(200, 400, "unknown target");
            }
            JsonArray kept = new JsonArray();
            for (JsonElement e : u.getAsJsonArray("sentences")) {
                if (str(e.getAsJsonObject(), "bid").equals(s[1])) {
                    deleteUpload(str(e.getAsJsonObject(), "sound_url"));
                } else {
                    kept.add(e);
                }
            }
            u.add("sentences", kept);
        } else if (m.equals("GET") && (path.equals("words") || (s.length == 2 && s[0].equals("words")))) {
            JsonArray words = new JsonArray();
            for (JsonElement w : u.getAsJsonArray("words")) {
                if (s.length == 1 || s[1].equals(str(w.getAsJsonObject(), "bid"))) {
                    words.add(wordJson(w.getAsJsonObject()));
                }
            }
            out.add("words", words);
            out.addProperty("totalCount", words.size());
        } else if (m.equals("POST") && s.length == 2 && s[0].equals("words")) {
            out.add("word", addWord(u, s[1], need(r, "word").trim()));
        } else if (s.length == 2 && s[0].equals("words") && m.equals("DELETE")) {
            u.getAsJsonArray("words").remove(word(u, s[1]));
        } else if (s.length == 3 && path.startsWith("words/learn/") && (m.equals("PUT") || m.equals("DELETE"))) {
            word(u, s[2]).addProperty("memory", m.equals("PUT") ? 1 : 0);
        } else if (m.equals("GET") && path.equals("notification")) {
            // A notification about a book goes only to accounts that have the book.
            JsonArray list = new JsonArray();
            for (JsonElement e : server.read("notifications.json").getAsJsonArray()) {
                String bid = str(e.getAsJsonObject(), "bid");
                boolean mine = bid == null;
                for (JsonElement owned : u.getAsJsonArray("books")) {
                    mine |= bid != null && bid.equals(str(owned.getAsJsonObject(), "bid"));
                }
                if (mine) {
                    list.add(e);
                }
            }
            out.add("notifications", list);
            out.addProperty("totalCount", list.size());
        } else if (m.equals("POST") && path.equals("redeem")) {
            out.add("redeem", redeem(u, need(r, "redeem").trim()));
        } else {
            throw new Fail(404, 404, "no such call: " + m + " " + path);
        }
        save();
        return out;
    }

    // ---- accounts ----

    private JsonObject login(StubServer.Req r) throws Fail {
        JsonObject u = findUser("loginid", need(r, "id"));
        if (u == null || !need(r, "password").equals(str(u, "password"))) {
            throw new Fail(403, 403, "wrong id or password");
        }
        String key = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        keys.put(key, u.get("id").getAsLong());
        JsonObject out = new JsonObject();
        out.addProperty("accessKey", key);
        out.add("user", userJson(u));
        return out;
    }

    private void register(StubServer.Req r) throws Fail {
        String phone = need(r, "parent_phone");
        long[] sent = smsCodes.get("verify:" + phone);
        if (findUser("phone", phone) != null) {
            throw new Fail(200, 403, "phone already registered");
        } else if (findUser("loginid", need(r, "id")) != null) {
            throw new Fail(200, 409, "id already taken");
        } else if (sent == null || sent[2] != 1) {
            throw new Fail(200, 400, "phone not confirmed");
        }
        long id = 0;
        for (JsonElement e : users) {
            id = Math.max(id, e.getAsJsonObject().get("id").getAsLong());
        }
        JsonObject u = new JsonObject();
        u.addProperty("id", id + 1);
        u.addProperty("loginid", r.get("id"));
        u.addProperty("password", need(r, "password"));
        u.addProperty("name", need(r, "name"));
        u.addProperty("email", need(r, "email"));
        u.addProperty("phone", phone);
        u.addProperty("parent_name", r.get("parent_name"));
        u.addProperty("birthday", Long.parseLong(need(r, "birthday")));
        u.addProperty("area", Integer.parseInt(need(r, "area")));
        u.addProperty("rewardpoints", 0);
        u.add("books", new JsonArray());
        u.add("words", new JsonArray());
        u.add("sentences", new JsonArray());
        users.add(u);
        smsCodes.remove("verify:" + phone);
        save();
    }

    private JsonObject user(StubServer.Req r) throws Fail {
        Long id = keys.get(String.valueOf(r.get("accessKey")));
        JsonObject u = id == null ? null : findUser("id", Long.toString(id));
        if (u == null) {
            throw new Fail(401, 401, "access key refused");
        }
        return u;
    }

    private JsonObject findUser(String field, String value) {
        for (JsonElement e : users) {
            if (value != null && value.equalsIgnoreCase(str(e.getAsJsonObject(), field))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject userJson(JsonObject u) {
        JsonObject out = copy(u, USER_FIELDS);
        for (JsonElement a : server.read("areas.json").getAsJsonArray()) {
            if (u.has("area") && a.getAsJsonObject().get("id").getAsInt() == u.get("area").getAsInt()) {
                out.addProperty("area_name", str(a.getAsJsonObject(), "province") + " " + str(a.getAsJsonObject(), "city"));
            }
        }
        return out;
    }

    private JsonArray findAreas(String keyword) {
        JsonArray found = new JsonArray();
        for (JsonElement a : server.read("areas.json").getAsJsonArray()) {
            JsonObject o = a.getAsJsonObject();
            if ((str(o, "province") + " " + str(o, "city") + " " + str(o, "area")).toLowerCase(Locale.ROOT)
                    .contains(keyword.toLowerCase(Locale.ROOT))) {
                found.add(o);
            }
        }
        return found;
    }

    /** Writes an SMS or mail to outbox.json (the stand-in's way of sending it). */
    private void deliver(String kind, String to, String text) {
        JsonObject msg = new JsonObject();
        msg.addProperty("kind", kind);
        msg.addProperty("to", to);
        msg.addProperty("text", text);
        msg.addProperty("time", System.currentTimeMillis());
        outbox.add(msg);
        server.write("outbox.json", outbox);
        System.out.println("stub server " + kind + " to " + to + ": " + text);
    }

    /** Sample books carry headers timestamp and authorization = upper-case hex SHA-512 of the timestamp. */
    private static void checkSampleSignature(StubServer.Req r) throws Fail {
        String ts = r.header("timestamp"), auth = r.header("authorization");
        if (ts == null || !StubServer.sha512Hex(ts).equalsIgnoreCase(String.valueOf(auth))) {
            throw new Fail(200, 403, "request signature refused");
        }
    }

    // ---- books ----

    private JsonObject catalogBook(String bid) {
        for (JsonElement b : server.read("catalog.json").getAsJsonObject().getAsJsonArray("books")) {
            if (str(b.getAsJsonObject(), "bid").equals(bid)) {
                return b.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject owned(JsonObject u, String bid) throws Fail {
        for (JsonElement e : u.getAsJsonArray("books")) {
            if (str(e.getAsJsonObject(), "bid").equals(bid)) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(200, 404, "book not on this account: " + bid);
    }

    private static int stage(StubServer.Req r) throws Fail {
        int stage = Integer.parseInt(need(r, "stage"));
        if (stage < 1 || stage > 5) {
            throw new Fail(200, 400, "stage must be 1-5");
        }
        return stage;
    }

    /** A catalogue book as the app's Book: with its series and level, file URLs, and the user's state. */
    private JsonObject bookJson(StubServer.Req r, JsonObject book, JsonObject owned) {
        JsonObject out = copy(book, BOOK_FIELDS), catalog = server.read("catalog.json").getAsJsonObject();
        for (JsonElement e : catalog.getAsJsonArray("series")) {
            if (e.getAsJsonObject().get("ser_idx").equals(book.get("ser_idx"))) {
                copyInto(out, e.getAsJsonObject(), "ser_title", "cat_title", "difficult");
            }
        }
        for (JsonElement e : catalog.getAsJsonArray("levels")) {
            if (e.getAsJsonObject().get("lev_idx").equals(book.get("lev_idx"))) {
                copyInto(out, e.getAsJsonObject(), "lev_title", "level_group_idx");
            }
        }
        String files = r == null ? "" : StubServer.cmsBase(r) + "/files/", bid = str(book, "bid");
        out.addProperty("cover_img", files + bid + "/thumbnail/t_0001.png");
        out.addProperty("content_zip_url", files + bid + ".zip");
        out.addProperty("prev_game_zip_url", new File(server.dir, "files/" + bid + "_prev").isDirectory() ? files + bid + "_prev.zip" : "");
        out.addProperty("rev_game_zip_url", new File(server.dir, "files/" + bid + "_rev").isDirectory() ? files + bid + "_rev.zip" : "");
        if (owned != null) {
            copyInto(out, owned, STUDY_FIELDS);
        } else {
            out.addProperty("expire_time", PERPETUAL);
        }
        return out;
    }

    private JsonArray sampleBooks(StubServer.Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement b : server.read("catalog.json").getAsJsonObject().getAsJsonArray("books")) {
            if (b.getAsJsonObject().has("sample") && b.getAsJsonObject().get("sample").getAsBoolean()) {
                out.add(bookJson(r, b.getAsJsonObject(), null));
            }
        }
        return out;
    }

    /** BookResponse: the book, the user's study of it, its keywords, the user's recordings and words. */
    private JsonObject bookDetail(StubServer.Req r, JsonObject u, JsonObject book) throws Fail {
        JsonObject out = new JsonObject(), study = new JsonObject();
        String bid = str(book, "bid");
        JsonObject owned = u == null ? null : owned(u, bid);
        out.add("book", bookJson(r, book, owned));
        int done = 0;
        for (int i = 1; i <= 5; i++) {
            int flag = owned == null ? 0 : owned.get("s" + i + "c").getAsInt();
            study.addProperty("s" + i + "c", flag);
            done += flag;
        }
        study.addProperty("duration", owned == null ? 0 : owned.get("duration").getAsInt());
        study.addProperty("latest_time", owned == null ? 0 : owned.get("latest_time").getAsLong());
        study.addProperty("mdr", done);
        study.addProperty("game_point", 0);
        out.add("study", study);
        JsonArray keywords = keywords(r, book), sentences = new JsonArray(), words = new JsonArray();
        int memory = 0;
        if (u != null) {
            for (JsonElement e : u.getAsJsonArray("sentences")) {
                if (str(e.getAsJsonObject(), "bid").equals(bid)) {
                    sentences.add(e);
                }
            }
            for (JsonElement e : u.getAsJsonArray("words")) {
                if (bid.equals(str(e.getAsJsonObject(), "bid"))) {
                    words.add(wordJson(e.getAsJsonObject()));
                    memory += e.getAsJsonObject().get("memory").getAsInt();
                }
            }
        }
        out.add("keywords", keywords);
        out.add("sentences", sentences);
        out.add("words", words);
        out.addProperty("totalKeyword", keywords.size());
        out.addProperty("totalSentence", sentences.size());
        out.addProperty("totalWord", words.size());
        out.addProperty("memoryWord", memory);
        return out;
    }

    /** The book's keywords (word + sentence pairs) with the book, series and level titles; audio on the cms host. */
    private JsonArray keywords(StubServer.Req r, JsonObject book) {
        JsonArray out = new JsonArray();
        JsonObject titles = bookJson(null, book, null);
        for (JsonElement e : book.getAsJsonArray("keywords")) {
            JsonObject k = e.getAsJsonObject().deepCopy();
            k.addProperty("bidx", Integer.parseInt(titles.get("bid").getAsString().replaceAll("\\D", ""))); // app: int
            k.addProperty("book_title", str(titles, "title"));
            k.addProperty("ser_title", str(titles, "ser_title"));
            k.addProperty("lev_title", str(titles, "lev_title"));
            if (k.has("audio_path") && !str(k, "audio_path").startsWith("http")) {
                k.addProperty("audio_path", StubServer.cmsBase(r) + "/files/" + str(k, "audio_path"));
            }
            out.add(k);
        }
        return out;
    }

    /** Upload of a recorded sentence: kept as a file and as a Sentence of the user. */
    private String pronounce(StubServer.Req r, JsonObject u, String bid) throws Fail, IOException {
        owned(u, bid);
        byte[] audio = r.files.get("file");
        int sidx = Integer.parseInt(need(r, "sidx"));
        JsonObject keyword = null;
        for (JsonElement e : catalogBook(bid).getAsJsonArray("keywords")) {
            if (e.getAsJsonObject().get("sent_idx").getAsInt() == sidx) {
                keyword = e.getAsJsonObject();
            }
        }
        if (audio == null || audio.length == 0 || keyword == null) {
            throw new Fail(200, 400, "no recording or no such sentence");
        }
        JsonArray sentences = u.getAsJsonArray("sentences");
        for (int i = sentences.size() - 1; i >= 0; i--) {
            JsonObject old = sentences.get(i).getAsJsonObject();
            if (str(old, "bid").equals(bid) && old.get("sidx").getAsInt() == sidx) {
                deleteUpload(str(old, "sound_url"));
                sentences.remove(i);
            }
        }
        JsonObject sentence = new JsonObject();
        sentence.addProperty("sidx", sidx);
        sentence.addProperty("bid", bid);
        sentence.addProperty("sentence", str(keyword, "sentence"));
        sentence.addProperty("sound_url", upload(r, "pronounce/" + u.get("id").getAsLong() + "_" + bid + "_" + sidx
                + "_" + System.currentTimeMillis() + ".mp3", audio));
        sentence.addProperty("reg_time", System.currentTimeMillis());
        sentence.addProperty("duration", Long.parseLong(need(r, "duration")));
        sentences.add(sentence);
        return str(sentence, "sound_url");
    }

    private String upload(StubServer.Req r, String name, byte[] data) throws IOException {
        File f = new File(server.dir, "files/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return StubServer.cmsBase(r) + "/files/" + name;
    }

    private void deleteUpload(String url) {
        if (url != null && url.contains("/files/")) {
            new File(server.dir, "files/" + url.substring(url.indexOf("/files/") + 7)).delete();
        }
    }

    // ---- words ----

    private JsonObject addWord(JsonObject u, String bid, String text) throws Fail {
        if (text.isEmpty()) {
            throw new Fail(200, 400, "empty word");
        }
        int id = 0;
        for (JsonElement e : u.getAsJsonArray("words")) {
            if (str(e.getAsJsonObject(), "word").equalsIgnoreCase(text)) {
                throw new Fail(200, 702, "word already in the list");
            }
            id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
        }
        JsonObject book = catalogBook(bid), w = new JsonObject();
        w.addProperty("id", id + 1);
        w.addProperty("word", text);
        w.addProperty("memory", 0);
        w.addProperty("reg_time", System.currentTimeMillis());
        if (book != null) {
            w.addProperty("bid", bid);
            w.addProperty("title", str(book, "title"));
        }
        u.getAsJsonArray("words").add(w);
        return wordJson(w);
    }

    private static JsonObject word(JsonObject u, String id) throws Fail {
        for (JsonElement e : u.getAsJsonArray("words")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(200, 404, "no such word");
    }

    private static JsonObject wordJson(JsonObject w) {
        return copy(w, new String[]{"id", "word", "memory", "title", "reg_time"});
    }

    /** Example sentences: every catalogue keyword sentence holding the word. */
    private JsonArray wordSentences(StubServer.Req r, String word) {
        JsonArray out = new JsonArray();
        Pattern p = Pattern.compile("\\b" + Pattern.quote(word.trim()) + "\\b", Pattern.CASE_INSENSITIVE);
        for (JsonElement b : server.read("catalog.json").getAsJsonObject().getAsJsonArray("books")) {
            for (JsonElement k : keywords(r, b.getAsJsonObject())) {
                if (p.matcher(str(k.getAsJsonObject(), "sentence")).find()) {
                    out.add(copy(k.getAsJsonObject(), new String[]{"word_idx", "word", "sent_idx", "sentence",
                            "lev_title", "book_title", "ser_title", "mdr_targeted", "audio_path"}));
                }
            }
        }
        return out;
    }

    // ---- redeem codes ----

    private JsonObject redeem(JsonObject u, String text) throws Fail {
        JsonObject code = null;
        for (JsonElement e : codes) {
            if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(text)) {
                code = e.getAsJsonObject();
            }
        }
        if (code == null) {
            throw new Fail(200, 500, "invalid code");
        } else if (code.has("used_by")) {
            throw new Fail(200, 502, "code already used");
        } else if (code.get("expire_time").getAsLong() < System.currentTimeMillis()) {
            throw new Fail(200, 1001, "code expired");
        }
        for (JsonElement bid : code.getAsJsonArray("books")) {
            if (catalogBook(bid.getAsString()) == null) {
                throw new Fail(200, 503, "collection removed");
            }
        }
        JsonObject product = code.getAsJsonObject("product").deepCopy();
        long now = System.currentTimeMillis();
        boolean perpetual = product.get("is_perpetual").getAsBoolean();
        long until = perpetual ? PERPETUAL : now + code.get("days").getAsLong() * DAY;
        product.addProperty("activated_date", now);
        product.addProperty("expired_date", until);
        for (JsonElement bid : code.getAsJsonArray("books")) {
            JsonObject owned;
            try {
                owned = owned(u, bid.getAsString());
            } catch (Fail notOwned) {
                owned = new JsonObject();
                owned.addProperty("bid", bid.getAsString());
                for (String f : new String[]{"s1c", "s2c", "s3c", "s4c", "s5c", "latest_time", "duration"}) {
                    owned.addProperty(f, 0);
                }
                u.getAsJsonArray("books").add(owned);
            }
            owned.addProperty("expire_time", Math.max(until, owned.has("expire_time") ? owned.get("expire_time").getAsLong() : 0));
        }
        code.addProperty("used_by", u.get("id").getAsLong());
        code.addProperty("used_time", now);
        server.write("redeem.json", codes);
        return product;
    }

    // ---- helpers ----

    private void save() {
        server.write("users.json", users);
    }

    private static String need(StubServer.Req r, String name) throws Fail {
        String v = r.get(name);
        if (v == null || v.isEmpty()) {
            throw new Fail(200, 400, "missing " + name);
        }
        return v;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    private static JsonObject copy(JsonObject from, String[] fields) {
        JsonObject out = new JsonObject();
        copyInto(out, from, fields);
        return out;
    }

    private static void copyInto(JsonObject to, JsonObject from, String... fields) {
        for (String f : fields) {
            if (from.has(f)) {
                to.add(f, from.get(f));
            }
        }
    }
}
