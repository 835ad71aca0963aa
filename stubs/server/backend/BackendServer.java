// Local backend replacement for the app's hosts (content/account API, parent channel, launch config): an HTTP server on 127.0.0.1 answering from catalog.json and media made in code.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every endpoint the app calls (see the README): {code,msg,data} replies with HTTP 200,
 * computed from the request and the catalog; media files with Content-Length and Range. HTTP/1.1
 * is spoken directly over a ServerSocket (one request per connection) because the JDK's
 * com.sun.net.httpserver sends "Set-cookie", and the app matches "Set-Cookie" case-sensitively.
 * Start it
 * with {@code new BackendServer(port).start()} (returns the base URL) and set the system property
 * {@code backend.url} to that URL before the app's UrlAPI class loads.
 */
public class BackendServer {

    static final int PAGE_SECONDS = 2;

    private final int port;
    private final File dataFile;
    private ServerSocket socket;
    private ExecutorService pool;
    private String base;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private JsonObject catalog;
    private final Map<Integer, Book> books = new LinkedHashMap<>();
    private final Map<Integer, BookCollection> bookCollections = new LinkedHashMap<>();
    private final Map<Integer, Story> stories = new LinkedHashMap<>();
    private final Map<Integer, StoryCollection> storyCollections = new LinkedHashMap<>();
    private final List<Object> bookEntries = new ArrayList<>();
    private final List<Object> storyEntries = new ArrayList<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mediaCache = new ConcurrentHashMap<>();
    private final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    /** SMS codes sent, by "phone/intent"; a right check moves the key to smsChecked. */
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Set<String> smsChecked = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();

    public BackendServer(int port) {
        this(port, findDataFile());
    }

