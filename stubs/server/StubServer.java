// Stands in for the app's server (not in this repository): its RPCs (Alerts, the widget), its update
// feed (Updater), its files and its upload endpoint, exactly as the app calls them. Plain JDK, so it
// needs no build: `java stubs/server/StubServer.java [port] [root]` (defaults 8787, stubs/server/root).
// root holds data.json (workspaces; what the store RPCs get is written back there), updates/
// (<name>-<versionCode>.apk) and files/.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
  static final ZoneId ET = ZoneId.of("America/New_York");
  static final Pattern APK = Pattern.compile("(.*)-(\\d+)\\.apk");

  final HttpServer http;
  final ExecutorService pool;
  final Path root;
  /** due_in_minutes in data.json counts from here. */
  final Instant started = Instant.now().truncatedTo(ChronoUnit.SECONDS);

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
    Path root = Path.of(args.length > 1 ? args[1] : "stubs/server/root");
    start(port, root);
    System.out.println("stub server on http://127.0.0.1:" + port + " over " + root.toAbsolutePath());
  }

  public static StubServer start(int port, Path root) throws IOException {
    return new StubServer(port, root);
  }

  StubServer(int port, Path root) throws IOException {
    this.root = root;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    http.start();
  }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  void handle(HttpExchange x) throws IOException {
    try {
      String path = x.getRequestURI().getPath();
      String method = x.getRequestMethod();
      if (path.startsWith("/rpc/") && method.equals("POST")) {
        Object body = Json.parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, Object> reply = rpc(path.substring(5), body instanceof Map ? map(body) : new LinkedHashMap<>());
        if (reply == null) send(x, 404, "text/plain", "no such rpc".getBytes(StandardCharsets.UTF_8));
        else send(x, 200, "application/json", Json.write(reply, null).getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/updates/latest.json")) {
        Map<String, Object> feed = feed("http://" + x.getRequestHeaders().getFirst("Host"));
        if (feed == null) send(x, 404, "text/plain", "no build".getBytes(StandardCharsets.UTF_8));
        else send(x, 200, "application/json", Json.write(feed, null).getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/updates/")) {
        file(x, root.resolve("updates"), path.substring(9), "application/vnd.android.package-archive");
      } else if (path.startsWith("/files/")) {
        file(x, root.resolve("files"), path.substring(7), "application/octet-stream");
      } else if (path.equals("/upload") && method.equals("POST")) {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long n = 0;
        InputStream in = x.getRequestBody();
        byte[] buf = new byte[65536];
        for (int r; (r = in.read(buf)) > 0; n += r) md.update(buf, 0, r);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", true); reply.put("bytes", n); reply.put("sha256", hex(md.digest()));
        send(x, 200, "application/json", Json.write(reply, null).getBytes(StandardCharsets.UTF_8));
      } else {
        send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      e.printStackTrace();
      send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    } finally {
      x.close();
    }
  }

  /** One RPC against data.json; null when there is no such RPC. */
  synchronized Map<String, Object> rpc(String name, Map<String, Object> p) throws IOException {
    if (!List.of("device_widget", "set_time_mode", "register_push", "notice_reply", "notice_action").contains(name))
      return null;
    Path file = root.resolve("data.json");
    Map<String, Object> data = map(Json.parse(Files.readString(file)));
    Map<String, Object> ws = null;
    for (Object w : list(data.get("workspaces")))
      if (p.get("p_token") != null && p.get("p_token").equals(map(w).get("token"))) ws = map(w);
    Map<String, Object> reply = new LinkedHashMap<>();
    if (ws == null) { reply.put("ok", false); reply.put("reason", "revoked"); return reply; }
    reply.put("ok", true);
    switch (name) {
      case "device_widget": widget(ws, reply); return reply;
      case "set_time_mode": ws.put("time_mode", p.get("p_mode")); break;
      case "register_push": ws.put("push_token", p.get("p_push_token")); break;
      case "notice_reply": add(ws, "replies", "notice", p.get("p_notice"), "text", p.get("p_text")); break;
      case "notice_action": add(ws, "actions", "notice", p.get("p_notice"), "key", p.get("p_key")); break;
    }
    // Written beside it and moved in whole, so a reader never sees the file half written.
    Path tmp = Files.writeString(file.resolveSibling(file.getFileName() + ".tmp"), Json.write(data, "") + "\n");
    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    return reply;
  }

  /** device_widget's counts and rows, from the workspace's deadlines as of now. */
  void widget(Map<String, Object> ws, Map<String, Object> reply) {
    Instant now = Instant.now();
    List<Map<String, Object>> next = new ArrayList<>();
    Set<Object> overdueRefs = new HashSet<>(), todayRefs = new HashSet<>();
    int overdueDeadlines = 0;
    for (Object o : list(ws.get("deadlines"))) {
      Map<String, Object> d = map(o);
      Instant due = d.get("due_at") != null ? Instant.parse((String) d.get("due_at"))
          : started.plusSeconds(Math.round(((Number) d.get("due_in_minutes")).doubleValue() * 60));
      // A deadline due exactly now has passed, as the widget counts it.
      if (!due.isAfter(now)) { overdueDeadlines++; overdueRefs.add(d.get("ref")); }
      else if (due.atZone(ET).toLocalDate().equals(now.atZone(ET).toLocalDate())) todayRefs.add(d.get("ref"));
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("id", d.get("id")); row.put("label", d.get("label")); row.put("ref", d.get("ref"));
      row.put("due_at", due.toString());
      next.add(row);
    }
    next.sort((a, b) -> Instant.parse((String) a.get("due_at")).compareTo(Instant.parse((String) b.get("due_at"))));
    reply.put("as_of", now.truncatedTo(ChronoUnit.SECONDS).toString());
    reply.put("time_mode", ws.getOrDefault("time_mode", "et"));
    reply.put("overdue", overdueRefs.size());
    reply.put("overdue_deadlines", overdueDeadlines);
    reply.put("due_today", todayRefs.size());
    reply.put("needs_reply", ws.getOrDefault("needs_reply", 0L));
    reply.put("next", next);
  }

  static void add(Map<String, Object> ws, String key, String k1, Object v1, String k2, Object v2) {
    Map<String, Object> e = new LinkedHashMap<>();
    e.put(k1, v1); e.put(k2, v2);
    @SuppressWarnings("unchecked") List<Object> l = (List<Object>) ws.computeIfAbsent(key, k -> new ArrayList<>());
    l.add(e);
  }

  /** The newest build in updates/, or null when there is none. */
  Map<String, Object> feed(String base) throws Exception {
    Path best = null;
    long bestCode = -1;
    String bestName = null;
    Path dir = root.resolve("updates");
    if (Files.isDirectory(dir))
      try (var files = Files.list(dir)) {
        for (Path f : (Iterable<Path>) files::iterator) {
          Matcher m = APK.matcher(f.getFileName().toString());
          if (m.matches() && Long.parseLong(m.group(2)) > bestCode) {
            best = f; bestCode = Long.parseLong(m.group(2)); bestName = m.group(1);
          }
        }
      }
    if (best == null) return null;
    Map<String, Object> feed = new LinkedHashMap<>();
    feed.put("versionCode", bestCode);
    feed.put("versionName", bestName);
    feed.put("url", base + "/updates/" + best.getFileName());
    feed.put("size", Files.size(best));
    feed.put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(best))));
    return feed;
  }

  static void file(HttpExchange x, Path dir, String name, String type) throws IOException {
    dir = dir.normalize();
    Path f = dir.resolve(name).normalize();
    if (!f.startsWith(dir) || !Files.isRegularFile(f)) send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    else send(x, 200, type, Files.readAllBytes(f));
  }

  static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    x.getResponseBody().write(body);
  }

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte v : b) s.append(String.format("%02x", v));
    return s.toString();
  }

  @SuppressWarnings("unchecked") static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }
  @SuppressWarnings("unchecked") static List<Object> list(Object o) { return o == null ? List.of() : (List<Object>) o; }

  /** Just enough JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long or Double), booleans, null. */
  static class Json {
    final String s;
    int i;
    Json(String s) { this.s = s; }

    static Object parse(String s) {
      Json j = new Json(s);
      Object v = j.value();
      j.ws();
      if (j.i != s.length()) throw j.err();
      return v;
    }

    Object value() {
      ws();
      if (i >= s.length()) throw err();
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> m = new LinkedHashMap<>();
        i++; ws();
        if (peek('}')) return m;
        do { ws(); String k = str(); ws(); expect(':'); m.put(k, value()); ws(); } while (peek(','));
        expect('}');
        return m;
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>();
        i++; ws();
        if (peek(']')) return l;
        do { l.add(value()); ws(); } while (peek(','));
        expect(']');
        return l;
      }
      if (c == '"') return str();
      if (s.startsWith("true", i)) { i += 4; return true; }
      if (s.startsWith("false", i)) { i += 5; return false; }
      if (s.startsWith("null", i)) { i += 4; return null; }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String n = s.substring(start, i);
      if (n.isEmpty()) throw err();
      return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    String str() {
      expect('"');
      StringBuilder b = new StringBuilder();
      for (char c; (c = s.charAt(i++)) != '"'; ) {
        if (c != '\\') { b.append(c); continue; }
        char e = s.charAt(i++);
        switch (e) {
          case 'n': b.append('\n'); break;
          case 't': b.append('\t'); break;
          case 'r': b.append('\r'); break;
          case 'b': b.append('\b'); break;
          case 'f': b.append('\f'); break;
          case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
          default: b.append(e);
        }
      }
      return b.toString();
    }

    void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    boolean peek(char c) { if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
    void expect(char c) { if (!peek(c)) throw err(); }
    IllegalArgumentException err() { return new IllegalArgumentException("bad JSON at " + i); }

    /** Writes v; indent null = one line, else nested lines indented by two spaces from indent
     *  (an object or array holding no other keeps to one line, as data.json is written by hand). */
    static String write(Object v, String indent) {
      StringBuilder b = new StringBuilder();
      write(b, v, indent);
      return b.toString();
    }

    static void write(StringBuilder b, Object v, String ind) {
      if (!(v instanceof Map || v instanceof List)) {
        if (v instanceof String) quote(b, (String) v);
        else b.append(v);   // numbers, booleans, null
        return;
      }
      boolean obj = v instanceof Map;
      var items = obj ? ((Map<?, ?>) v).entrySet() : (List<?>) v;
      boolean flat = ind == null || items.stream().noneMatch(o -> {
        Object e = obj ? ((Map.Entry<?, ?>) o).getValue() : o;
        return e instanceof Map || e instanceof List;
      });
      String in = ind == null ? null : ind + "  ";
      b.append(obj ? '{' : '[');
      String comma = "";
      for (Object o : items) {
        b.append(comma).append(flat ? "" : "\n" + in);
        comma = flat && ind != null ? ", " : ",";
        if (obj) {
          quote(b, String.valueOf(((Map.Entry<?, ?>) o).getKey()));
          b.append(ind == null ? ":" : ": ");
          o = ((Map.Entry<?, ?>) o).getValue();
        }
        write(b, o, in);
      }
      b.append(flat || items.isEmpty() ? "" : "\n" + ind).append(obj ? '}' : ']');
    }

    static void quote(StringBuilder b, String s) {
      b.append('"');
      for (char c : s.toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c == '\n') b.append("\\n");
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      b.append('"');
    }
  }
}
