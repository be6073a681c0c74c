// Stand-in of the messaging server (test support, not part of the app): HTTPS on 127.0.0.1 with the self-signed
// certificate in stub-server.jks, a small HTTP/1.1 reader (form, multipart and chunked bodies) and the entry points.
// A plain SSLServerSocket is used instead of com.sun.net.httpserver because that server rewrites header names
// ("Tibbr_api_version"), and the app looks its version headers up as TIBBR_API_VERSION.
package com.tibco.tibbr.stubserver;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import java.io.*;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    public static final String PASSWORD = "changeit";

    /** One request: method, path (without the query), parameters from the query and the body, file parts, headers. */
    public static final class Request {
        public String method, path, rawQuery = "";
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** Parameter keys are normalised: "params[page]" and "params[users_filters[page]]" become "params.page", "params.users_filters.page". */
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final List<Part> files = new ArrayList<>();
        public byte[] body = new byte[0];

        public String p(String... keys) {
            for (String k : keys) { List<String> v = params.get(k); if (v != null && !v.isEmpty()) return v.get(0); }
            return null;
        }
        public List<String> all(String key) { return params.getOrDefault(key, List.of()); }
        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
        void add(String rawKey, String value) { params.computeIfAbsent(norm(rawKey), k -> new ArrayList<>()).add(value); }
    }

    public static final class Part { public String name, filename, contentType; public byte[] data; }

    public static final class Response {
        public int status = 200; public String type = "application/json; charset=utf-8"; public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();
        public static Response json(int status, Object v) {
            Response r = new Response(); r.status = status; r.body = Json.write(v).getBytes(StandardCharsets.UTF_8); return r;
        }
        public static Response bytes(String type, byte[] b) { Response r = new Response(); r.type = type; r.body = b; return r; }
    }

    static String norm(String key) {
        Matcher m = Pattern.compile("[^\\[\\]]+").matcher(key);
        StringBuilder b = new StringBuilder();
        while (m.find()) { if (b.length() > 0) b.append('.'); b.append(m.group()); }
        return b.toString();
    }

    final Store store = new Store();
    final Api api;
    private SSLServerSocket server;
    private ExecutorService pool;
    private int port;
    private volatile boolean running;

    /** A server seeded from the stub-seed.json resource (or the file named by -Dstub.seed). */
    public StubServer() throws IOException { this(null); }

    public StubServer(String seedFile) throws IOException {
        String path = seedFile != null ? seedFile : System.getProperty("stub.seed");
        String text;
        if (path != null) text = Files.readString(Paths.get(path));
        else {
            InputStream in = StubServer.class.getResourceAsStream("/stub-seed.json");
            if (in == null) {
                Path p = Paths.get("stubs/server/resources/stub-seed.json");
                if (!Files.exists(p)) throw new FileNotFoundException("stub-seed.json");
                text = Files.readString(p);
            } else try (InputStream i = in) { text = new String(i.readAllBytes(), StandardCharsets.UTF_8); }
        }
        store.load(text);
        api = new Api(store);
    }

    public Store store() { return store; }

    public synchronized StubServer start(int port) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = keyStore()) { ks.load(in, PASSWORD.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
        this.port = server.getLocalPort();
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        running = true;
        pool.execute(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    try { pool.execute(() -> serve(s)); }
                    catch (java.util.concurrent.RejectedExecutionException stopped) { s.close(); } // accepted as stop() ran: refuse it, not leave the client waiting
                }
                catch (IOException e) { if (!running) break; }
            }
        });
        return this;
    }

    private static InputStream keyStore() throws IOException {
        String p = System.getProperty("stub.keystore");
        if (p != null) return new FileInputStream(p);
        InputStream in = StubServer.class.getResourceAsStream("/stub-server.jks");
        return in != null ? in : new FileInputStream("stubs/server/resources/stub-server.jks");
    }

    public synchronized void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        if (pool != null) pool.shutdownNow();
    }

    public int port() { return port; }

    /** What to type into the login screen's server field: "127.0.0.1" on port 443 (chat needs that), else "127.0.0.1:port". */
    public String baseHost() { return port == 443 ? "127.0.0.1" : "127.0.0.1:" + port; }

    public String baseUrl() { return "https://" + baseHost() + "/a"; }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            Request r = read(in);
            if (r == null) return;
            Response res;
            try { res = handle(r); }
            catch (Exception e) { e.printStackTrace(); res = Response.json(422, Json.obj("error", "stand-in failure: " + e)); }
            write(sock.getOutputStream(), res);
        } catch (SocketException | javax.net.ssl.SSLException ignored) {
        } catch (IOException e) { /* client went away */ }
    }

    Response handle(Request r) {
        String host = r.header("host");
        Store.BASE.set("https://" + (host == null ? baseHost() : host) + "/a");
        synchronized (store) {
            Response res = api.route(r);
            res.headers.put("TIBBR_API_VERSION", store.apiVersion);
            res.headers.put("TIBBR_SERVER_VERSION", store.serverVersion);
            return res;
        }
    }

    // ------------------------------------------------------------------ HTTP/1.1

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static Request read(InputStream in) throws IOException {
        String first = line(in);
        if (first == null || first.isEmpty()) return null;
        String[] rl = first.split(" ");
        Request r = new Request();
        r.method = rl[0].toUpperCase(Locale.ROOT);
        String target = rl.length > 1 ? rl[1] : "/";
        int q = target.indexOf('?');
        r.path = dec(q < 0 ? target : target.substring(0, q), false);
        if (q >= 0) r.rawQuery = target.substring(q + 1);
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int c = h.indexOf(':');
            // A header name that appears more than once keeps only its last value, because each
            // line replaces the earlier map entry. HTTP treats repeated headers as one list of
            // values.
            if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String te = r.header("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            // Chunked wins over any Content-Length sent alongside (the app's multipart uploads send both).
            while (true) {
                String sz = line(in);
                if (sz == null) break;
                int n = Integer.parseInt(sz.split(";")[0].trim(), 16);
                // Any trailer lines after the zero-size chunk are read and thrown away, so trailer
                // headers never reach Request.headers.
                if (n == 0) { while ((sz = line(in)) != null && !sz.isEmpty()) { } break; }
                body.write(in.readNBytes(n)); line(in);
            }
        } else if (r.header("content-length") != null) {
            body.write(in.readNBytes(Integer.parseInt(r.header("content-length").trim())));
        }
        r.body = body.toByteArray();
        form(r, r.rawQuery);
        String ct = r.header("content-type");
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) multipart(r, ct);
        else if (r.body.length > 0 && (ct == null || ct.contains("x-www-form-urlencoded")))
            form(r, new String(r.body, StandardCharsets.UTF_8));
        return r;
    }

    static String dec(String s, boolean plus) {
        try { return URLDecoder.decode(plus ? s : s.replace("+", "%2B"), "UTF-8"); }
        catch (IllegalArgumentException | UnsupportedEncodingException e) { return s; }
    }

    static void form(Request r, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            r.add(dec(e < 0 ? pair : pair.substring(0, e), true), e < 0 ? "" : dec(pair.substring(e + 1), true));
        }
    }

    static void multipart(Request r, String ct) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int hdrEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0) break;
            String hdrs = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(b, delim, hdrEnd + 4);
            if (next < 0) break;
            byte[] data = Arrays.copyOfRange(b, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
            Part p = new Part();
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(hdrs);
            if (nm.find()) p.name = nm.group(1);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(hdrs);
            Matcher tm = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(hdrs);
            if (tm.find()) p.contentType = tm.group(1).trim();
            if (fm.find()) { p.filename = fm.group(1); p.data = data; p.name = norm(p.name == null ? "file" : p.name); r.files.add(p); }
            else if (p.name != null) r.add(p.name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    static int indexOf(byte[] h, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void write(OutputStream out, Response res) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status)).append("\r\n");
        h.append("Content-Type: ").append(res.type).append("\r\n");
        h.append("Content-Length: ").append(res.body.length).append("\r\n");
        for (Map.Entry<String, String> e : res.headers.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        out.write(res.body);
        out.flush();
    }

    static String reason(int s) {
        switch (s) {
            case 200: return "OK"; case 201: return "Created"; case 302: return "Found"; case 400: return "Bad Request";
            case 401: return "Unauthorized"; case 404: return "Not Found"; case 422: return "Unprocessable Entity";
            // Statuses not listed here go out with the reason text "Status" instead of their
            // standard phrase. HTTP clients are expected to ignore the phrase, so the numeric code
            // still carries the meaning.
            default: return "Status";
        }
    }

    /** java StubServer [port] [seed.json]; port 443 by default, so that the chat host is the plain "127.0.0.1". */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        StubServer s = new StubServer(args.length > 1 ? args[1] : null).start(port);
        System.out.println("stub server: " + s.baseUrl() + " (type " + s.baseHost() + " in the login screen)");
        Thread.currentThread().join();
    }
}