    public BackendServer(int port, File dataFile) {
        this.port = port;
        this.dataFile = dataFile;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and returns the base URL, ending with "/". */
    public synchronized String start() throws IOException {
        load();
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-request");
            t.setDaemon(true);
            return t;
        });
        final ServerSocket listening = socket;
        Thread accept = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "backend-accept");
        accept.setDaemon(true);
        accept.start();
        base = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        return base;
    }

    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            pool.shutdownNow();
            socket = null;
        }
    }

    public String getBaseUrl() {
        return base;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String url = new BackendServer(port).start();
        System.out.println("Backend replacement at " + url + " (run the app with -Dbackend.url=" + url + ")");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
            // exit
        }
    }

    private static File findDataFile() {
        String prop = System.getProperty("backend.data");
        if (prop != null) {
            return new File(prop);
        }
        File local = new File("stubs/server/backend/catalog.json");
        if (local.exists()) {
            return local;
        }
        try {
            // compiled classes live in <project>/target/<dir>/
            File classes = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return new File(classes.getParentFile().getParentFile(), "stubs/server/backend/catalog.json");
        } catch (Exception e) {
            return local;
        }
    }

    // ------------------------------------------------------------------ catalog

    static class Book {
        int id, categoryId, minAge, maxAge, direction, type;
        String name, author, uploadUser;
        boolean isNew;
        List<String> pages = new ArrayList<>();
        List<Integer> optionCounts = new ArrayList<>();
        List<String> questions = new ArrayList<>();

        int extFlag() {
            return (isNew ? 1 : 0) | (questions.isEmpty() ? 0 : 16);
        }
    }

    static class BookCollection {
        int id, categoryId, minAge, maxAge;
        String name;
        boolean isNew;
        List<Integer> bookIds = new ArrayList<>();
    }

    static class Story {
        int id, categoryId, minAge, maxAge, seconds, collectId;
        String name, itemName, author;
        boolean isNew;
    }

    static class StoryCollection {
        int id, type, categoryId, minAge, maxAge;
        String name, author;
        boolean isNew;
        List<Story> items = new ArrayList<>();
    }

    static class Account {
        /** As the app sends it: AESCoder's hex of the typed password. */
        String loginName, password, nick, gender, birthday;
    }

    /** What the server keeps per cookie: profile changes, reading history, honours, uploads. */
    static class Session {
        final String sid;
        String loginName;
        final Map<String, String> profile = new ConcurrentHashMap<>();
        final Map<Integer, Map<String, Object>> reading = new LinkedHashMap<>();
        final Set<Integer> finished = new HashSet<>();
        final Map<Integer, String> honors = new LinkedHashMap<>();
        final List<String> feedback = new ArrayList<>();
        int habitCount;
        long readOrder;
        String deviceToken;

        Session(String sid) {
            this.sid = sid;
        }
    }

    private void load() throws IOException {
        catalog = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        books.clear();
        bookCollections.clear();
        stories.clear();
        storyCollections.clear();
        for (JsonElement e : catalog.getAsJsonArray("books")) {
            JsonObject o = e.getAsJsonObject();
            Book b = new Book();
            b.id = o.get("bookId").getAsInt();
            b.name = o.get("name").getAsString();
            b.author = o.get("author").getAsString();
            b.categoryId = o.get("categoryId").getAsInt();
            b.minAge = o.get("minAge").getAsInt();
            b.maxAge = o.get("maxAge").getAsInt();
            b.direction = o.get("direction").getAsInt();
            b.type = o.get("type").getAsInt();
            b.uploadUser = o.get("uploadUser").getAsString();
            b.isNew = o.get("isNew").getAsBoolean();
            for (JsonElement p : o.getAsJsonArray("pages")) {
                b.pages.add(p.getAsString());
            }
            if (o.has("questions")) {
                for (JsonElement q : o.getAsJsonArray("questions")) {
                    b.questions.add(q.getAsJsonObject().get("question").getAsString());
                    b.optionCounts.add(q.getAsJsonObject().get("options").getAsInt());
                }
            }
            books.put(b.id, b);
        }
        JsonObject bt = catalog.getAsJsonObject("bookTemplates");
        List<String> heroes = strings(bt.getAsJsonArray("heroes"));
        List<String> titles = strings(bt.getAsJsonArray("titles"));
        List<String> authors = strings(bt.getAsJsonArray("authors"));
        List<String> pageTexts = strings(bt.getAsJsonArray("pages"));
        List<JsonElement> cats = list(catalog.getAsJsonArray("bookCategories"));
        int[][] ages = {{0, 3}, {4, 6}, {7, 9}, {3, 6}};
        int first = bt.get("firstId").getAsInt();
        for (int i = 0; i < bt.get("count").getAsInt(); i++) {
            Book b = new Book();
            String hero = heroes.get(i % heroes.size());
            int round = i / heroes.size();
            b.id = first + i;
            b.name = String.format(titles.get(round % titles.size()), hero) + (round >= titles.size() ? " " + (round / titles.size() + 1) : "");
            b.author = authors.get(i % authors.size());
            b.categoryId = cats.get(i % cats.size()).getAsJsonObject().get("categoryId").getAsInt();
            b.minAge = ages[i % ages.length][0];
            b.maxAge = ages[i % ages.length][1];
            b.direction = 1;
            b.type = 1;
            b.uploadUser = "";
            b.isNew = i % 9 == 0;
            for (int p = 0; p < 3 + i % 3; p++) {
                b.pages.add(String.format(pageTexts.get(p % pageTexts.size()), hero));
            }
            if (i % 4 == 0) {
                b.questions.add(hero + "最后去了哪里？");
                b.optionCounts.add(3);
            }
            books.put(b.id, b);
        }
        for (JsonElement e : catalog.getAsJsonArray("bookCollections")) {
            JsonObject o = e.getAsJsonObject();
            BookCollection c = new BookCollection();
            c.id = o.get("collectId").getAsInt();
            c.name = o.get("name").getAsString();
            c.categoryId = o.get("categoryId").getAsInt();
            c.minAge = o.get("minAge").getAsInt();
            c.maxAge = o.get("maxAge").getAsInt();
            c.isNew = o.get("isNew").getAsBoolean();
            for (JsonElement id : o.getAsJsonArray("bookIds")) {
                c.bookIds.add(id.getAsInt());
            }
            bookCollections.put(c.id, c);
        }
        for (JsonElement e : catalog.getAsJsonArray("stories")) {
            JsonObject o = e.getAsJsonObject();
            Story s = new Story();
            s.id = o.get("storyId").getAsInt();
            s.name = o.get("name").getAsString();
            s.itemName = s.name;
            s.author = o.get("author").getAsString();
            s.categoryId = o.get("categoryId").getAsInt();
            s.minAge = o.get("minAge").getAsInt();
            s.maxAge = o.get("maxAge").getAsInt();
            s.seconds = o.get("seconds").getAsInt();
            s.isNew = o.get("isNew").getAsBoolean();
            stories.put(s.id, s);
        }
        JsonObject st = catalog.getAsJsonObject("storyTemplates");
        List<String> sHeroes = strings(st.getAsJsonArray("heroes"));
        List<String> sTitles = strings(st.getAsJsonArray("titles"));
        List<String> sAuthors = strings(st.getAsJsonArray("authors"));
        List<JsonElement> sCats = list(catalog.getAsJsonArray("storyCategories"));
        first = st.get("firstId").getAsInt();
        for (int i = 0; i < st.get("count").getAsInt(); i++) {
            Story s = new Story();
            String hero = sHeroes.get(i % sHeroes.size());
            int round = i / sHeroes.size();
            s.id = first + i;
            s.name = String.format(sTitles.get(round % sTitles.size()), hero) + (round >= sTitles.size() ? " " + (round / sTitles.size() + 1) : "");
            s.itemName = s.name;
            s.author = sAuthors.get(i % sAuthors.size());
            s.categoryId = sCats.get(i % sCats.size()).getAsJsonObject().get("categoryId").getAsInt();
            s.minAge = ages[i % ages.length][0];
            s.maxAge = ages[i % ages.length][1];
            s.seconds = 3;
            s.isNew = i % 11 == 0;
            stories.put(s.id, s);
        }
        int itemId = first + st.get("count").getAsInt() + 1000;
        for (JsonElement e : catalog.getAsJsonArray("storyCollections")) {
            JsonObject o = e.getAsJsonObject();
            StoryCollection c = new StoryCollection();
            c.id = o.get("collectId").getAsInt();
            c.name = o.get("name").getAsString();
            c.author = o.get("author").getAsString();
            c.type = o.get("type").getAsInt();
            c.categoryId = o.get("categoryId").getAsInt();
            c.minAge = o.get("minAge").getAsInt();
            c.maxAge = o.get("maxAge").getAsInt();
            c.isNew = o.get("isNew").getAsBoolean();
            int n = 1;
            for (String item : strings(o.getAsJsonArray("items"))) {
                Story s = new Story();
                s.id = itemId++;
                s.collectId = c.id;
                s.name = c.name + " " + item;
                s.itemName = "第" + n++ + "集 " + item;
                s.author = c.author;
                s.categoryId = c.categoryId;
                s.minAge = c.minAge;
                s.maxAge = c.maxAge;
                s.seconds = 3;
                c.items.add(s);
            }
            storyCollections.put(c.id, c);
        }
        // list order: collections among the first books/stories, so page 1 shows them
        bookEntries.clear();
        bookEntries.addAll(books.values());
        int at = 2;
        for (BookCollection c : bookCollections.values()) {
            bookEntries.add(Math.min(at, bookEntries.size()), c);
            at += 5;
        }
        storyEntries.clear();
        storyEntries.addAll(stories.values());
        at = 1;
        for (StoryCollection c : storyCollections.values()) {
            storyEntries.add(Math.min(at, storyEntries.size()), c);
            at += 4;
        }
        accounts.clear();
        for (JsonElement e : catalog.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.loginName = o.get("loginName").getAsString();
            a.password = o.get("password").getAsString();
            a.nick = o.get("nick").getAsString();
            a.gender = o.get("gender").getAsString();
            a.birthday = o.get("birthday").getAsString();
            accounts.put(a.loginName, a);
        }
    }

    private static List<String> strings(JsonArray a) {
        List<String> r = new ArrayList<>();
        for (JsonElement e : a) {
            r.add(e.getAsString());
        }
        return r;
    }

    private static List<JsonElement> list(JsonArray a) {
        List<JsonElement> r = new ArrayList<>();
        for (JsonElement e : a) {
            r.add(e);
        }
        return r;
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** One HTTP request and the reply being built for it. */
    static class Exchange {
        String method = "GET";
        String rawPath = "/";
        String rawQuery;
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
        int status = 404;
        String type = "text/plain; charset=utf-8";
        final List<String[]> replyHeaders = new ArrayList<>();
        byte[] reply = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    private void serve(Socket client) {
        try (Socket sock = client) {
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            Exchange ex = new Exchange();
            String[] line = readLine(in).split(" ");
            if (line.length < 2) {
                return;
            }
            ex.method = line[0];
            int q = line[1].indexOf('?');
            ex.rawPath = q < 0 ? line[1] : line[1].substring(0, q);
            ex.rawQuery = q < 0 ? null : line[1].substring(q + 1);
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    ex.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            if ("chunked".equalsIgnoreCase(ex.header("Transfer-Encoding"))) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0;
                     n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                    body.write(in.readNBytes(n));
                    readLine(in);
                }
                ex.body = body.toByteArray();
            } else if (ex.header("Content-Length") != null) {
                ex.body = in.readNBytes(Integer.parseInt(ex.header("Content-Length")));
            }
            handle(ex);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(ex.status).append(' ').append(reason(ex.status)).append("\r\n");
            head.append("Content-Type: ").append(ex.type).append("\r\n");
            head.append("Content-Length: ").append(ex.reply.length).append("\r\n");
            for (String[] h : ex.replyHeaders) {
                head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream out = sock.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (!"HEAD".equals(ex.method)) {
                out.write(ex.reply);
            }
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            default: return "Error";
        }
    }

    /** One request: path without leading "/", query and form parameters, cookie session. */
    private class Call {
        final Exchange ex;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;

        Call(Exchange ex) {
            this.ex = ex;
            this.path = ex.rawPath.replaceAll("/+", "/").replaceFirst("^/", "");
            parseForm(ex.rawQuery, params);
            body = ex.body;
            String type = ex.header("Content-Type");
            if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        String p(String name) {
            return params.get(name);
        }

        int i(String name, int dflt) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return dflt;
            }
        }

        String sid() {
            String cookie = ex.header("Cookie");
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    String t = part.trim();
                    if (t.startsWith("sid=") && t.length() > 4) {
                        return t.substring(4);
                    }
                }
            }
            return "guest";
        }

        Session session() {
            return BackendServer.this.session(sid());
        }
    }

    private Session session(String sid) {
        return sessions.computeIfAbsent(sid, Session::new);
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void handle(Exchange ex) {
        try {
            Call c = new Call(ex);
            if (c.path.startsWith("media/") && !c.path.endsWith(".json")) {
                file(c);
            } else {
                route(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void ok(Call c, Object data) {
        envelope(c, 200, "", data, null);
    }

    private void fail(Call c, int code, String msg) {
        envelope(c, code, msg, null, null);
    }

    private void envelope(Call c, int code, String msg, Object data, String cookie) {
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("code", code);
        env.put("msg", msg);
        env.put("data", data);
        if (cookie != null) {
            c.ex.replyHeaders.add(new String[]{"Set-Cookie", "sid=" + cookie + "; Path=/"});
        }
        reply(c.ex, 200, "application/json; charset=UTF-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(Exchange ex, int status, String type, byte[] bytes) {
        ex.status = status;
        ex.type = type;
        ex.reply = bytes;
    }

    /** Sends a file; honours "Range: bytes=N-" and "bytes=N-M" with 206. */
    private void sendFile(Exchange ex, String type, byte[] bytes) {
        List<String[]> h = ex.replyHeaders;
        h.add(new String[]{"Accept-Ranges", "bytes"});
        String range = ex.header("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            long total = bytes.length;
            long from, to;
            if (m.group(1).isEmpty()) {
                from = Math.max(0, total - Long.parseLong(m.group(2)));
                to = total - 1;
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(m.group(2)));
            }
            if (from >= total || from > to) {
                h.add(new String[]{"Content-Range", "bytes */" + total});
                reply(ex, 416, type, new byte[0]);
                return;
            }
            byte[] part = new byte[(int) (to - from + 1)];
            System.arraycopy(bytes, (int) from, part, 0, part.length);
            h.add(new String[]{"Content-Range", "bytes " + from + "-" + to + "/" + total});
            reply(ex, 206, type, part);
            return;
        }
        reply(ex, 200, type, bytes);
    }

    // ------------------------------------------------------------------ JSON endpoints

    private void route(Call c) {
        Session s = c.session();
        switch (c.path) {
            // --- anonymous identity, sign-in and account (stand-ins)
            case "register/getAndroidUserSequence.json": {
                String androidId = c.p("androidId") == null ? "" : c.p("androidId");
                String identifier = "A" + Integer.toHexString(androidId.hashCode());
                envelope(c, 200, "", identifier, "anon_" + identifier);
                return;
            }
            case "auth/getUserAuthToken.json": {
                String secret = c.p("clientSecretText") == null ? "" : c.p("clientSecretText");
                String identifier = secret.substring(secret.lastIndexOf(';') + 1);
                if (identifier.isEmpty()) {
                    fail(c, 400, "缺少clientSecretText");
                    return;
                }
                envelope(c, 200, "", "token-" + identifier, "anon_" + identifier);
                return;
            }
            case "auth/getUserAuthPublicKey.json":
                ok(c, "local-public-key");
                return;
            case "user/login.json": {
                String name = c.p("loginName");
                String password = c.p("password");
                if (name == null || !accounts.containsKey(name)) {
                    fail(c, 400, "该手机号还没有注册");
                } else if (password == null || password.isEmpty()) {
                    fail(c, 400, "密码不能为空");
                } else if (!password.equals(accounts.get(name).password)) {
                    fail(c, 400, "密码错误");
                } else {
                    session("user_" + name).loginName = name;
                    envelope(c, 200, "", null, "user_" + name);
                }
                return;
            }
            case "user/logout.json":
                s.loginName = null;
                ok(c, null);
                return;
            case "verifyCode/SMSCode.json":
                if (c.p("phoneNumber") == null || !c.p("phoneNumber").matches("1\\d{10}")) {
                    fail(c, 400, "手机号格式不正确");
                } else {
                    // the console stands in for the phone: the code is printed there
                    String code = String.format("%04d", random.nextInt(10000));
                    smsCodes.put(c.p("phoneNumber") + "/" + c.p("intent"), code);
                    System.out.println("短信验证码 " + c.p("phoneNumber") + " (" + c.p("intent") + "): " + code);
                    envelope(c, 200, "", null, c.sid().equals("guest") ? "sms_" + c.p("phoneNumber") : c.sid());
                }
                return;
            case "verifyCode/check.json": {
                String key = c.p("phoneNumber") + "/" + c.p("intent");
                boolean right = c.p("code") != null && smsCodes.remove(key, c.p("code"));
                if (right) {
                    smsChecked.add(key);
                }
                envelope(c, 200, "", right, c.sid());
                return;
            }
            case "register/loginNameExists.json":
                ok(c, c.p("loginName") != null && accounts.containsKey(c.p("loginName")));
                return;
            case "register/user.json": {
                String name = c.p("loginName");
                if (name == null || !name.matches("1\\d{10}") || c.p("password") == null || c.p("password").isEmpty()) {
                    fail(c, 400, "请求参数错误");
                } else if (accounts.containsKey(name)) {
                    fail(c, 406, "该手机号已注册");
                } else {
                    Account a = new Account();
                    a.loginName = name;
                    a.password = c.p("password");
                    a.nick = "宝宝";
                    a.gender = "m";
                    a.birthday = "2014-01-01";
                    accounts.put(name, a);
                    session("user_" + name).loginName = name;
                    envelope(c, 200, "", null, "user_" + name);
                }
                return;
            }
            case "user/resetPassword.json":
                if (c.p("loginName") == null || !accounts.containsKey(c.p("loginName"))) {
                    fail(c, 400, "该手机号还没有注册");
                } else if (c.p("password") == null || c.p("password").isEmpty()) {
                    fail(c, 400, "请求参数错误");
                } else if (!smsChecked.remove(c.p("loginName") + "/resetPassword")) {
                    fail(c, 403, "请先验证手机号");
                } else {
                    accounts.get(c.p("loginName")).password = c.p("password");
                    ok(c, null);
                }
                return;
            case "user/getUserInfo.json":
                ok(c, userInfo(s));
                return;
            case "user/getUserDetail.json":
                ok(c, userDetail(s));
                return;
            case "user/updateUserInfo.json":
                for (String f : new String[]{"nick", "gender", "birthday", "headUrl"}) {
                    if (c.p(f) != null) {
                        s.profile.put(f, c.p(f));
                    }
                }
                ok(c, null);
                return;
            case "user/uploadPhoto.json": {
                byte[] img = multipartFile(c, "img");
                if (img == null) {
                    fail(c, 400, "没有收到图片");
                    return;
                }
                String key = Integer.toHexString(s.sid.hashCode()) + "_" + System.currentTimeMillis();
                avatars.put(key, img);
                ok(c, base + "media/avatar/" + key + ".jpg");
                return;
            }
            case "device/addDeviceInfo.json":
            case "addDeviceInfo.json":
                s.deviceToken = c.p("deviceToken");
                ok(c, null);
                return;
            case "push/detail.json": {
                JsonObject push = find(catalog.getAsJsonArray("pushes"), "pushId", c.i("pushId", 1));
                if (push == null) {
                    fail(c, 404, "请求内容不存在");
                    return;
                }
                Map<String, Object> vo = new LinkedHashMap<>();
                vo.put("flash_type", push.get("flash_type").getAsInt());
                vo.put("flash_url", base + "media/push/" + c.i("pushId", 1) + ".png");
                vo.put("sound_url", base + "media/push/" + c.i("pushId", 1) + ".wav");
                vo.put("flash_index", push.get("flash_index").getAsInt());
                ok(c, vo);
                return;
            }
            case "habit/commitUserHabit.json": {
                try {
                    s.habitCount += JsonParser.parseString(c.p("habits")).getAsJsonArray().size();
                } catch (Exception e) {
                    fail(c, 400, "请求参数错误");
                    return;
                }
                ok(c, null);
                return;
            }
            case "feedback/commit.json":
                if (c.p("content") == null || c.p("content").trim().isEmpty()) {
                    fail(c, 400, "请求参数错误");
                } else {
                    s.feedback.add(c.p("content"));
                    ok(c, null);
                }
                return;
            case "assets/file/kadaConfigAndroid.json": {
                // raw, no envelope
                String ts = catalog.get("adTimeStamp").getAsString();
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("name", "updateLaunchADForAndroid");
                item.put("value", base + "media/ad/launch.png");
                item.put("timeStamp", ts);
                item.put("timestamp", ts);
                Map<String, Object> vo = new LinkedHashMap<>();
                vo.put("timeStamp", ts);
                vo.put("timestamp", ts);
                vo.put("data", Collections.singletonList(item));
                reply(c.ex, 200, "application/json; charset=UTF-8", gson.toJson(vo).getBytes(StandardCharsets.UTF_8));
                return;
            }
            // --- parent channel, messages
            case "media/getParentConfig.json":
                ok(c, Collections.singletonMap("zipUrl", base + "media/mom/mom.zip"));
                return;
            case "media/getCommentCount.json": {
                Map<String, Object> vo = new LinkedHashMap<>();
                vo.put("commentCount", catalog.getAsJsonArray("comments").size());
                vo.put("messageCount", catalog.getAsJsonArray("messages").size());
                ok(c, vo);
                return;
            }
            // --- books
            case "category/getList.json":
                ok(c, categories(catalog.getAsJsonArray("bookCategories"), "category"));
                return;
            case "book/getList.json":
            case "book/getTestBookList.json":
                ok(c, listEntries(c, bookEntries));
                return;
            case "book/getBookDetail.json":
            case "book/getTestBookDetail.json": {
                Book b = books.get(c.i("bookId", -1));
                if (b == null) {
                    fail(c, 404, "请求内容不存在");
                } else {
                    ok(c, bookDetail(b));
                }
                return;
            }
            case "book/getQuestionsDetail.json": {
                Book b = books.get(c.i("bookId", -1));
                if (b == null || b.questions.isEmpty()) {
                    fail(c, 404, "请求内容不存在");
                } else {
                    ok(c, questions(b));
                }
                return;
            }
            case "book/getCollectItems.json": {
                BookCollection bc = bookCollections.get(c.i("collectId", -1));
                if (bc == null) {
                    fail(c, 404, "请求内容不存在");
                    return;
                }
                Map<String, Object> vo = new LinkedHashMap<>();
                vo.put("collectId", bc.id);
                vo.put("name", bc.name);
                vo.put("bannerUrl", base + "media/banner/bookcollect_" + bc.id + ".png");
                vo.put("coverUrl", base + "media/cover/bookcollect_" + bc.id + ".png");
                List<Object> items = new ArrayList<>();
                for (int id : bc.bookIds) {
                    if (books.containsKey(id)) {
                        items.add(bookJson(books.get(id)));
                    }
                }
                vo.put("items", items);
                ok(c, vo);
                return;
            }
            case "book/search.json":
                ok(c, Collections.singletonMap("items", search(c, bookEntries)));
                return;
            case "popular/books.json": {
                List<Object> all = new ArrayList<>();
                for (JsonElement e : catalog.getAsJsonArray("popularBookIds")) {
                    Book b = books.get(e.getAsInt());
                    if (b != null) {
                        Map<String, Object> vo = bookJson(b);
                        vo.remove("pageCount");
                        all.add(vo);
                    }
                }
                ok(c, page(all, c.i("pagingNumber", 1), c.i("pagingSize", 8)));
                return;
            }
            // --- stories
            case "story/getStoryCategoryList.json":
                ok(c, categories(catalog.getAsJsonArray("storyCategories"), "storycategory"));
                return;
            case "story/getList.json":
                ok(c, listEntries(c, storyEntries));
                return;
            case "story/getCollectItems.json": {
                StoryCollection sc = storyCollections.get(c.i("collectId", -1));
                if (sc == null) {
                    fail(c, 404, "请求内容不存在");
                    return;
                }
                Map<String, Object> vo = new LinkedHashMap<>();
                vo.put("collectId", sc.id);
                vo.put("name", sc.name);
                vo.put("bannerUrl", base + "media/banner/storycollect_" + sc.id + ".png");
                vo.put("coverUrl", base + "media/cover/storycollect_" + sc.id + ".png");
                vo.put("count", sc.items.size());
                vo.put("type", sc.type);
                List<Object> items = new ArrayList<>();
                for (Story st : sc.items) {
                    items.add(storyJson(st));
                }
                vo.put("items", items);
                ok(c, vo);
                return;
            }
            case "story/getCollectList.json": {
                List<Object> out = new ArrayList<>();
                for (String id : (c.p("collectIds") == null ? "" : c.p("collectIds")).split(",")) {
                    try {
                        StoryCollection sc = storyCollections.get(Integer.parseInt(id.trim()));
                        if (sc != null) {
                            out.add(storyCollectionJson(sc));
                        }
                    } catch (NumberFormatException ignored) {
                        // not an id
                    }
                }
                ok(c, out);
                return;
            }
            case "story/search.json":
                ok(c, Collections.singletonMap("items", search(c, storyEntries)));
                return;
            // --- banners
            case "recommend/getRecommendList.json":
            case "recommend/getTestRecommendList.json": {
                List<Object> out = new ArrayList<>();
                Integer kind = c.p("kind") == null ? null : c.i("kind", 0);
                for (JsonElement e : catalog.getAsJsonArray("recommends")) {
                    JsonObject o = e.getAsJsonObject();
                    int k = o.get("kind").getAsInt();
                    if (kind == null ? k != 2 : k == kind) {
                        Map<String, Object> vo = new LinkedHashMap<>();
                        vo.put("id", o.get("id").getAsInt());
                        vo.put("kind", k);
                        vo.put("type", o.get("type").getAsInt());
                        vo.put("content", o.get("content").getAsString().replace("${base}", base));
                        vo.put("name", o.get("name").getAsString());
                        vo.put("bannerUrl", base + "media/banner/recommend_" + o.get("id").getAsInt() + ".png");
                        out.add(vo);
                    }
                }
                ok(c, out);
                return;
            }
            // --- reading history
            case "reading/complete.json": {
                Book b = books.get(c.i("bookId", -1));
                if (b == null) {
                    fail(c, 404, "请求内容不存在");
                    return;
                }
                synchronized (s) {
                    s.finished.add(b.id);
                    Map<String, Object> h = s.reading.get(b.id);
                    if (h != null) {
                        h.put("status", 2);
                    }
                }
                ok(c, null);
                return;
            }
            case "reading/commitReadBookList.json": {
                JsonArray list;
                try {
                    list = JsonParser.parseString(c.p("readBooks")).getAsJsonArray();
                } catch (Exception e) {
                    fail(c, 400, "请求参数错误");
                    return;
                }
                synchronized (s) {
                    for (JsonElement e : list) {
                        record(s, e.getAsJsonObject());
                    }
                }
                ok(c, null);
                return;
            }
            case "user/getRecentlyReadList.json": {
                List<Map<String, Object>> all;
                synchronized (s) {
                    all = new ArrayList<>();
                    for (Map<String, Object> h : s.reading.values()) {
                        all.add(new LinkedHashMap<>(h));
                    }
                }
                all.sort((a, b) -> Long.compare((Long) b.get("order"), (Long) a.get("order")));
                for (Map<String, Object> h : all) {
                    h.remove("order");
                }
                ok(c, page(new ArrayList<Object>(all), c.i("pagingNumber", 1), c.i("pagingSize", 100)));
                return;
            }
            // --- medals
            case "honor/getMedalList.json": {
                List<Object> out = new ArrayList<>();
                for (JsonElement e : catalog.getAsJsonArray("medals")) {
                    JsonObject o = e.getAsJsonObject();
                    int id = o.get("medalId").getAsInt();
                    String received;
                    synchronized (s) {
                        received = s.honors.get(id);
                    }
                    Map<String, Object> vo = new LinkedHashMap<>();
                    vo.put("medalId", id);
                    vo.put("name", o.get("name").getAsString());
                    vo.put("medalUrl", base + "media/medal/" + id + ".png");
                    vo.put("medalImgUrl", base + "media/medal/" + id + "_big.png");
                    vo.put("conditions", o.get("conditions").toString());
                    vo.put("description", o.get("description").getAsString());
                    vo.put("soundUrl", base + "media/medal/" + id + ".wav");
                    vo.put("receiveTime", received == null ? "" : received);
                    vo.put("receive", received != null);
                    out.add(vo);
                }
                ok(c, out);
                return;
            }
            case "honor/postHonor.json": {
                int id = c.i("medalId", -1);
                if (find(catalog.getAsJsonArray("medals"), "medalId", id) == null) {
                    fail(c, 404, "请求内容不存在");
                    return;
                }
                String time = c.p("receiveTime");
                synchronized (s) {
                    s.honors.put(id, time == null || time.isEmpty() ? now() : time);
                }
                ok(c, null);
                return;
            }
            default:
                if (c.path.endsWith(".json")) {
                    fail(c, 404, "请求内容不存在");
                } else {
                    reply(c.ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                }
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static JsonObject find(JsonArray a, String key, int id) {
        for (JsonElement e : a) {
            if (e.getAsJsonObject().get(key).getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private List<Object> categories(JsonArray a, String icon) {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            Map<String, Object> vo = new LinkedHashMap<>();
            vo.put("categoryId", o.get("categoryId").getAsInt());
            vo.put("categoryName", o.get("categoryName").getAsString());
            vo.put("iconUrl", base + "media/icon/" + icon + "_" + o.get("categoryId").getAsInt() + ".png");
            out.add(vo);
        }
        return out;
    }

    private static List<Object> page(List<Object> all, int number, int size) {
        if (size <= 0 || number <= 0) {
            return new ArrayList<>();
        }
        int from = (number - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** book/getList and story/getList: sourceId, or categoryId / limitAge filters with paging. */
    private List<Object> listEntries(Call c, List<Object> entries) {
        List<Object> out = new ArrayList<>();
        if (c.p("sourceId") != null) {
            int id = c.i("sourceId", -1);
            for (Object e : entries) {
                if (entryId(e) == id) {
                    out.add(entryJson(e));
                }
            }
            return out;
        }
        int category = c.i("categoryId", 0);
        int[] age = ageRange(c.p("limitAge"));
        for (Object e : entries) {
            int[] info = entryCategoryAges(e);
            if (category != 0 && info[0] != category) {
                continue;
            }
            if (age != null && (info[1] > age[1] || info[2] < age[0])) {
                continue;
            }
            out.add(e);
        }
        List<Object> paged = page(out, c.i("pagingNumber", 1), c.i("pagingSize", 60));
        List<Object> json = new ArrayList<>();
        for (Object e : paged) {
            json.add(entryJson(e));
        }
        return json;
    }

    private static int[] ageRange(String limitAge) {
        if (limitAge == null) {
            return null;
        }
        Matcher m = Pattern.compile("(\\d+)-(\\d+)").matcher(limitAge);
        return m.matches() ? new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))} : null;
    }

    /** book/search and story/search: keyWords over names and authors, start offset, rows. */
    private List<Object> search(Call c, List<Object> entries) {
        String key = c.p("keyWords") == null ? "" : c.p("keyWords").trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        if (key.isEmpty()) {
            return out;
        }
        for (Object e : entries) {
            if (entryText(e).toLowerCase(Locale.ROOT).contains(key)) {
                out.add(entryJson(e));
            }
        }
        int start = Math.max(0, c.i("start", 0));
        int rows = c.i("rows", 30);
        if (start >= out.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(out.subList(start, Math.min(out.size(), start + Math.max(0, rows))));
    }

    private static int entryId(Object e) {
        if (e instanceof Book) return ((Book) e).id;
        if (e instanceof BookCollection) return ((BookCollection) e).id;
        if (e instanceof Story) return ((Story) e).id;
        return ((StoryCollection) e).id;
    }

    private static int[] entryCategoryAges(Object e) {
        if (e instanceof Book) return new int[]{((Book) e).categoryId, ((Book) e).minAge, ((Book) e).maxAge};
        if (e instanceof BookCollection) return new int[]{((BookCollection) e).categoryId, ((BookCollection) e).minAge, ((BookCollection) e).maxAge};
        if (e instanceof Story) return new int[]{((Story) e).categoryId, ((Story) e).minAge, ((Story) e).maxAge};
        return new int[]{((StoryCollection) e).categoryId, ((StoryCollection) e).minAge, ((StoryCollection) e).maxAge};
    }

    private static String entryText(Object e) {
        if (e instanceof Book) return ((Book) e).name + " " + ((Book) e).author;
        if (e instanceof BookCollection) return ((BookCollection) e).name;
        if (e instanceof Story) return ((Story) e).name + " " + ((Story) e).author;
        StoryCollection sc = (StoryCollection) e;
        StringBuilder sb = new StringBuilder(sc.name + " " + sc.author);
        for (Story s : sc.items) {
            sb.append(' ').append(s.itemName);
        }
        return sb.toString();
    }

    /** A list entry: BookVO / StoryVO, {type:1, book|story} or {type:2, collection}. */
    private Map<String, Object> entryJson(Object e) {
        Map<String, Object> vo = new LinkedHashMap<>();
        if (e instanceof Book) {
            vo.put("type", 1);
            vo.put("book", bookJson((Book) e));
        } else if (e instanceof BookCollection) {
            BookCollection bc = (BookCollection) e;
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("collectId", bc.id);
            c.put("name", bc.name);
            c.put("coverUrl", base + "media/cover/bookcollect_" + bc.id + ".png");
            c.put("minAge", bc.minAge);
            c.put("maxAge", bc.maxAge);
            c.put("extFlag", bc.isNew ? 1 : 0);
            vo.put("type", 2);
            vo.put("collection", c);
        } else if (e instanceof Story) {
            vo.put("type", 1);
            vo.put("story", storyJson((Story) e));
        } else {
            vo.put("type", 2);
            vo.put("collection", storyCollectionJson((StoryCollection) e));
        }
        return vo;
    }

    private Map<String, Object> bookJson(Book b) {
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("bookId", b.id);
        vo.put("name", b.name);
        vo.put("coverUrl", base + "media/cover/book_" + b.id + ".png");
        vo.put("author", b.author);
        vo.put("minAge", b.minAge);
        vo.put("maxAge", b.maxAge);
        vo.put("extFlag", b.extFlag());
        vo.put("direction", b.direction);
        vo.put("type", b.type);
        vo.put("uploadUser", b.uploadUser);
        vo.put("pageCount", b.pages.size());
        return vo;
    }

    private Map<String, Object> storyJson(Story s) {
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("storyId", s.id);
        vo.put("name", s.name);
        vo.put("itemName", s.itemName);
        vo.put("coverUrl", base + "media/cover/story_" + s.id + ".png");
        vo.put("soundUrl", base + "media/story/" + s.id + ".wav");
        vo.put("author", s.author);
        vo.put("minAge", s.minAge);
        vo.put("maxAge", s.maxAge);
        vo.put("extFlag", s.isNew ? 1 : 0);
        return vo;
    }

    private Map<String, Object> storyCollectionJson(StoryCollection sc) {
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("collectId", sc.id);
        vo.put("name", sc.name);
        vo.put("coverUrl", base + "media/cover/storycollect_" + sc.id + ".png");
        vo.put("author", sc.author);
        vo.put("minAge", sc.minAge);
        vo.put("maxAge", sc.maxAge);
        vo.put("count", sc.items.size());
        vo.put("type", sc.type);
        vo.put("extFlag", sc.isNew ? 1 : 0);
        return vo;
    }

    /** BookDetailInfo: the BookInfo keys plus soundUrl, width, height and pages. */
    private Map<String, Object> bookDetail(Book b) {
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("id", b.id);
        vo.putAll(bookJson(b));
        vo.put("infoType", 1);
        vo.put("isNew", b.isNew);
        vo.put("soundUrl", base + "media/book/" + b.id + "/sound.wav");
        vo.put("width", "1024");
        vo.put("height", "768");
        List<Object> pages = new ArrayList<>();
        for (int i = 0; i < b.pages.size(); i++) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("pageIndex", i + 1);
            p.put("imgUrl", base + "media/book/" + b.id + "/page_" + (i + 1) + ".png");
            p.put("pageSoundUrl", base + "media/book/" + b.id + "/page_" + (i + 1) + ".wav");
            p.put("text", b.pages.get(i));
            p.put("soundBegin", String.valueOf(i * PAGE_SECONDS * 1000));
            p.put("soundEnd", String.valueOf((i + 1) * PAGE_SECONDS * 1000));
            p.put("beforeStop", 0);
            p.put("endStop", 0);
            pages.add(p);
        }
        vo.put("pages", pages);
        return vo;
    }

    private Map<String, Object> questions(Book b) {
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("bookId", b.id);
        List<Object> qs = new ArrayList<>();
        for (int q = 0; q < b.questions.size(); q++) {
            int qid = b.id * 10 + q + 1;
            String dir = base + "media/question/" + b.id + "/" + qid;
            Map<String, Object> qi = new LinkedHashMap<>();
            qi.put("questionId", qid);
            qi.put("soundUrl", dir + ".wav");
            qi.put("question", dir + "_q.png");
            List<String> options = new ArrayList<>();
            for (int o = 1; o <= b.optionCounts.get(q); o++) {
                options.add(dir + "_o" + o + ".png");
            }
            qi.put("options", options);
            qs.add(qi);
        }
        vo.put("questions", qs);
        return vo;
    }

    /** One ReadingBooksInfo of reading/commitReadBookList, folded into the per-book history. */
    private void record(Session s, JsonObject r) {
        Book b = books.get(r.has("bookId") ? r.get("bookId").getAsInt() : -1);
        if (b == null) {
            return;
        }
        Map<String, Object> h = s.reading.get(b.id);
        if (h == null) {
            h = new LinkedHashMap<>();
            h.put("bookId", b.id);
            h.put("coverUrl", base + "media/cover/book_" + b.id + ".png");
            h.put("pageCount", b.pages.size());
            h.put("readCurrentPage", 0);
            h.put("lastReadTime", "");
            h.put("readTime", 0);
            h.put("status", 1);
            s.reading.put(b.id, h);
        }
        int page = r.has("readCurrentPage") ? r.get("readCurrentPage").getAsInt() : 0;
        h.put("readCurrentPage", page);
        String end = r.has("endTime") && !r.get("endTime").isJsonNull() ? r.get("endTime").getAsString()
                : r.has("beginTime") && !r.get("beginTime").isJsonNull() ? r.get("beginTime").getAsString() : now();
        h.put("lastReadTime", end);
        h.put("readTime", (Integer) h.get("readTime") + (r.has("readingTime") ? r.get("readingTime").getAsInt() : 0));
        if (page >= b.pages.size()) {
            s.finished.add(b.id);
        }
        h.put("status", s.finished.contains(b.id) ? 2 : 1);
        h.put("order", ++s.readOrder);
    }

    private Map<String, Object> userInfo(Session s) {
        Account a = s.loginName == null ? null : accounts.get(s.loginName);
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("userId", s.loginName != null ? s.loginName : s.sid);
        vo.put("nick", s.profile.getOrDefault("nick", a != null ? a.nick : "宝宝"));
        vo.put("gender", s.profile.getOrDefault("gender", a != null ? a.gender : "m"));
        vo.put("headUrl", s.profile.getOrDefault("headUrl", base + "media/avatar/default.png"));
        vo.put("birthday", s.profile.getOrDefault("birthday", a != null ? a.birthday : "2014-01-01"));
        vo.put("correctQuestionNum", 0);
        return vo;
    }

    private Map<String, Object> userDetail(Session s) {
        long mine = readSeconds(s);
        int ranking = 1;
        for (Session other : sessions.values()) {
            if (other != s && readSeconds(other) > mine) {
                ranking++;
            }
        }
        Map<String, Object> read = new LinkedHashMap<>();
        synchronized (s) {
            read.put("readNumber", s.reading.size());
            read.put("readTimes", mine);
            read.put("honorNumber", s.honors.size());
        }
        read.put("ranking", ranking);
        read.put("allRanking", sessions.size());
        Map<String, Object> listen = new LinkedHashMap<>();
        listen.put("listenNumber", 0);
        listen.put("listenTimes", 0L);
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("userInfo", userInfo(s));
        vo.put("readInfo", read);
        vo.put("listenInfo", listen);
        return vo;
    }

    private static long readSeconds(Session s) {
        long sum = 0;
        synchronized (s) {
            for (Map<String, Object> h : s.reading.values()) {
                sum += (Integer) h.get("readTime");
            }
        }
        return sum;
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    private static byte[] multipartFile(Call c, String name) {
        String type = c.ex.header("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = c.body;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("name=\"" + name + "\"");
        if (at < 0) {
            return null;
        }
        int start = text.indexOf("\r\n\r\n", at);
        int end = text.indexOf("\r\n--" + boundary, start);
        if (start < 0 || end < 0) {
            return null;
        }
        byte[] out = new byte[end - start - 4];
        System.arraycopy(body, start + 4, out, 0, out.length);
        return out;
    }

    // ------------------------------------------------------------------ media files

    private static final Pattern COVER = Pattern.compile("media/cover/(book|bookcollect|story|storycollect)_(\\d+)\\.png");
    private static final Pattern BANNER = Pattern.compile("media/banner/(recommend|bookcollect|storycollect)_(\\d+)\\.png");
    private static final Pattern ICON = Pattern.compile("media/icon/(category|storycategory)_(\\d+)\\.png");
    private static final Pattern PAGE = Pattern.compile("media/book/(\\d+)/page_(\\d+)(_px_1024x768|_px_640x480)?\\.png");
    private static final Pattern PAGE_SOUND = Pattern.compile("media/book/(\\d+)/page_(\\d+)\\.wav");
    private static final Pattern BOOK_SOUND = Pattern.compile("media/book/(\\d+)/sound\\.wav");
    private static final Pattern QUESTION = Pattern.compile("media/question/(\\d+)/(\\d+)(\\.wav|_q\\.png|_o(\\d+)\\.png)");
    private static final Pattern STORY_SOUND = Pattern.compile("media/story/(\\d+)\\.wav");
    private static final Pattern MEDAL = Pattern.compile("media/medal/(\\d+)(\\.png|_big\\.png|\\.wav)");
    private static final Pattern PUSH = Pattern.compile("media/push/(\\d+)\\.(png|wav)");
    private static final Pattern AVATAR = Pattern.compile("media/avatar/(\\w+)\\.jpg");

    private void file(Call c) {
        String path = c.path;
        if (path.endsWith(".htm") || path.endsWith(".html")) {
            sendFile(c.ex, "text/html; charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher m = AVATAR.matcher(path);
        if (m.matches() && avatars.containsKey(m.group(1))) {
            sendFile(c.ex, "image/jpeg", avatars.get(m.group(1)));
            return;
        }
        byte[] bytes = mediaCache.get(path);
        if (bytes == null) {
            bytes = makeMedia(path);
            if (bytes == null) {
                reply(c.ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            mediaCache.put(path, bytes);
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/wav"
                : path.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        sendFile(c.ex, type, bytes);
    }

    /** Makes the file for a media path, or null when the path names nothing in the catalog. */
    private byte[] makeMedia(String path) {
        Matcher m;
        if ((m = COVER.matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(2));
            boolean known = m.group(1).equals("book") ? books.containsKey(id)
                    : m.group(1).equals("bookcollect") ? bookCollections.containsKey(id)
                    : m.group(1).equals("storycollect") ? storyCollections.containsKey(id) : storyExists(id);
            return known ? Media.png(240, 320, hue(id), true) : null;
        }
        if ((m = BANNER.matcher(path)).matches()) {
            return Media.png(720, 300, hue(Integer.parseInt(m.group(2)) + 50), false);
        }
        if ((m = ICON.matcher(path)).matches()) {
            return Media.png(96, 96, hue(Integer.parseInt(m.group(2)) + 20), false);
        }
        if ((m = PAGE.matcher(path)).matches()) {
            Book b = books.get(Integer.parseInt(m.group(1)));
            int page = Integer.parseInt(m.group(2));
            if (b == null || page < 1 || page > b.pages.size()) {
                return null;
            }
            boolean big = "_px_1024x768".equals(m.group(3));
            byte[] png = Media.png(big ? 1024 : 640, big ? 768 : 480, hue(b.id) + page * 0.09f, page % 2 == 1);
            return Media.encodeForBook(png, b.id);
        }
        if ((m = PAGE_SOUND.matcher(path)).matches()) {
            Book b = books.get(Integer.parseInt(m.group(1)));
            int page = Integer.parseInt(m.group(2));
            return b == null || page < 1 || page > b.pages.size() ? null : Media.wav(PAGE_SECONDS, 330 + page * 40);
        }
        if ((m = BOOK_SOUND.matcher(path)).matches()) {
            Book b = books.get(Integer.parseInt(m.group(1)));
            return b == null ? null : Media.encodeForBook(Media.wav(PAGE_SECONDS * b.pages.size(), 440), b.id);
        }
        if ((m = QUESTION.matcher(path)).matches()) {
            Book b = books.get(Integer.parseInt(m.group(1)));
            int q = Integer.parseInt(m.group(2)) - (b == null ? 0 : b.id * 10) - 1;
            if (b == null || q < 0 || q >= b.questions.size()) {
                return null;
            }
            if (m.group(3).equals(".wav")) {
                return Media.wav(1.5, 520);
            }
            if (m.group(4) == null) {
                return Media.png(640, 360, hue(b.id) + 0.5f, true);
            }
            int o = Integer.parseInt(m.group(4));
            return o < 1 || o > b.optionCounts.get(q) ? null : Media.png(200, 200, o * 0.25f, false);
        }
        if ((m = STORY_SOUND.matcher(path)).matches()) {
            Story s = storyById(Integer.parseInt(m.group(1)));
            return s == null ? null : Media.wav(s.seconds, 392);
        }
        if ((m = MEDAL.matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            if (find(catalog.getAsJsonArray("medals"), "medalId", id) == null) {
                return null;
            }
            if (m.group(2).equals(".wav")) {
                return Media.wav(1, 660);
            }
            return m.group(2).equals(".png") ? Media.medal(160, hue(id * 7)) : Media.png(400, 400, hue(id * 7), false);
        }
        if ((m = PUSH.matcher(path)).matches()) {
            return m.group(2).equals("png") ? Media.png(400, 400, 0.15f, true) : Media.wav(1, 587);
        }
        switch (path) {
            case "media/ad/launch.png":
                return Media.png(720, 1280, 0.58f, true);
            case "media/avatar/default.png":
                return Media.png(200, 200, 0.08f, true);
            case "media/mom/mom.zip":
                return Media.zip("mediaList.htm", page("media/mediaList.htm"));
            default:
                return null;
        }
    }

    private boolean storyExists(int id) {
        return storyById(id) != null;
    }

    private Story storyById(int id) {
        Story s = stories.get(id);
        if (s != null) {
            return s;
        }
        for (StoryCollection sc : storyCollections.values()) {
            for (Story item : sc.items) {
                if (item.id == id) {
                    return item;
                }
            }
        }
        return null;
    }

    private static float hue(int id) {
        return (id * 0.137f) % 1f;
    }

    /** The parent channel page (also inside mom.zip) and the other web pages. */
    private String page(String path) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>家长频道</title></head><body>");
        if (path.endsWith("mediaList.htm")) {
            sb.append("<h1>家长频道</h1><ul>");
            for (JsonElement e : catalog.getAsJsonArray("messages")) {
                sb.append("<li>").append(e.getAsString()).append("</li>");
            }
            sb.append("</ul><p><a href=\"kada://play/?bookId=101\">去读《小熊过河》</a></p>");
            // the app's settings and downloads manager, in com.caldevio.URLScheme's formats
            sb.append("<p><a href=\"kada://opensetting\">家长设置</a> <a href=\"kada://openofflinedownload\">离线下载管理</a></p>");
        } else {
            sb.append("<h1>").append(path.substring(path.lastIndexOf('/') + 1)).append("</h1>");
        }
        return sb.append("</body></html>").toString();
    }
}
