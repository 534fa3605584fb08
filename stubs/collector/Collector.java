// Stand-in for the NetSentry collector / gateway server, which is another program: a small working
// replacement on loopback for tests and the launcher.
package collector;

import com.sun.net.httpserver.*;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;
import com.wireguard.crypto.KeyPair;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.*;
import org.json.*;

public final class Collector implements AutoCloseable {
    private static final int BODY_LIMIT = 64 * 1024;
    private static final Set<String> AD_DOMAINS = Set.of("doubleclick.net", "googlesyndication.com",
            "googleadservices.com", "app-measurement.com", "scorecardresearch.com", "ads.example", "tracker.example");
    private static final Map<String, byte[]> RECORDS = Map.of("collector.netsentry.lan", new byte[] {127, 0, 0, 1});

    private final SecureRandom random = new SecureRandom();
    private final KeyPair serverKeys = new KeyPair();
    private final long since = System.currentTimeMillis();
    private final X509Certificate cert;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final DatagramSocket dns;
    private final Thread dnsThread;
    // Mutable state below is guarded by `this`; DNS counters are lock-free because the resolver thread is hot.
    private final Map<String, Integer> addresses = new HashMap<>();  // public key -> host part of 10.83.71.n
    private final Map<String, Boolean> setupCodes = new HashMap<>(); // code -> used
    private final Set<String> tokens = new HashSet<>();
    private final List<String[]> nodes = new ArrayList<>();          // {code, label, endpoint, public key}
    private final List<String> scams = new ArrayList<>(), watchlist = new ArrayList<>();
    private final Map<String, List<String>> breaches = new LinkedHashMap<>();
    private long versionCode = 1;
    private String versionName = "1.0";
    private final AtomicLong queries = new AtomicLong(), blocked = new AtomicLong();
    private final Set<String> blockedNames = ConcurrentHashMap.newKeySet();

