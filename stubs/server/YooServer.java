/*
 * Local stand-in for the Yoo server (the Drupal-style JSON API under R.string.domain_url),
 * its XML feed (R.string.xml_url) and the payment page that replaces the billing service.
 * It needs only the JDK 17; its state lives in memory, loaded from the files of its data folder
 * (settings.properties, categories.tsv, users.tsv, offers.xml) at each start.
 *
 * Run:   java stubs/server/YooServer.java [port] [data folder]
 *        (defaults: port 8765 and stubs/server/data, relative to the working folder; ctrl-C stops it)
 * In a test or a launcher:  YooServer s = YooServer.start(8765, Path.of("stubs/server/data"));
 *        ... s.markPaid(s.lastOrderId()); ... s.stop();
 *
 * Signed calls carry TOKEN, YOO_NONCE and YOO_SIGNATURE = hex HMAC-SHA256(secret, TOKEN + YOO_NONCE).
 * Refusals: yoo_auth/* answer 200 {"result":0} (request_token: 2); the other calls answer 401 with a
 * body shaped for their caller (containing "Invalid"); coupon_pdf 403/404; the payment page 400.
 * Payment page: POST (or GET) yoo/payment with data = base64url JSON of the order, signature = hex
 * HMAC-SHA256(secret, data); it answers 302 to yoo/payment/result?order=ID&status=unpaid|paid;
 * only markPaid(ID), called by a test, makes a charge or an order paid.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the app's HTTP calls from in-memory state, rebuilt from the data folder at each start.
 * exchange merges the query string and the form body into one parameter map and calls route while
 * holding the server's lock, so only one request changes state at a time. The handshake first
 * issues request tokens through yoo_auth/request_token, then access tokens through yoo_auth/auth.
 * Registration, taxonomy and node calls accept either kind of token, while user, order and coupon
 * calls need a signed access token that maps to a user. An order the balance covers is paid at
 * once; any other order gets a signed payment form instead. pay then creates coupons and records
 * push strings, and the public synchronized getters let a test check the result.
 */
public final class YooServer {

    static final class User {
        String uid, mail, pass, firstname = "", lastname = "", sex = "", phone = "", birth = "";
        int balance, bonus;
    }

    static final class Order {
        String id, uid, nid, giftMail;
        boolean charge, paid;
        int amount, index, count;
    }

    static final class Coupon {
        int cid, index;
        String owner, nid, code, secureCode;
        long paid, end;
    }

    private record Reply(int status, String type, byte[] body, String location) {
    }

    private final Properties settings = new Properties();
    private final Map<String, Element> offers = new TreeMap<>();
    private final List<String[]> terms = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> requestTokens = new HashMap<>(); // token -> device id
    private final Map<String, String> accessTokens = new HashMap<>();  // token -> uid
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Coupon> coupons = new ArrayList<>();
    private final Map<String, List<String>> pushes = new HashMap<>(); // e-mail -> GCM-style messages
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;
    private String base;
    private int nextUid = 1, nextCid = 1, nextOrder = 1;
    private String lastOrderId;