    private Collector(int httpsPort, int dnsPort) throws Exception {
        char[] pass = hex(random, 16).toCharArray();
        KeyStore ks = selfSigned(pass);
        cert = (X509Certificate) ks.getCertificate("collector");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        nodes.add(new String[] {"home-primary", "Home Gateway", "127.0.0.1:51820", serverKeys.getPublicKey().toBase64()});
        dns = new DatagramSocket(null);
        try { // bind DNS first: port 53 is the likelier failure, and then nothing else is left running
            dns.setReuseAddress(true);
            dns.bind(new InetSocketAddress("127.0.0.1", dnsPort));
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        } catch (Exception e) { dns.close(); throw e; }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> daemon(r, "collector-https"));
        server.setExecutor(executor); server.start();
        (dnsThread = daemon(this::serveDns, "collector-dns")).start();
    }

    public static Collector start(int httpsPort, int dnsPort) throws Exception { return new Collector(httpsPort, dnsPort); }

    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    public String pin() {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    public synchronized String newSetupCode() {
        String code;
        do code = String.format("%08d", random.nextInt(100_000_000)); while (setupCodes.containsKey(code));
        setupCodes.put(code, false); return code;
    }

    public synchronized String newDeviceToken() {
        String token = hex(random, 16); tokens.add(token); return token;
    }

    /** Trusts exactly this server's certificate for HttpsURLConnection, as a phone with the CA installed would. */
    public void trustOnThisJvm() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null); ks.setCertificateEntry("collector", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    public synchronized void addExitNode(String code, String label, String endpoint, String publicKey) {
        nodes.removeIf(n -> n[0].equals(code)); // a code names one node; re-adding replaces it
        nodes.add(new String[] {code, label, endpoint, publicKey});
    }

    public synchronized void publishVersion(long versionCode, String versionName) {
        this.versionCode = versionCode; this.versionName = versionName;
    }

    public synchronized void reportScam(String numberOrLink) { scams.add(numberOrLink.trim()); }

    public synchronized void watch(String entry) {
        if (watchlist.stream().noneMatch(entry::equalsIgnoreCase)) watchlist.add(entry);
    }

    public synchronized void addBreach(String breachName, String... exposedEntries) {
        breaches.computeIfAbsent(breachName, k -> new ArrayList<>()).addAll(List.of(exposedEntries));
    }

    @Override public void close() {
        server.stop(0);
        executor.shutdownNow();
        dns.close(); // unblocks receive(), which ends the resolver loop
        try { dnsThread.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public static void main(String[] args) throws Exception {
        Collector c = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, 53);
        System.out.printf("url: %s%npin: %s%nsetup code: %s%ndevice token: %s%n",
                c.url(), c.pin(), c.newSetupCode(), c.newDeviceToken());
        Thread.currentThread().join();
    }

    // ---- HTTPS ----

    @SuppressWarnings("serial")
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message, null, false, false); this.status = status; }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try { body = route(ex).toString(); }
        catch (Refusal r) { status = r.status; body = "{\"error\":" + JSONObject.quote(r.getMessage()) + "}"; }
        catch (Exception e) { status = 500; body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}"; }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private JSONObject route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = switch (path) {
            case "/collector/vpn-enroll-code", "/collector/vpn-enroll", "/collector/vpn-beta-enroll" -> "POST";
            case "/collector/vpn-nodes", "/collector/app-version", "/collector/scam-check",
                    "/collector/cleanweb-stats", "/collector/breach-watchlist" -> "GET";
            default -> throw new Refusal(404, "not found");
        };
        if (!ex.getRequestMethod().equals(method)) {
            ex.getResponseHeaders().set("Allow", method);
            throw new Refusal(405, "method not allowed");
        }
        return switch (path) {
            case "/collector/vpn-enroll-code" -> enrollByCode(readJson(ex));
            case "/collector/vpn-enroll" -> enrollByToken(ex);
            case "/collector/vpn-beta-enroll" -> config(parseKey(readJson(ex)), "full_tunnel");
            case "/collector/vpn-nodes" -> nodeList();
            case "/collector/app-version" -> appVersion();
            case "/collector/scam-check" -> scamCheck(query(ex));
            case "/collector/cleanweb-stats" -> obj("queries", queries.get(), "blocked", blocked.get(),
                    "blocked_names", blockedNames.size(), "since", since);
            default -> breachWatchlist();
        };
    }

    private synchronized JSONObject enrollByCode(JSONObject req) throws Exception {
        String code = req.optString("code");
        if (!Boolean.FALSE.equals(setupCodes.get(code))) throw new Refusal(403, "Invalid or expired setup code");
        JSONObject config = config(parseKey(req), "dns_collector"); // only a successful enrollment uses the code up
        setupCodes.put(code, true);
        return config;
    }

    private JSONObject enrollByToken(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
        synchronized (this) { if (!tokens.contains(token)) throw new Refusal(401, "Unknown device token"); }
        return config(parseKey(readJson(ex)), "dns_collector");
    }

    private synchronized JSONObject config(Key key, String trafficMode) throws Exception {
        Integer n = addresses.get(key.toBase64());
        if (n == null) { // .1 is the gateway itself, .2-.254 go to peers; a returning key keeps its address
            if (addresses.size() >= 253) throw new Refusal(503, "Address pool exhausted");
            addresses.put(key.toBase64(), n = addresses.size() + 2);
        }
        byte[] psk = new byte[32]; random.nextBytes(psk);
        return obj("address", "10.83.71." + n + "/32", "dns", "127.0.0.1",
                "server_public_key", serverKeys.getPublicKey().toBase64(), "allowed_ips", "10.83.71.0/24",
                "endpoint", "127.0.0.1:51820", "persistent_keepalive", 25,
                "preshared_key", Base64.getEncoder().encodeToString(psk), "traffic_mode", trafficMode,
                "ipv6_leak_shield", true);
    }

    private synchronized JSONObject nodeList() throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] n : nodes) list.put(obj("code", n[0], "label", n[1], "endpoint", n[2], "public_key", n[3]));
        return obj("nodes", list);
    }

    private synchronized JSONObject appVersion() throws JSONException {
        return obj("version_code", versionCode, "version_name", versionName,
                "url", url() + "/downloads/netsentry-vpn-" + versionName + ".apk");
    }

    private synchronized JSONObject scamCheck(Map<String, String> q) throws Exception {
        String phone = q.getOrDefault("phone", "").trim(), url = q.getOrDefault("url", "").trim();
        if (phone.isEmpty() && url.isEmpty()) throw new Refusal(400, "phone or url required");
        String number = normalise(phone), host = host(url);
        boolean phoneHit = false, urlHit = false;
        for (String s : scams) {
            phoneHit |= !number.isEmpty() && number.equals(normalise(s));
            urlHit |= !url.isEmpty() && (url.equals(s) || host != null && host.equals(host(s)));
        }
        String subject = phoneHit ? phone : urlHit ? url : phone.isEmpty() ? url : phone;
        return obj("scam", phoneHit || urlHit, "message",
                phoneHit || urlHit ? subject + " was reported as a scam" : "No scam reports for " + subject);
    }

    private synchronized JSONObject breachWatchlist() throws JSONException {
        JSONArray entries = new JSONArray();
        for (String e : watchlist) {
            JSONArray names = new JSONArray();
            breaches.forEach((name, exposed) -> { if (exposed.stream().anyMatch(e::equalsIgnoreCase)) names.put(name); });
            entries.put(obj("entry", e, "exposed", names.length() > 0, "breaches", names));
        }
        return obj("entries", entries);
    }

    private static Key parseKey(JSONObject req) throws Refusal {
        try { return Key.fromBase64(req.optString("public_key")); }
        catch (KeyFormatException e) { throw new Refusal(400, "Invalid WireGuard public key"); }
    }

    private static JSONObject readJson(HttpExchange ex) throws Exception {
        byte[] b = ex.getRequestBody().readNBytes(BODY_LIMIT + 1);
        if (b.length > BODY_LIMIT) throw new Refusal(413, "Request body too large");
        try { return new JSONObject(new String(b, StandardCharsets.UTF_8)); }
        catch (JSONException e) { throw new Refusal(400, "Body must be a JSON object"); }
    }

    private static Map<String, String> query(HttpExchange ex) throws Refusal {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            try { q.putIfAbsent(URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8)); }
            catch (IllegalArgumentException e) { throw new Refusal(400, "Malformed query string"); }
        }
        return q;
    }

    private static String normalise(String phone) { return phone.replaceAll("[\\s\\-().]", ""); }

    private static String host(String link) { // links are often reported without a scheme
        if (link.isEmpty()) return null;
        try {
            String h = new URI(link.contains("://") ? link : "http://" + link).getHost();
            return h == null ? null : h.toLowerCase(Locale.ROOT);
        } catch (Exception e) { return null; }
    }

    // ---- DNS ----

    private void serveDns() {
        byte[] buf = new byte[1500];
        while (!dns.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                dns.receive(p);
                byte[] reply = answer(Arrays.copyOf(p.getData(), p.getLength()));
                if (reply != null) dns.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (dns.isClosed()) return;
            } catch (RuntimeException malformed) { /* ignore the packet */ }
        }
    }

    private byte[] answer(byte[] q) {
        if (q.length < 12 || (q[2] & 0x80) != 0 || ((q[4] & 0xff) << 8 | q[5] & 0xff) == 0) return null; // not a query
        StringBuilder name = new StringBuilder();
        int i = 12;
        for (int len; (len = q[i] & 0xff) != 0; i += len + 1) {
            if (len > 63 || i + 1 + len >= q.length || name.length() > 255) return null; // pointers don't belong here
            if (name.length() > 0) name.append('.');
            name.append(new String(q, i + 1, len, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT));
        }
        i++; // root label
        if (i + 4 > q.length) return null;
        int qtype = (q[i] & 0xff) << 8 | q[i + 1] & 0xff, qclass = (q[i + 2] & 0xff) << 8 | q[i + 3] & 0xff;
        i += 4;
        String n = name.toString();
        queries.incrementAndGet();
        int rcode = 3;
        byte[] ip = null;
        if (blockedDomain(n)) {
            rcode = 5; blocked.incrementAndGet(); blockedNames.add(n);
        } else if (RECORDS.containsKey(n)) { // a name we own but without that type: NODATA, not NXDOMAIN
            rcode = 0;
            if (qtype == 1 && qclass == 1) ip = RECORDS.get(n);
        }
        ByteBuffer out = ByteBuffer.allocate(i + 16);
        out.put(q, 0, 2).put((byte) (0x80 | q[2] & 0x79)).put((byte) (0x80 | rcode)); // QR, opcode+RD copied, RA
        out.putShort((short) 1).putShort((short) (ip == null ? 0 : 1)).putShort((short) 0).putShort((short) 0);
        out.put(q, 12, i - 12);
        if (ip != null) out.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60)
                .putShort((short) 4).put(ip);
        return Arrays.copyOf(out.array(), out.position());
    }

    private static boolean blockedDomain(String name) {
        for (String d = name; ; d = d.substring(d.indexOf('.') + 1)) {
            if (AD_DOMAINS.contains(d)) return true;
            if (d.indexOf('.') < 0) return false;
        }
    }

    // ---- helpers ----

    private static KeyStore selfSigned(char[] pass) throws Exception {
        Path dir = Files.createTempDirectory("collector"), file = dir.resolve("collector.p12");
        try {
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "collector", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass:env", "COLLECTOR_PASS", "-keypass:env", "COLLECTOR_PASS").redirectErrorStream(true);
            pb.environment().put("COLLECTOR_PASS", new String(pass)); // keeps the password off the command line
            Process p = pb.start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) { ks.load(in, pass); }
            return ks;
        } finally { Files.deleteIfExists(file); Files.deleteIfExists(dir); }
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static String hex(SecureRandom random, int bytes) {
        byte[] b = new byte[bytes]; random.nextBytes(b); return HexFormat.of().formatHex(b);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name); t.setDaemon(true); return t;
    }
}