    private YooServer(Path dataDir) throws Exception {
        try (InputStream in = Files.newInputStream(dataDir.resolve("settings.properties"))) {
            settings.load(in);
        }
        for (String[] t : tsv(dataDir.resolve("categories.tsv"))) terms.add(t);
        for (String[] u : tsv(dataDir.resolve("users.tsv"))) {
            User user = new User();
            user.uid = u[0]; user.mail = u[1]; user.pass = u[2]; user.firstname = u[3]; user.lastname = u[4];
            user.balance = Integer.parseInt(u[5]); user.bonus = Integer.parseInt(u[6]);
            user.sex = u[7]; user.phone = u[8]; user.birth = u[9];
            users.put(user.uid, user);
            nextUid = Math.max(nextUid, Integer.parseInt(user.uid) + 1);
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(dataDir.resolve("offers.xml").toFile()).getDocumentElement();
        for (Element o : kids(root, "offer")) offers.put(o.getAttribute("id"), o);
    }

    /** A picture of one solid colour, its hue taken from its name, so that each picture looks other than the next */
    private static byte[] png(String name) {
        // Every image URL, avatars included, gets a generated picture instead of a stored file.
        // The hue is seeded from the hash of the whole path string, so a given path always gives
        // the same colour.
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(Color.getHSBColor(new Random(name.hashCode()).nextFloat(), 0.6f, 0.6f));
        g.fillRect(0, 0, 160, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with fresh state from dataDir. */
    public static YooServer start(int port, Path dataDir) {
        try {
            YooServer s = new YooServer(dataDir);
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.base = "http://localhost:" + s.http.getAddress().getPort() + "/";
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "yoo-server");
                t.setDaemon(true);
                return t;
            });
            s.http.setExecutor(s.pool);
            s.http.createContext("/", s::exchange);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the data of the Yoo server from " + dataDir, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** "http://localhost:PORT/": the app's domain_url when started on that port. */
    public String baseUrl() { return base; }

    /** The billing service's word: the charge or order becomes paid (balance added, coupons made). */
    public synchronized void markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        if (!o.paid) pay(o);
    }

    public synchronized String lastOrderId() { return lastOrderId; }

    /** "paid", "unpaid", or null for an unknown order. */
    public synchronized String orderStatus(String orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : o.paid ? "paid" : "unpaid";
    }

    public synchronized int orderAmount(String orderId) { return orders.get(orderId).amount; }

    public synchronized int balance(String email) { return user(email).balance; }

    public synchronized int bonus(String email) { return user(email).bonus; }

    /** Paid coupons owned by that e-mail (bought by it, or given to it). */
    public synchronized int paidCouponCount(String email) {
        return (int) coupons.stream().filter(c -> c.owner.equalsIgnoreCase(email)).count();
    }

    /** The push messages (GcmIntentService's "kind|..." form) the server would have sent there. */
    public synchronized List<String> pushMessages(String email) {
        return List.copyOf(pushes.getOrDefault(email.toLowerCase(Locale.ROOT), List.of()));
    }

    private User user(String email) {
        return users.values().stream().filter(u -> u.mail.equalsIgnoreCase(email)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no user " + email));
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            if (path.startsWith("/yoo/paid-coupons") && query == null) { // the app appends no '?'
                query = path.substring("/yoo/paid-coupons".length());
                path = "/yoo/paid-coupons";
            }
            Map<String, String> p = new HashMap<>();
            form(query, p);
            form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            synchronized (this) {
                r = route(ex.getRequestMethod(), path, p);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = text(500, "text/plain", "Server error: " + e);
        }
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Reply route(String method, String path, Map<String, String> p) {
        path = path.replaceAll("/+$", "").replaceFirst("\\.json$", "");
        Matcher m;
        if (path.equals("/yoo/xml")) return p.containsKey("id") ? pictures(p.get("id")) : feed();
        if (path.matches("/images/[\\w-]+\\.png")) return new Reply(200, "image/png", png(path), null);
        if (path.startsWith("/yoo_auth/")) return yooAuth(path.substring(10), p);
        if (path.equals("/yoo/payment")) return paymentPage(p);
        if (path.equals("/yoo/payment/result")) return paymentResult(p.get("order"));
        if (path.equals("/yoo/user/register")) return anyToken(p) ? register(p) : refuse(path);
        if (path.equals("/yoo/user/request_new_password")) return anyToken(p) ? newPassword(p) : refuse(path);
        if (path.equals("/yoo/taxonomy_term")) return anyToken(p) ? taxonomy(p) : refuse(path);
        if ((m = Pattern.compile("/yoo/node/(\\d+)").matcher(path)).matches())
            return anyToken(p) ? node(m.group(1)) : refuse(path);
        User u = signed(p) == null ? null : users.get(accessTokens.get(signed(p)));
        if (u == null) return refuse(path);
        if ((m = Pattern.compile("/yoo/user/(\\d+)").matcher(path)).matches() && !method.equals("GET"))
            return m.group(1).equals(u.uid) ? updateUser(u, p) : refuse(path);
        return switch (path) {
            case "/yoo/system/connect" -> json(200, map("sessid", hex(16), "session_name", "SESS" + hex(8), "user", userJson(u)));
            case "/yoo/api/new_order" -> newOrder(u, p);
            case "/yoo/api/charge_balance" -> chargeBalance(u, p);
            case "/yoo/api/coupon_pdf" -> couponPdf(u, p.get("cid"));
            case "/yoo/paid-coupons" -> paidCoupons(u);
            default -> text(404, "text/plain", "Not found: " + path);
        };
    }

    /** The token of a correctly signed call (any token), or null. */
    private String signed(Map<String, String> p) {
        String token = p.get("TOKEN"), nonce = p.get("YOO_NONCE"), sig = p.get("YOO_SIGNATURE");
        if (token == null || token.isEmpty() || nonce == null || sig == null) return null;
        return same(hmac(token + nonce), sig) ? token : null;
    }

    private boolean anyToken(Map<String, String> p) {
        String t = signed(p);
        return t != null && (requestTokens.containsKey(t) || accessTokens.containsKey(t));
    }

    private Reply refuse(String path) {
        String msg = "Invalid token or signature";
        if (path.equals("/yoo/api/coupon_pdf")) return text(403, "text/plain", msg);
        if (path.startsWith("/yoo/api/")) return json(401, map("is_already_paid", 0, "messages", map("error", List.of(msg))));
        return json(401, List.of(msg));
    }

    // ---------------------------------------------------------------- yoo_auth

    private Reply yooAuth(String action, Map<String, String> p) {
        if (action.equals("request_token")) {
            String device = p.getOrDefault("DEVICE_ID", ""), name = p.getOrDefault("DEVICE_NAME", "");
            if (!same(hmac(device + name), p.getOrDefault("YOO_SIGNATURE", "")))
                return json(200, map("result", 2, "messages", map("error", List.of("Invalid signature"))));
            if (older(p.getOrDefault("VERSION", "0"), settings.getProperty("min_version", "0")))
                return json(200, map("result", 0, "messages", map("warning", List.of("Please update the app"))));
            String token = hex(16);
            requestTokens.put(token, device);
            return json(200, map("result", 1, "token", token));
        }
        if (action.equals("auth")) {
            String auth = p.getOrDefault("YOO_AUTH", "");
            if (!requestTokens.containsKey(p.get("TOKEN"))
                    || !same(hmac(auth + p.getOrDefault("YOO_NONCE", "")), p.getOrDefault("YOO_SIGNATURE", "")))
                return json(200, map("result", 0, "messages", map("error", List.of("Invalid token or signature"))));
            User u = null;
            try {
                String[] lp = new String(Base64.getDecoder().decode(auth), UTF_8).split(":", 2);
                String login = new String(Base64.getDecoder().decode(lp[0]), UTF_8);
                String pass = new String(Base64.getDecoder().decode(lp[1]), UTF_8);
                u = users.values().stream().filter(x -> x.mail.equalsIgnoreCase(login.trim()) && x.pass.equals(pass))
                        .findFirst().orElse(null);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ignored) {
            }
            if (u == null)
                return json(200, map("result", 0, "messages", map("warning", List.of("Invalid login or password"))));
            String token = hex(16);
            accessTokens.put(token, u.uid);
            return json(200, map("result", 1, "token", token, "uid", u.uid, "avatar", avatar(u),
                    "balance", "" + u.balance, "bonus", "" + u.bonus, "firstname", u.firstname,
                    "lastname", u.lastname, "email", u.mail));
        }
        String token = signed(p);
        boolean ok = switch (action) {
            case "check_request_token" -> requestTokens.containsKey(token);
            case "check_token", "device_update" -> accessTokens.containsKey(token);
            case "logout" -> token != null && accessTokens.remove(token) != null;
            default -> false;
        };
        return json(200, map("result", ok ? 1 : 0));
    }

    private static boolean older(String version, String min) {
        String[] a = version.split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    // ---------------------------------------------------------------- users

    private Reply register(Map<String, String> p) {
        String mail = p.getOrDefault("mail", "").trim(), pass = p.getOrDefault("pass", "");
        if (!validMail(mail))
            return json(200, map("form_errors", map("mail", "Адрес электронной почты " + mail + " некорректен.")));
        if (users.values().stream().anyMatch(u -> u.mail.equalsIgnoreCase(mail)))
            return json(200, map("form_errors", map("mail", "Адрес электронной почты " + mail + " уже зарегистрирован.")));
        if (pass.isEmpty()) return json(200, map("form_errors", map("pass", "Введите пароль.")));
        User u = new User();
        u.uid = "" + nextUid++; u.mail = mail; u.pass = pass;
        users.put(u.uid, u);
        return json(200, map("uid", u.uid, "uri", base + "yoo/user/" + u.uid));
    }

    private Reply newPassword(Map<String, String> p) {
        String name = p.getOrDefault("name", "").trim();
        if (users.values().stream().anyMatch(u -> u.mail.equalsIgnoreCase(name))) return json(200, List.of("true"));
        return json(200, map("form_errors", map("name", "Извините, " + name + " не является зарегистрированным пользователем или e-mail.")));
    }

    private Reply updateUser(User u, Map<String, String> p) {
        Map<String, Object> errors = new LinkedHashMap<>();
        String sex = p.get("field_user_sex[und]");
        if (sex != null && !sex.equals("male") && !sex.equals("female")) errors.put("field_user_sex", "Недопустимое значение пола.");
        if (p.containsKey("pass")) {
            if (!u.pass.equals(p.getOrDefault("current_pass", "")))
                errors.put("current_pass", "Текущий пароль указан неверно.");
            else if (p.get("pass").isEmpty()) errors.put("pass", "Введите пароль.");
        }
        if (!errors.isEmpty()) return json(200, map("form_errors", errors));
        if (sex != null) u.sex = sex;
        if (p.containsKey("pass")) u.pass = p.get("pass");
        return json(200, userJson(u));
    }

    private Map<String, Object> userJson(User u) {
        return map("uid", u.uid, "name", u.mail, "mail", u.mail, "status", "1",
                "roles", map("2", "authenticated user"),
                "field_user_firstname", field("value", u.firstname), "field_user_lastname", field("value", u.lastname),
                "field_user_balance", field("value", "" + u.balance), "field_user_bonus", field("value", "" + u.bonus),
                "field_user_birth_date", field("value", u.birth), "field_user_phone", field("value", u.phone),
                "field_user_avatar", map("und", List.of(map("filename", "avatar-" + u.uid + ".png", "uri", avatar(u)))),
                "field_user_sex", field("value", u.sex), "field_user_city", List.of(),
                "field_user_partner_contact_fio", List.of(), "field_user_partner_address", List.of());
    }

    private String avatar(User u) { return base + "images/avatar-" + u.uid + ".png"; }

    private static boolean validMail(String mail) {
        return mail != null && mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // ---------------------------------------------------------------- feed, terms, offer details

    private Reply feed() {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<discounts count=\"" + offers.size() + "\">\n");
        for (Element o : offers.values()) {
            Element c = kids(o, "coupon").get(0);
            String id = o.getAttribute("id");
            x.append("<offer");
            for (String a : List.of("id", "weight", "created", "is_uah_discount", "category"))
                x.append(' ').append(a).append("=\"").append(esc(o.getAttribute(a))).append('"');
            for (String a : List.of("price", "discount", "discountprice", "pricecoupon"))
                x.append(' ').append(a).append("=\"").append(esc(c.getAttribute(a))).append('"');
            x.append(">\n <name>").append(esc(text(o, "name"))).append("</name>\n <region>").append(esc(text(o, "region")))
                    .append("</region>\n <picture>").append(base).append("images/").append(id).append("-small.png</picture>\n")
                    .append(" <large_picture>").append(base).append("images/").append(id).append("-1.png</large_picture>\n");
            for (Element a : kids(o, "address"))
                x.append(" <address coordinates=\"").append(esc(a.getAttribute("coordinates"))).append("\">")
                        .append(esc(a.getTextContent().trim())).append("</address>\n");
            x.append("</offer>\n");
        }
        return text(200, "application/xml; charset=utf-8", x.append("</discounts>\n").toString());
    }

    private Reply pictures(String id) {
        Element o = offers.get(id);
        if (o == null) return text(404, "text/plain", "No offer " + id);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<pictures>\n");
        for (int i = 1; i <= num(o.getAttribute("pictures")); i++)
            x.append(" <image>").append(base).append("images/").append(id).append('-').append(i).append(".png</image>\n");
        return text(200, "application/xml; charset=utf-8", x.append("</pictures>\n").toString());
    }

    private Reply taxonomy(Map<String, String> p) {
        String vid = p.get("parameters[vid]");
        List<Object> list = new ArrayList<>();
        if (vid == null || vid.equals("3"))
            for (String[] t : terms) list.add(map("tid", t[0], "vid", "3", "name", t[2], "description", "", "weight", t[1]));
        return json(200, list);
    }

    private Reply node(String nid) {
        Element o = offers.get(nid);
        if (o == null) return json(404, List.of("Node " + nid + " not found"));
        List<Element> cs = kids(o, "coupon");
        List<Object> gmap = new ArrayList<>();
        for (Element a : kids(o, "address")) {
            String[] ll = a.getAttribute("coordinates").split(",");
            gmap.add(map("lat", ll[0], "lon", ll[1], "address", a.getTextContent().trim(), "phone", a.getAttribute("phone")));
        }
        String supplier = text(o, "supplier");
        return json(200, map("nid", nid, "type", "action", "language", "ru", "title", text(o, "name"),
                "created", o.getAttribute("created"), "status", "1",
                "field_action_category", map("und", List.of(map("tid", o.getAttribute("category")))),
                "field_action_gmap", map("und", gmap),
                "field_action_phone", field("value", texts(o, "phone", "%s")),
                "field_action_site", field("value", texts(o, "site", "%s")),
                "field_action_mail", field("value", texts(o, "worktime", "%s")),
                "field_action_suplier_info", supplier.isEmpty() ? List.of() : map("und", List.of(map("value", supplier,
                        "safe_value", "<p>" + html(supplier) + "</p>", "format", "filtered_html"))),
                "field_action_features", field("value", texts(o, "feature", "<p>%s</p>")),
                "field_action_terms", field("value", texts(o, "term", "<p>%s</p>")),
                "field_action_cupon_name", field("value", texts(o, "coupon", "%s")),
                "field_action_service_price", field("value", attrs(cs, "price")),
                "field_action_discount", field("value", attrs(cs, "discount")),
                "field_action_with_discount_price", field("value", attrs(cs, "discountprice")),
                "field_action_cupon_price", field("value", attrs(cs, "pricecoupon"))));
    }

    // ---------------------------------------------------------------- orders, charges, payment page

    private Reply newOrder(User u, Map<String, String> p) {
        Element o = offers.get(p.getOrDefault("nid", ""));
        int index = num(p.get("offer_id")), count = num(p.get("coupons_count"));
        if (o == null) return orderError("Акция не найдена");
        List<Element> cs = kids(o, "coupon");
        if (index < 0 || index >= cs.size()) return orderError("Купон не найден");
        if (count < 1 || count > 100) return orderError("Некорректное количество купонов");
        boolean gift = "1".equals(p.get("user_gift"));
        String giftMail = gift ? p.getOrDefault("user_gift_email", "").trim() : null;
        if (gift && !validMail(giftMail)) return orderError("Некорректный e-mail получателя подарка");
        Order ord = order(u, count * num(cs.get(index).getAttribute("pricecoupon")), false);
        ord.nid = o.getAttribute("id"); ord.index = index; ord.count = count; ord.giftMail = giftMail;
        if (u.balance >= ord.amount) {
            u.balance -= ord.amount;
            pay(ord);
            return json(200, map("is_already_paid", 1, "order_id", ord.id,
                    "messages", map("status", List.of("Купоны оплачены с баланса: " + ord.amount + " грн"))));
        }
        return paymentAnswer(ord, "Заказ " + ord.id + " на сумму " + ord.amount + " грн создан. Перейдите к оплате.");
    }

    private Reply orderError(String msg) {
        return json(200, map("is_already_paid", 0, "messages", map("error", List.of(msg))));
    }

    private Reply chargeBalance(User u, Map<String, String> p) {
        int amount = num(p.getOrDefault("amount_field", "").trim());
        if (amount < 1 || amount > 100000) return json(200, map("messages", map("error", List.of("Некорректная сумма пополнения"))));
        return paymentAnswer(order(u, amount, true), "Пополнение баланса на " + amount + " грн. Перейдите к оплате.");
    }

    private Order order(User u, int amount, boolean charge) {
        Order o = new Order();
        o.id = (charge ? "c" : "o") + nextOrder++; o.uid = u.uid; o.amount = amount; o.charge = charge;
        orders.put(o.id, o);
        lastOrderId = o.id;
        return o;
    }

    private Reply paymentAnswer(Order o, String msg) {
        String data = Base64.getUrlEncoder().withoutPadding().encodeToString(json(map("order_id", o.id, "amount", o.amount,
                "currency", "UAH", "description", o.charge ? "balance" : "coupons " + o.nid + "/" + o.index + " x" + o.count,
                "result_url", base + "yoo/payment/result?order=" + o.id)).getBytes(UTF_8));
        return json(200, map("is_already_paid", 0, "order_id", o.id, "messages", map("status", List.of(msg)),
                "actionURL", base + "yoo/payment", "fields", List.of(map("name", "data", "value", data),
                        map("name", "signature", "value", hmac(data)))));
    }

    private void pay(Order o) {
        o.paid = true;
        User u = users.get(o.uid);
        if (o.charge) {
            u.balance += o.amount;
            push(u.mail, "charge_complete|" + o.amount);
            return;
        }
        Element offer = offers.get(o.nid);
        String owner = o.giftMail != null ? o.giftMail : u.mail;
        String name = kids(offer, "coupon").get(o.index).getTextContent().trim();
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < o.count; i++) {
            Coupon c = new Coupon();
            c.cid = nextCid++; c.owner = owner; c.nid = o.nid; c.index = o.index; c.paid = now;
            c.end = now + 86400L * num(settings.getProperty("coupon_days", "30"));
            c.code = String.format("%010d", random.nextInt(1_000_000_000) + 1_000_000_000L * random.nextInt(10));
            c.secureCode = String.format("%04d", random.nextInt(10000));
            coupons.add(c);
        }
        String done = "|" + o.id + "|" + o.nid + "|" + o.index + "|" + name + "|" + o.count;
        push(u.mail, (o.giftMail != null ? "gift_payment_complete" : "payment_complete") + done);
        if (o.giftMail != null) push(owner, "gift_received|" + o.id + "|" + u.mail);
    }

    private void push(String mail, String message) {
        pushes.computeIfAbsent(mail.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(message);
    }

    private Reply paymentPage(Map<String, String> p) {
        String data = p.get("data"), sig = p.get("signature");
        if (data == null || sig == null || !same(hmac(data), sig)) return text(400, "text/plain", "Bad payment data or signature");
        Order o = null;
        try {
            Matcher m = Pattern.compile("\"order_id\":\"([^\"]+)\"").matcher(new String(Base64.getUrlDecoder().decode(data), UTF_8));
            if (m.find()) o = orders.get(m.group(1));
        } catch (IllegalArgumentException ignored) {
        }
        if (o == null) return text(400, "text/plain", "Bad payment data");
        return new Reply(302, null, new byte[0], base + "yoo/payment/result?order=" + o.id + "&status=" + (o.paid ? "paid" : "unpaid"));
    }

    private Reply paymentResult(String id) {
        Order o = id == null ? null : orders.get(id);
        if (o == null) return text(404, "text/plain", "No order " + id);
        String status = o.paid ? "paid" : "unpaid", what = o.paid ? "Оплачено" : "Не оплачено";
        return text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + status
                + "</title></head><body><h1>" + esc(what) + "</h1><p>Order " + esc(o.id) + ": " + status + ", "
                + o.amount + " UAH</p></body></html>");
    }

    // ---------------------------------------------------------------- paid coupons, coupon pdf

    private Reply paidCoupons(User u) {
        List<Object> list = new ArrayList<>();
        for (Coupon c : coupons) {
            if (!c.owner.equalsIgnoreCase(u.mail)) continue;
            Element o = offers.get(c.nid);
            String img = "<img typeof=\"foaf:Image\" src=\"" + base + "images/" + c.nid + "-1.png\" width=\"160\" height=\"120\" alt=\"\" />";
            list.add(map("cid", "" + c.cid, "coupons_aid", c.nid, "coupons_off_id", "" + c.index, "title", text(o, "name"),
                    "offer_name", texts(o, "coupon", "%s"), "coupons_code", c.code, "coupons_secure_code", c.secureCode,
                    "coupon_end_timestamp", map("value", "" + c.end), "coupons_paid", "" + c.paid,
                    "main_photo", img, "first_photo", List.of(img)));
        }
        return json(200, list);
    }

    private Reply couponPdf(User u, String cid) {
        Coupon c = coupons.stream().filter(x -> ("" + x.cid).equals(cid) && x.owner.equalsIgnoreCase(u.mail))
                .findFirst().orElse(null);
        if (c == null) return text(404, "text/plain", "No coupon " + cid);
        Element o = offers.get(c.nid);
        List<String> lines = List.of("Yoo coupon No " + c.cid, text(o, "name"),
                kids(o, "coupon").get(c.index).getTextContent().trim(), "Code: " + c.code, "Secure code: " + c.secureCode,
                "Valid until: " + new java.text.SimpleDateFormat("dd.MM.yyyy").format(new Date(c.end * 1000)), "Owner: " + c.owner);
        return new Reply(200, "application/pdf", pdf(lines), null);
    }

    /** A one-page PDF 1.4 of text lines in Helvetica (Cyrillic transliterated). */
    static byte[] pdf(List<String> lines) {
        StringBuilder content = new StringBuilder("BT /F1 14 Tf 50 780 Td 20 TL\n");
        for (String l : lines)
            content.append('(').append(latin(l).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        content.append("ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(ISO_8859_1);
    }

    private static final String CYR = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяіїєґ«»№–—";
    private static final String[] LAT = ("a b v g d e e zh z i y k l m n o p r s t u f kh ts ch sh shch _ y _ e yu ya i yi ye g"
            + " \" \" No - -").split(" ");

    static String latin(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            int i = CYR.indexOf(Character.toLowerCase(ch));
            if (i < 0) { b.append(ch < 127 ? ch : '?'); continue; }
            String t = LAT[i].equals("_") ? "" : LAT[i];
            b.append(Character.isUpperCase(ch) && !t.isEmpty() ? Character.toUpperCase(t.charAt(0)) + t.substring(1) : t);
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- helpers

    private static List<String[]> tsv(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        return rows;
    }

    private static List<Element> kids(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element k && k.getTagName().equals(tag)) list.add(k);
        return list;
    }

    private static String text(Element e, String tag) {
        List<Element> k = kids(e, tag);
        return k.isEmpty() ? "" : k.get(0).getTextContent().trim();
    }

    private static List<String> texts(Element e, String tag, String format) {
        return kids(e, tag).stream().map(k -> k.getTextContent().trim())
                .map(t -> format.contains("<") ? String.format(format, html(t)) : t).toList();
    }

    private static List<String> attrs(List<Element> es, String attr) {
        return es.stream().map(k -> k.getAttribute(attr)).toList();
    }

    /** Drupal's field form: {"und":[{key:v},...]}, or [] when there is no value. */
    private static Object field(String key, Object values) {
        List<?> list = values instanceof List<?> l ? l : "".equals(values) ? List.of() : List.of(values);
        if (list.isEmpty()) return List.of();
        return map("und", list.stream().map(v -> map(key, v)).toList());
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
            } catch (IllegalArgumentException bad) {
                into.put(k, v);
            }
        }
    }

    /** JSON with every non-ASCII character escaped, so that any reader charset reads it right. */
    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o == null) b.append("null");
        else if (o instanceof Number || o instanceof Boolean) b.append(o);
        else if (o instanceof Map<?, ?> m) {
            b.append('{');
            for (var e : m.entrySet()) {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                write(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('[');
            for (Object x : c) {
                if (b.charAt(b.length() - 1) != '[') b.append(',');
                write(b, x);
            }
            b.append(']');
        } else {
            b.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') b.append('\\').append(ch);
                else if (ch < 32 || ch > 126) b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            b.append('"');
        }
    }

    /** XML/HTML text with markup and every non-ASCII character escaped as a character reference. */
    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                default -> b.append(ch > 126 ? "&#" + (int) ch + ";" : String.valueOf(ch));
            }
        }
        return b.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Reply json(int status, Object o) {
        return text(status, "application/json; charset=utf-8", json(o));
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type, body.getBytes(UTF_8), null);
    }

    private String hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(settings.getProperty("secret", "").getBytes(UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(s.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean same(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(UTF_8), b.toLowerCase(Locale.ROOT).getBytes(UTF_8));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(data.resolve("settings.properties"))) {
            p.load(in);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(p.getProperty("port", "8765"));
        YooServer s = start(port, data);
        System.out.println("Yoo server on " + s.baseUrl() + " (feed " + s.baseUrl() + "yoo/xml, data " + data.toAbsolutePath() + ")");
    }
}
