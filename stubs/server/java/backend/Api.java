// Stand-in for the app's backend (test/run helper, not app code): the endpoints. Each answer is the
// envelope that the app's ServiceResult reads ({status: SUCCESS|FAILED, message, body}) with the body
// built from the server's own state (kept in memory and in <dataDir>/state.json) and its catalog files
// (stubs/server/data/*.csv). Endpoint names are the UrlConfigType names (see URLS.md).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
final class Api {
    private static final long PIN_TTL = 10 * 60_000L, URL_TTL = 60 * 60_000L, RESEND_WAIT = 60_000L;
    private static final int PIN_TRIES = 5, PINS_PER_DAY = 10;

    private final Backend server;
    private final File dataDir, stateFile, filesDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object> state;
    private final List<String[]> rates, currencies, stickers, networks, services, cards, backgrounds;

    Api(Backend server, File dataDir) throws IOException {
        this.server = server;
        this.dataDir = dataDir;
        stateFile = new File(dataDir, "state.json");
        filesDir = new File(dataDir, "files");
        Object loaded = stateFile.exists() ? Json.tryParse(Files.readString(stateFile.toPath())) : null;
        state = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
        if (!state.containsKey("secret")) state.put("secret", hex(bytes(32)));
        rates = csv("rates.csv");
        currencies = csv("currencies.csv");
        stickers = csv("stickers.csv");
        networks = csv("networks.csv");
        services = csv("services.csv");
        cards = csv("cards.csv");
        backgrounds = csv("backgrounds.csv");
    }

    // ---------------------------------------------------------------- endpoints

    synchronized Object call(String type, Backend.Req r) throws IOException {
        Map<String, Object> u = user(r);
        Object answer = dispatch(type, r, u);
        save();
        return answer;
    }

    private Object dispatch(String type, Backend.Req r, Map<String, Object> u) throws IOException {
        switch (type) {
            // ---- accounts and registration (no sign-in needed)
            case "CHECK_NUMBER": {
                String n = digits(r.p("countryCode", "")) + digits(r.p("username", ""));
                if (!validNumber(n)) return ok("INVALID");
                return ok(users().containsKey(n) ? "REGISTERED" : "NONE");
            }
            case "CHECK_IS_PASSWORD_EXIST": {
                Map<String, Object> a = account(r.p("number"), r.p("email"));
                if (a == null && r.p("number") != null && !validNumber(digits(r.p("number")))) return ok("INVALID");
                return ok(String.valueOf(a != null && a.get("passwordHash") != null));
            }
            case "GET_USER_REGISTRATION_STATUS": {
                Map<String, Object> a = account(r.p("number"), r.p("email"));
                return ok(map("userExist", a != null, "passwordExist", a != null && a.get("passwordHash") != null));
            }
            case "IS_USER_REGISTERED": return ok(users().containsKey(digits(r.p("number", ""))));
            case "GET_VERIFY": {
                String name = r.p("username", "");
                String key = name.contains("@") ? name.trim().toLowerCase() : digits(r.p("countryCode", "")) + digits(name);
                if (!name.contains("@") && !validNumber(key)) return ok("INVALID");
                Object answer = issuePin(key, "audio".equals(r.p("audio")) ? "call" : "sms");
                // a caller that already put the country code in front of the number gets the PIN under that number too
                String asGiven = digits(name);
                if (!name.contains("@") && !asGiven.equals(key) && asGiven.startsWith(digits(r.p("countryCode", "")))
                        && validNumber(asGiven) && obj(state, "pins").containsKey(key)) {
                    obj(state, "pins").put(asGiven, new LinkedHashMap<>((Map<String, Object>) obj(state, "pins").get(key)));
                    obj(state, "lastPins").put(asGiven, obj(state, "lastPins").get(key));
                }
                return answer;
            }
            case "VALIDET_BY_EMAIL": {
                String email = r.p("email", "").trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Email is not valid");
                return issuePin(email, "email");
            }
            case "SIGN_IN_VN": {
                String n = digits(r.p("username", ""));
                String err = checkPin(n, r.p("verifyCode", ""));
                if (err != null) return fail(err);
                Map<String, Object> a = users().containsKey(n) ? users().get(n) : createUser(n, null);
                return ok(signIn(a, r), "Signed in");
            }
            case "SET_VERIFY_CALL": {
                String n = digits(r.p("username", ""));
                String err = checkPin(n, r.p("verifycode", ""));
                if (err != null) return fail(err);
                Map<String, Object> a = users().containsKey(n) ? users().get(n) : createUser(n, null);
                return ok(signIn(a, r).get("accessToken"), "Signed in");
            }
            case "SIGN_IN_BY_EMAIL": {
                String email = r.p("email", "").trim().toLowerCase();
                String err = checkPin(email, r.p("verifyCode", ""));
                if (err != null) return fail(err);
                Map<String, Object> a = account(null, email);
                if (a == null) a = createUser(freeNumber(), email);
                Map<String, Object> s = signIn(a, r);
                return ok(map("username", a.get("number"), "deviceToken", s.get("accessToken"), "email", email), "Signed in");
            }
            case "SIGN_IN_BY_PASSWORD": case "LOGIN_BY_PASSWORD": case "SIGN_IN_BY_EMAIL_PASSWORD": {
                Map<String, Object> a = type.equals("SIGN_IN_BY_EMAIL_PASSWORD") ? account(null, r.p("email"))
                        : account(r.p("username"), null);
                if (a == null) return fail("User does not exist.");
                if (!passwordMatches(a, r.p("password", ""))) return fail("Invalid ID or password.");
                return ok(signIn(a, r), "Signed in");
            }
            case "REGISTER3": case "REGISTER_USER": {
                Map<String, Object> a = account(r.p("username"), null);
                String pw = r.p("password", "");
                if (a == null || !(pw.equals(a.get("token")) || passwordMatches(a, pw))) return fail("Invalid ID or password.");
                a.put("engineVersion", r.p("version"));
                return ok(map("dummy", false, "number", a.get("number")));
            }
            case "LOCATION": {
                String[] c = rateByIso(defaultCountry());
                if (c == null) c = rates.isEmpty() ? new String[]{"US", "United States", "1"} : rates.get(0);
                return ok(map("countryCode", c[0], "country", c[1], "phoneCode", c[2], "ip", r.remote));
            }
            case "PRICES": return ok(prices(r.p("currency", "USD"), r.p("countryCode", "")));
            case "ADDITIONAL_PRICES": case "CALL_RATES_COUNTRY": {
                String[] c = rateByIso(r.p("countryCode", ""));
                return c == null ? fail("Unknown country") : ok(rateItem(c, true));
            }
            case "CALL_RATES": return ok(prices(r.p("currency", "USD"), defaultCountry()));
            case "GET_CALL_PRICE": {
                String[] c = rateByNumber(digits(r.p("number", "")));
                if (c == null) return fail("Unknown destination");
                String cur = u == null ? "USD" : (String) u.get("currency");
                return ok(map("countryName", c[1], "phoneCode", c[2], "currencyCode", cur,
                        "outCall", map("price", dbl(c[4]) * rate(cur)), "callBack", map("price", dbl(c[6]) * rate(cur))));
            }
            case "GET_STICKERS_COUNTRY": {
                List<String> l = new ArrayList<>();
                for (String[] s : stickers) if (!l.contains(s[3])) l.add(s[3]);
                return ok(l);
            }
            case "PACKAGE_BY_COUNTRY_VIRUS": {
                List<Object> l = new ArrayList<>();
                String country = r.p("country", ""), tab = r.p("tab");
                for (String[] s : stickers) {
                    if (!country.isEmpty() && !s[3].equals("ALL") && !s[3].equalsIgnoreCase(country)) continue;
                    if (tab != null && !tab.isEmpty() && !s[4].equalsIgnoreCase(tab)) continue;
                    l.add(stickerItem(s, u));
                }
                return ok(map("stickers", l));
            }
            case "GET_PACKAGE": {
                String[] s = sticker(r.p("stickerPackageId", ""));
                return s == null ? fail("Sticker package not found") : ok(stickerItem(s, u));
            }
            case "GET_SERVICES_BY_TOKEN": {
                String[] s = find(services, 1, r.p("token", ""));
                return s == null ? fail("CUSTOMER_NOT_FOUND") : ok(serviceItem(s));
            }
            case "GET_JOINED_NETWORK": {
                String[] n = find(networks, 1, r.p("token", ""));
                return n == null ? fail("INVALID_NETWORK") : ok(networkItem(n));
            }
            case "CHECK_USER": {
                List<Object> l = new ArrayList<>();
                for (Object n : list(r.p("numberList"))) {
                    Map<String, Object> a = users().get(digits(String.valueOf(n)));
                    l.add(map("username", digits(String.valueOf(n)), "email", "", "registered", a != null, "profileInfo", profileInfo(a)));
                }
                for (Object e : list(r.p("emailList"))) {
                    Map<String, Object> a = account(null, String.valueOf(e));
                    l.add(map("username", a == null ? "" : a.get("number"), "email", e, "registered", a != null, "profileInfo", profileInfo(a)));
                }
                return ok(l);
            }
            case "CHECK_NUMBERS": {
                List<Object> l = new ArrayList<>();
                for (Object n : list(r.p("contacts"))) if (users().containsKey(digits(String.valueOf(n)))) l.add(String.valueOf(n));
                return ok(l);
            }
            case "PROFILE_GET": {
                Map<String, Object> a = account(r.p("username"), null);
                if (a == null) return fail("User does not exist.");
                return ok(map("username", a.get("number"), "firstName", a.get("firstName"), "lastName", a.get("lastName"), "img", a.get("img")));
            }
            case "QR_CODE": {
                Map<String, Object> a = account(r.p("username"), null);
                String pw = r.p("password", "");
                if (a == null || !(pw.equals(a.get("token")) || passwordMatches(a, pw))) return fail("Invalid ID or password.");
                obj(state, "qr").put(r.p("qrcode", ""), a.get("number"));
                return ok("OK");
            }
            default:
                break;
        }
        if (u == null) return fail("User is not logged in");
        String me = (String) u.get("number");
        switch (type) {
            // ---- the signed-in user's account
            case "SET_PASSWORD": {
                String pw = r.p("password", "");
                if (pw.length() < 4) return fail("Password is too short");
                String salt = hex(bytes(8));
                u.put("salt", salt);
                u.put("passwordHash", sha(salt + pw));
                return ok(map("dummy", false, "number", me));
            }
            case "DELETE_USER": {
                if (!me.equals(digits(r.p("user", me)))) return fail("Only the signed-in user can be deleted");
                users().remove(me);
                obj(state, "tokens").values().removeIf(me::equals);
                obj(state, "emails").values().removeIf(me::equals);
                return ok("DELETED");
            }
            case "REGISTER_PUSH_NOTIFICATION": {
                String res = r.p("resource", r.p("deviceID", "default"));
                Map<String, Object> p = new LinkedHashMap<>(r.params);
                p.put("registered", System.currentTimeMillis());
                obj(u, "push").put(res, p);
                return ok("OK");
            }
            case "UNREGISTER_PUSH_NOTIFICATION": {
                String id = r.p("deviceID", "");
                boolean removed = obj(u, "push").entrySet().removeIf(e -> e.getKey().equals(id)
                        || id.equals(((Map<String, Object>) e.getValue()).get("pushToken")) || id.equals(((Map<String, Object>) e.getValue()).get("deviceID")));
                return removed ? ok("OK") : fail("Device not registered");
            }
            case "LOGOUT": {
                obj(state, "tokens").remove(u.get("token"));
                u.remove("token");
                return ok("OK");
            }
            case "PROFILE_EDIT":
                u.put("firstName", r.p("fName", ""));
                u.put("lastName", r.p("lName", ""));
                u.put("img", r.p("img", ""));
                return ok(true);
            case "SETTINGS": return ok(obj(u, "settings"));
            case "SET_USER_SETTINGS":
                for (Map.Entry<String, String> e : r.params.entrySet()) obj(u, "settings").put(e.getKey(), e.getValue());
                return ok(true);
            case "ADD_CRYPT_KEY":
                u.put("keys", new LinkedHashMap<>(r.params));
                return ok(true);
            case "GET_CRYPT_KEY": {
                Map<String, Object> a = users().get(digits(r.p("number", "")));
                if (a == null || a.get("keys") == null) return fail("No keys for this user");
                return ok(a.get("keys"));
            }
            case "GET_DEEP_LINK": case "CONVERSATION_DEEP_LINK": return ok(inviteLink(u));
            case "VOLTA_API": return ok(server.url() + "/web/" + enc(r.p("apiType", "")) + "?number=" + me);
            case "ADD_BALANCE_URL": return ok(server.url() + "/web/WEB_TOPUP?number=" + me);

            // ---- contacts
            case "IMPORT_CONTACTS": {
                Map<String, Object> cs = obj(u, "contacts");
                cs.clear();
                List<Object> out = saveContacts(u, list(r.text()));
                return ok(map("contacts", out, "syncTyme", now()));
            }
            case "ADD_CONTACTS": case "UPDATE_CONTACTS": return ok(saveContacts(u, list(r.text())));
            case "DELETE_CONTACTS": {
                Collection<Object> ids = list(r.p("contacts"));
                obj(u, "contacts").values().removeIf(c -> ids.contains(((Map<String, Object>) c).get("id")));
                return ok(true);
            }
            case "DIFF_CONTACTS": {
                long since = lng(r.p("lastSyncTime", "0"));
                List<Object> out = new ArrayList<>();
                for (Object c : obj(u, "contacts").values())
                    if (lng(((Map<String, Object>) c).get("changed")) > since) out.add(contactAnswer((Map<String, Object>) c));
                return ok(map("contacts", out, "syncTyme", now()));
            }
            case "SAVE_USER_CONVERSATION_NUMBERS": {
                List<Object> out = new ArrayList<>();
                for (Object o : list(r.text().startsWith("[") ? r.text() : r.p("contacts", r.p("numbers", "[]")))) {
                    Map<String, Object> c = (Map<String, Object>) o;
                    String num = digits(String.valueOf(c.getOrDefault("number", "")));
                    String email = String.valueOf(c.getOrDefault("email", ""));
                    Map<String, Object> owner = account(num.isEmpty() ? null : num, email.isEmpty() ? null : email);
                    Map<String, Object> saved = new LinkedHashMap<>(c);
                    saved.put("number", num);
                    obj(u, "internal").put(c.get("identifier") + "|" + (num.isEmpty() ? email : num), saved);
                    out.add(map("number", num, "fullNumber", owner == null ? num : owner.get("number"), "email", email,
                            "identifier", c.get("identifier"), "status", owner != null ? "REGISTERED" : "NOT_REGISTERED"));
                }
                return ok(out);
            }
            case "GET_USER_CONVERSATION_NUMBERS": {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Object o : obj(u, "internal").values()) {
                    Map<String, Object> c = (Map<String, Object>) o;
                    out.put(String.valueOf(c.get("number")), map("identifier", c.get("identifier"), "firstName", c.get("firstName"),
                            "lastName", c.get("lastName"), "hashKey", c.get("hashKey"), "internal", c.getOrDefault("internal", true),
                            "email", c.get("email")));
                }
                return ok(out);
            }
            case "DELETE_INTERNAL_CONTACT": {
                List<Object> out = new ArrayList<>();
                for (Object o : list(r.text().startsWith("[") ? r.text() : r.p("contacts", "[]"))) {
                    Map<String, Object> d = (Map<String, Object>) o;
                    Object id = d.get("identifier"), num = d.get("number");
                    obj(u, "internal").entrySet().removeIf(e -> {
                        Map<String, Object> c = (Map<String, Object>) e.getValue();
                        boolean hit = String.valueOf(id).equals(String.valueOf(c.get("identifier")))
                                && (num == null || digits(String.valueOf(num)).equals(c.get("number")));
                        if (hit) out.add(map("identifier", c.get("identifier"), "number", num == null ? null : c.get("number")));
                        return hit;
                    });
                }
                return ok(out);
            }
            case "BLOCK_CONTACTS": {
                List<Object> blocked = arr(u, "blocked");
                String action = r.p("action", "get");
                if (action.equals("get")) return ok(blocked);
                for (Object n : list(r.p("contacts"))) {
                    String d = digits(String.valueOf(n));
                    if (action.equals("add") && !blocked.contains(d)) blocked.add(d);
                    if (action.equals("remove")) blocked.remove(d);
                }
                return ok(1);
            }

            // ---- balance, payments, calls
            case "GET_USER_BALANCE": return ok(map("balance", round(dbl(u.get("balance"))), "currencyCode", u.get("currency")));
            case "GET_PAYMENT_HISTORY": return ok(arr(u, "payments"));
            case "GET_CALL_HISTORY": return ok(arr(u, "calls"));
            case "CHARGING_CARD": {
                String code = r.p("card", "").trim();
                String[] c = find(cards, 0, code);
                if (c == null) return fail("Invalid card");
                if (obj(state, "cardsUsed").containsKey(code)) return fail("Card already used");
                obj(state, "cardsUsed").put(code, me);
                credit(u, dbl(c[1]) / rate(c[2]), "Card " + code);
                return ok(true);
            }
            case "ADD_CREDIT_TRANSFER": {
                Map<String, Object> to = account(r.p("username"), null);
                double amount = dbl(r.p("amount", "0"));
                if (to == null) return fail("User does not exist.");
                if (to == u || amount <= 0) return fail("Invalid transfer");
                if (dbl(u.get("balance")) < amount) return fail("Not enough credit");
                credit(u, -amount, "Transfer to +" + to.get("number"));
                credit(to, amount, "Transfer from +" + me);
                return ok(true);
            }
            case "SEND_SMS": {
                String to = digits(r.p("to", ""));
                String[] c = rateByNumber(to);
                if (c == null) return fail("Unknown destination");
                double price = dbl(c[5]);
                if (dbl(u.get("balance")) < price) return new LinkedHashMap<>(map("status", "FAILED", "message", "Not enough credit", "body", null));
                u.put("balance", dbl(u.get("balance")) - price);
                arr(u, "calls").add(0, map("countryName", c[1], "operator", "SMS", "callee", "+" + to, "amount", fmt(price),
                        "eventDate", now(), "duration", "0"));
                Files.writeString(new File(dataDir, "sms-outbox.txt").toPath(), now() + " +" + me + " -> +" + to + ": " + r.p("message", "") + "\n",
                        StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                return ok("OK");
            }
            case "CALLBACK": {
                String[] c = rateByNumber(digits(r.p("callee", "")));
                if (c == null) return fail("Unknown destination");
                if (dbl(u.get("balance")) < dbl(c[6])) return fail("Not enough credit");
                arr(u, "callbacks").add(map("callee", digits(r.p("callee", "")), "requested", now()));
                return ok("CALLBACK_REQUESTED");
            }
            case "RATE_USER": {
                boolean first = !Boolean.TRUE.equals(u.get("rated"));
                u.put("rated", true);
                return ok(first);
            }
            case "GET_USER_MINING": return ok(fmt(dbl(u.get("freeMinutes"))));
            case "CHECK_PURCHASES_LIMIT": {
                int today = 0;
                for (Object p : arr(u, "payments")) if (now() - lng(((Map<String, Object>) p).get("paymentDate")) < 86_400_000L) today++;
                return ok(today < 5);
            }
            case "ANDROID_PURCHASES": case "SUBSCRIPTION": case "STRIPE_PAYMENT":
                return fail("Purchase could not be verified");
            case "ANDROID_PAYMENTS": {
                String[] s = sticker(r.p("bucketId", ""));
                if (s == null) return fail("Sticker package not found");
                List<Object> mine = arr(u, "stickers");
                if (mine.contains(lng(s[0]))) return ok(true);
                double price = dbl(s[5]);
                if (dbl(u.get("balance")) < price) return ok(false); // not bought: too little credit
                if (price > 0) credit(u, -price, "Sticker package " + s[1]);
                mine.add(lng(s[0]));
                return ok(true);
            }
            case "GET_MY_STICKERS": return ok(arr(u, "stickers"));

            // ---- roaming numbers
            case "GET_ROAMING_LIST_ISO": return ok(arr(u, "roaming"));
            case "EDIT_ROAMING_NUMBER_ISO": {
                Object o = Json.tryParse(r.p("roamingNumber", ""));
                if (!(o instanceof Map)) return fail("VALIDATION_ERROR");
                Map<String, Object> n = (Map<String, Object>) o;
                List<Object> l = arr(u, "roaming");
                l.removeIf(x -> String.valueOf(((Map<String, Object>) x).get("countryName")).equals(String.valueOf(n.get("countryName"))));
                if (n.get("id") == null) n.put("id", nextId());
                n.put("zangiId", me);
                if (n.get("active") == null) n.put("active", l.isEmpty());
                l.add(n);
                return ok("OK");
            }
            case "SET_ROAMING_ACTIVE_ISO": case "DELETE_ROAMING_NUMBER_ISO": {
                String country = r.p("country", "");
                boolean found = false;
                for (java.util.Iterator<Object> it = arr(u, "roaming").iterator(); it.hasNext(); ) {
                    Map<String, Object> n = (Map<String, Object>) it.next();
                    boolean hit = country.equalsIgnoreCase(String.valueOf(n.get("countryName")));
                    found |= hit;
                    if (type.startsWith("SET")) n.put("active", hit);
                    else if (hit) it.remove();
                }
                return found ? ok("OK") : fail("Roaming number not found");
            }

            // ---- virtual networks and services
            case "JOIN_NETWORK": {
                String[] n = find(networks, 1, r.p("token", ""));
                if (n == null) return fail("INVALID_NETWORK");
                List<Object> mine = arr(u, "networks");
                if (!mine.contains(lng(n[0]))) mine.add(lng(n[0]));
                return ok(networkItem(n));
            }
            case "LEAVE_NETWORK": {
                boolean was = arr(u, "networks").remove((Object) lng(r.p("networkId", "-1")));
                return was ? ok(map("leave", true)) : fail("NOT_JOINED");
            }
            case "GET_JOINED_SERVICES": {
                List<Object> l = new ArrayList<>();
                for (Object id : arr(u, "services")) { String[] s = find(services, 0, String.valueOf(id)); if (s != null) l.add(serviceItem(s)); }
                return l.isEmpty() ? new LinkedHashMap<>(map("status", "SUCCESS", "message", "SERVICES_NOT_EXIST", "body", l))
                        : ok(l, "USER_SERVICES");
            }
            case "JOIN_SERVICES": {
                String id = r.p("serviceId", "");
                String[] s = find(services, 0, id);
                if (s == null) s = find(services, 1, id);
                if (s == null) return fail("INVITATION_NOT_EXIST");
                List<Object> mine = arr(u, "services");
                if (mine.contains(lng(s[0]))) return fail("ALREADY_JOINED");
                mine.add(lng(s[0]));
                return ok(serviceItem(s));
            }
            case "LEAVE_SERVICES": {
                boolean was = arr(u, "services").remove((Object) lng(r.p("serviceId", "-1")));
                return was ? ok(map("serviceId", r.p("serviceId"), "leave", true)) : fail("NOT_JOINED");
            }

            // ---- file storage
            case "GET_SIGNED_URL": return ok(signedUrl(r.p("bucket", ""), r.p("method", "GET"), r.p("path", "")));
            case "GET_SIGNED_URL_LIST": {
                List<Object> l = new ArrayList<>();
                for (Object p : list(r.p("pathList"))) l.add(signedUrl(r.p("bucket", ""), r.p("method", "GET"), String.valueOf(p)));
                return ok(l);
            }
            default:
                return fail("Unknown request " + type);
        }
    }

    // ---------------------------------------------------------------- accounts

    private Map<String, Map<String, Object>> users() { return (Map<String, Map<String, Object>>) (Object) obj(state, "users"); }

    private Map<String, Object> user(Backend.Req r) {
        if (r.token != null && !r.token.isEmpty()) {
            Object n = obj(state, "tokens").get(r.token);
            return n == null ? null : users().get(n);
        }
        if (r.viaTunnel && r.number != null) return users().get(digits(r.number));
        return null;
    }

    private Map<String, Object> account(String number, String email) {
        if (number != null && !digits(number).isEmpty()) return users().get(digits(number));
        if (email != null && !email.isEmpty()) {
            Object n = obj(state, "emails").get(email.trim().toLowerCase());
            return n == null ? null : users().get(n);
        }
        return null;
    }

    private Map<String, Object> createUser(String number, String email) {
        Map<String, Object> a = new LinkedHashMap<>(map("number", number, "email", email, "created", now(), "firstName", "",
                "lastName", "", "img", "", "balance", 0.0, "currency", "USD", "freeMinutes", 0.0, "invite", hex(bytes(6))));
        users().put(number, a);
        if (email != null) obj(state, "emails").put(email, number);
        // contacts of other users that hold this number change status: DIFF_CONTACTS reports them
        for (Map<String, Object> other : users().values())
            for (Object c : obj(other, "contacts").values())
                for (Object n : (List<Object>) ((Map<String, Object>) c).get("numbers"))
                    if (number.equals(digits(String.valueOf(((Map<String, Object>) n).get("number"))))
                            || (email != null && email.equalsIgnoreCase(String.valueOf(((Map<String, Object>) n).get("email")))))
                        ((Map<String, Object>) c).put("changed", now());
        return a;
    }

    private String freeNumber() {
        long n = lng(state.getOrDefault("emailNumbers", 0L)) + 1;
        state.put("emailNumbers", n);
        return String.format("999%09d", n);
    }

    private Map<String, Object> signIn(Map<String, Object> a, Backend.Req r) {
        Object old = a.get("token");
        if (old != null) obj(state, "tokens").remove(old);
        String token = hex(bytes(20));
        a.put("token", token);
        obj(state, "tokens").put(token, a.get("number"));
        Map<String, Object> dev = new LinkedHashMap<>();
        for (String k : new String[]{"device_token", "device_name", "platform", "platform_version", "app_version", "engine_version", "language", "pushToken"})
            if (r.p(k) != null) dev.put(k, r.p(k));
        if (!dev.isEmpty()) obj(a, "devices").put(r.p("device_token", "default"), dev);
        List<Object> vn = new ArrayList<>();
        for (Object id : arr(a, "networks")) { String[] n = find(networks, 0, String.valueOf(id)); if (n != null) vn.add(networkItem(n)); }
        return new LinkedHashMap<>(map("accessToken", token, "number", a.get("number"), "email", a.get("email"),
                "virtualNetworkList", vn, "dummy", false, "passwordExist", a.get("passwordHash") != null));
    }

    private boolean passwordMatches(Map<String, Object> a, String pw) {
        return a.get("passwordHash") != null && a.get("passwordHash").equals(sha(a.get("salt") + pw));
    }

    private Object issuePin(String key, String channel) throws IOException {
        Map<String, Object> log = obj(state, "pinLog");
        List<Object> times = (List<Object>) log.computeIfAbsent(key, k -> new ArrayList<>());
        times.removeIf(t -> now() - lng(t) > 86_400_000L);
        if (times.size() >= PINS_PER_DAY) return fail("daily limit reached");
        times.add(now());
        String pin = String.format("%04d", random.nextInt(10000));
        obj(state, "pins").put(key, map("pin", pin, "expires", now() + PIN_TTL, "tries", 0L));
        obj(state, "lastPins").put(key, pin);
        String line = "PIN for " + (key.contains("@") ? key : "+" + key) + " (" + channel + "): " + pin;
        System.out.println("[backend] " + line);
        Files.writeString(new File(dataDir, "pins.txt").toPath(), key + " " + pin + "\n", StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        long s = RESEND_WAIT / 1000;
        return ok(String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
    }

    /** Null when the PIN is right (and then consumed), else the message the app shows. */
    private String checkPin(String key, String pin) {
        Map<String, Object> p = (Map<String, Object>) obj(state, "pins").get(key);
        if (p == null || lng(p.get("expires")) < now()) return "Pin code is not valid";
        if (!p.get("pin").equals(pin.trim())) {
            p.put("tries", lng(p.get("tries")) + 1);
            if (lng(p.get("tries")) >= PIN_TRIES) obj(state, "pins").remove(key);
            return "Pin code is not valid";
        }
        obj(state, "pins").remove(key);
        return null;
    }

    synchronized String lastPin(String numberOrEmail) {
        String k = numberOrEmail.contains("@") ? numberOrEmail.trim().toLowerCase() : digits(numberOrEmail);
        return (String) obj(state, "lastPins").get(k);
    }

    private String inviteLink(Map<String, Object> u) {
        if (u.get("invite") == null) u.put("invite", hex(bytes(6)));
        return server.url() + "/web/invite/" + u.get("invite");
    }

    private Map<String, Object> profileInfo(Map<String, Object> a) {
        return a == null ? null : map("firstName", a.get("firstName"), "lastName", a.get("lastName"), "imageHash", a.get("img"));
    }

    private void credit(Map<String, Object> u, double usd, String method) {
        u.put("balance", dbl(u.get("balance")) + usd);
        arr(u, "payments").add(0, map("method", method, "paymentDate", now(), "amount", fmt(usd), "currency", "USD"));
    }

    // ---------------------------------------------------------------- contacts

    private List<Object> saveContacts(Map<String, Object> u, Collection<Object> in) {
        Map<String, Object> cs = obj(u, "contacts");
        List<Object> out = new ArrayList<>();
        for (Object o : in) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) o);
            String ext = String.valueOf(c.getOrDefault("extId", ""));
            Map<String, Object> old = (Map<String, Object>) cs.get(ext);
            c.put("id", old != null ? old.get("id") : c.get("id") != null ? c.get("id") : nextId());
            if (!(c.get("numbers") instanceof List)) c.put("numbers", new ArrayList<>());
            c.put("changed", now());
            cs.put(ext, c);
            out.add(contactAnswer(c));
        }
        return out;
    }

    private Map<String, Object> contactAnswer(Map<String, Object> c) {
        List<Object> nums = new ArrayList<>();
        for (Object o : (List<Object>) c.get("numbers")) {
            Map<String, Object> n = (Map<String, Object>) o;
            String full = digits(String.valueOf(n.getOrDefault("number", "")));
            String email = String.valueOf(n.getOrDefault("email", ""));
            Map<String, Object> a = account(full.isEmpty() ? null : full, email.isEmpty() ? null : email);
            nums.add(map("label", n.get("label"), "number", n.get("number"), "fullNumber", a != null ? a.get("number") : full,
                    "email", email, "zangi", a != null, "profile", profileInfo(a)));
        }
        return new LinkedHashMap<>(map("id", c.get("id"), "extId", c.get("extId"), "firstName", c.get("firstName"),
                "lastName", c.get("lastName"), "modifiedDate", c.get("modifiedDate"), "numbers", nums));
    }

    // ---------------------------------------------------------------- catalog answers

    private Map<String, Object> prices(String currency, String iso) {
        List<Object> countries = new ArrayList<>(), top = new ArrayList<>();
        for (String[] c : rates) {
            countries.add(map("countryName", c[1], "countryCode", c[0], "phoneCode", c[2], "code", c[0], "landline", c[3], "mobile", dbl(c[4])));
            if (top.size() < 3) top.add(rateItem(c, false));
        }
        String[] local = rateByIso(iso);
        return map("currenciesRate", String.valueOf(rate(currency)), "currency", currency,
                "localRate", local == null ? null : rateItem(local, false), "countryList", countries, "topRateList", top);
    }

    /** A country's rates in USD; the app multiplies them by currenciesRate. */
    private Map<String, Object> rateItem(String[] c, boolean withPrices) {
        Map<String, Object> m = new LinkedHashMap<>(map("code", c[0], "description", c[1], "phoneCode", c[2],
                "landline", c[3], "mobile", dbl(c[4])));
        if (withPrices) m.put("prices", List.of(
                map("code", c[2], "destination", c[1] + " landline", "price", dbl(c[3])),
                map("code", c[2], "destination", c[1] + " mobile", "price", dbl(c[4])),
                map("code", c[2], "destination", c[1] + " SMS", "price", dbl(c[5]))));
        return m;
    }

    private String defaultCountry() {
        String c = System.getenv("BACKEND_COUNTRY");
        return c != null ? c : rates.isEmpty() ? "US" : rates.get(0)[0];
    }

    private String[] rateByIso(String iso) { return find(rates, 0, iso == null ? "" : iso.toUpperCase()); }

    private String[] rateByNumber(String number) {
        String[] best = null;
        for (String[] c : rates) if (number.startsWith(c[2]) && (best == null || c[2].length() > best[2].length())) best = c;
        return best;
    }

    private double rate(String currency) {
        String[] c = find(currencies, 0, currency == null ? "USD" : currency.toUpperCase());
        return c == null ? 1.0 : dbl(c[1]);
    }

    private String[] sticker(String id) { return find(stickers, 0, id.trim()); }

    private Map<String, Object> stickerItem(String[] s, Map<String, Object> u) {
        boolean free = Boolean.parseBoolean(s[6]);
        boolean bought = u != null && arr(u, "stickers").contains(lng(s[0]));
        return map("stickerPackageId", lng(s[0]), "name", s[1], "author", s[2], "country", s[3], "stickerCategory", s[4],
                "price", free ? "FREE" : "$" + s[5], "prodId", "sticker_" + s[0], "free", free, "featured", Boolean.parseBoolean(s[7]),
                "count", lng(s[8]), "position", lng(s[9]), "desc", s[10], "purchased", free || bought,
                "url", server.url() + "/web/sticker/" + s[0]);
    }

    private Map<String, Object> networkItem(String[] n) {
        return map("networkId", lng(n[0]), "label", n[2], "nickname", n[3], "callName", n[4], "description", n[5]);
    }

    private Map<String, Object> serviceItem(String[] s) {
        return map("serviceId", s[0], "label", s[2], "nickname", s[3], "description", s[4]);
    }

    private List<String[]> csv(String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : Backend.lines(server.catalog(name))) {
            if (l.isBlank() || l.startsWith("#")) continue;
            String[] f = l.split(",", -1);
            for (int k = 0; k < f.length; k++) f[k] = f[k].trim();
            out.add(f);
        }
        return out;
    }

    private static String[] find(List<String[]> rows, int col, String value) {
        for (String[] r : rows) if (r.length > col && r[col].equalsIgnoreCase(value)) return r;
        return null;
    }

    // ---------------------------------------------------------------- files and pages

    private String signedUrl(String bucket, String method, String path) {
        String key = (bucket + "/" + path.replaceAll("^/+", ""));
        String m = method.toUpperCase(), exp = String.valueOf(now() + URL_TTL);
        StringBuilder p = new StringBuilder();
        for (String seg : key.split("/")) p.append('/').append(enc(seg));
        return server.url() + "/files" + p + "?m=" + m + "&e=" + exp + "&s=" + sign(m + "\n" + key + "\n" + exp);
    }

    /** Serves /files/<bucket>/<key>: PUT stores, GET (or HEAD) reads, DELETE removes; each needs a signed URL for that method. */
    void file(HttpExchange ex, Backend.Req r, String key) throws IOException {
        String m = r.method.equals("HEAD") ? "GET" : r.method;
        String sig;
        synchronized (this) { sig = sign(r.p("m", "") + "\n" + key + "\n" + r.p("e", "")); }
        if (!m.equals(r.p("m")) || !sig.equals(r.p("s")) || lng(r.p("e", "0")) < now() || key.contains("..")) {
            ex.getRequestBody().close();
            Backend.send(ex, 403, "text/plain", "signature does not match".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File f = new File(filesDir, key);
        switch (m) {
            case "PUT": {
                f.getParentFile().mkdirs();
                File tmp = new File(f.getParentFile(), f.getName() + ".part");
                try (InputStream in = ex.getRequestBody()) { Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING); }
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Backend.send(ex, 200, "text/plain", new byte[0]);
                return;
            }
            case "DELETE":
                Backend.send(ex, f.delete() ? 200 : 404, "text/plain", new byte[0]);
                return;
            default: {
                if (!f.exists()) makeStickerArchive(key, f);
                if (!f.exists()) makeBackgroundFile(key, f);
                if (!f.exists()) { Backend.send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8)); return; }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (r.method.equals("HEAD")) { ex.sendResponseHeaders(200, -1); ex.close(); return; }
                ex.sendResponseHeaders(200, f.length());
                try (OutputStream o = ex.getResponseBody()) { Files.copy(f.toPath(), o); }
            }
        }
    }

    /**
     * Sticker files (bucket voltastickers, key android/<packageId><density>/<file>) are drawn from the
     * catalog on first request: <packageId>.zip holds <packageId>_<n>.png for each sticker and
     * boxes/<b>.txt, the panel's grid: {"<b>.txt":[{"name":"<packageId>_<n>","startX":column,
     * "startY":row,"xCount":1,"yCount":2}, ...]}, 8 stickers a box in 4 columns, and icon.png (the panel's check) and
     * other/icon.png, other/avatar.png (the tab and the settings row); icon.png, avatar.png and single
     * <packageId>_<n>.png stickers are plain images.
     */
    private void makeStickerArchive(String key, File f) throws IOException {
        String name = f.getName(), dir = f.getParentFile().getName();
        if (!key.startsWith("voltastickers/")) return;
        String id = dir.replaceAll("\\D.*$", "");
        if (id.isEmpty()) id = name.replaceAll("\\D.*$", "");
        String[] s = id.isEmpty() ? null : sticker(id);
        if (s == null || !(name.endsWith(".zip") || name.endsWith(".png"))) return;
        f.getParentFile().mkdirs();
        if (name.endsWith(".png")) { Files.write(f.toPath(), png(name.hashCode())); return; }
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
            for (int k = 1; k <= lng(s[8]); k++) {
                z.putNextEntry(new ZipEntry(s[0] + "_" + k + ".png"));
                z.write(png(k));
                z.closeEntry();
            }
            for (int b = 0; b * 8 < lng(s[8]); b++) {
                StringBuilder box = new StringBuilder();
                for (int k = b * 8 + 1; k <= Math.min(b * 8 + 8, lng(s[8])); k++) {
                    box.append(box.length() == 0 ? "" : ",").append("{\"name\":\"").append(s[0]).append('_').append(k)
                            .append("\",\"startX\":").append((k - 1) % 4).append(",\"startY\":").append((k - 1) % 8 / 4 * 2)
                            .append(",\"xCount\":1,\"yCount\":2}");
                }
                z.putNextEntry(new ZipEntry("boxes/" + (b + 1) + ".txt"));
                z.write(("{\"" + (b + 1) + ".txt\":[" + box + "]}").getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            for (String icon : new String[] {"icon.png", "other/icon.png", "other/avatar.png"}) {
                z.putNextEntry(new ZipEntry(icon));
                z.write(png(0));
                z.closeEntry();
            }
        }
    }

    /**
     * Chat background files (bucket voltabackgrounds) are drawn from the catalog on first request: android/settings
     * holds the catalog's version, android/thumbnails/thumbnails.zip a small <name>.jpg of each and
     * android/<density>/<density>.zip a screen-sized <name>.jpg of each.
     */
    private void makeBackgroundFile(String key, File f) throws IOException {
        String[] part = key.split("/");
        boolean thumbs = key.equals("voltabackgrounds/android/thumbnails/thumbnails.zip");
        if (!key.startsWith("voltabackgrounds/android/") || part.length > 4 || (part.length == 4 && !part[3].equals(part[2] + ".zip"))) return;
        f.getParentFile().mkdirs();
        if (part.length == 3) {
            if (part[2].equals("settings")) Files.writeString(f.toPath(), Integer.toHexString(java.util.Arrays.deepHashCode(backgrounds.toArray())));
            return;
        }
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
            for (String[] b : backgrounds) {
                z.putNextEntry(new ZipEntry(b[0] + ".jpg"));
                z.write(jpg(Integer.parseInt(b[1], 16), thumbs ? 96 : 360, thumbs ? 96 : 640));
                z.closeEntry();
            }
        }
    }

    private static byte[] jpg(int rgb, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    private static byte[] png(int seed) throws IOException {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((Math.abs(seed) * 37 % 360) / 360f, 0.6f, 0.9f));
        g.fillOval(8, 8, 112, 112);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * Web pages named by URLS.md (links the app opens in a browser) and invite links. REG_WEB_PAGE_URL
     * and FORGOT_PASSWORD_LINK are working forms: number -> PIN (printed like every PIN) -> PIN and
     * password, which creates the account or sets its new password.
     */
    synchronized String page(Backend.Req r, String name) throws IOException {
        String title = name, text, form = "";
        if (name.startsWith("invite/")) {
            String code = name.substring(7);
            Map<String, Object> who = null;
            for (Map<String, Object> a : users().values()) if (code.equals(a.get("invite"))) who = a;
            text = who == null ? "This invitation is not valid." : "+" + who.get("number") + " invites you to chat. Install the app and sign in with your number.";
            title = "Invitation";
        } else if (name.startsWith("sticker/")) {
            String[] s = sticker(name.substring(8));
            text = s == null ? "Unknown sticker package." : s[1] + " by " + s[2] + ": " + s[10];
        } else if (name.equals("REG_WEB_PAGE_URL") || name.equals("FORGOT_PASSWORD_LINK")) {
            title = name.equals("REG_WEB_PAGE_URL") ? "Create an account" : "Reset your password";
            String n = digits(r.p("number", "")), step = r.p("step", "");
            if (step.equals("pin") && validNumber(n)) {
                Map<String, Object> a = (Map<String, Object>) issuePin(n, "web");
                text = "SUCCESS".equals(a.get("status")) ? "A PIN was issued for +" + n + "." : String.valueOf(a.get("message"));
                form = "<input type=hidden name=number value=" + n + "><input type=hidden name=step value=set>"
                        + "PIN <input name=pin> Password <input name=password type=password>";
            } else if (step.equals("set") && validNumber(n)) {
                String err = r.p("password", "").length() < 4 ? "Password is too short" : checkPin(n, r.p("pin", ""));
                if (err == null) {
                    Map<String, Object> a = users().containsKey(n) ? users().get(n) : createUser(n, null);
                    String salt = hex(bytes(8));
                    a.put("salt", salt);
                    a.put("passwordHash", sha(salt + r.p("password", "")));
                    text = "The account +" + n + " signs in with this password now.";
                } else text = err;
            } else {
                text = n.isEmpty() ? "Enter your number with its country code." : "This number is not valid.";
                form = "<input type=hidden name=step value=pin>Number <input name=number>";
            }
            if (!form.isEmpty()) form = "<form method=post>" + form + " <button>Continue</button></form>";
        } else {
            text = "Page " + name + " of the local backend stand-in" + (r.p("number") != null ? " for +" + r.p("number") : "") + ".";
        }
        save();
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1><p>" + esc(text) + "</p>" + form + "</body></html>";
    }

    // ---------------------------------------------------------------- helpers

    private void save() throws IOException {
        File tmp = new File(dataDir, "state.json.tmp");
        Files.writeString(tmp.toPath(), Json.write(state), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Map<String, Object> ok(Object body) { return ok(body, null); }

    private static Map<String, Object> ok(Object body, String message) {
        return new LinkedHashMap<>(map("status", "SUCCESS", "message", message, "body", body));
    }

    private static Map<String, Object> fail(String message) {
        return new LinkedHashMap<>(map("status", "FAILED", "message", message, "body", null));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static Map<String, Object> obj(Map<String, Object> parent, String key) {
        return (Map<String, Object>) parent.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    private static List<Object> arr(Map<String, Object> parent, String key) {
        return (List<Object>) parent.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** A JSON array from text; the app sometimes sends a list as "[a, b]" without quotes. */
    private static List<Object> list(String text) {
        if (text == null || text.isBlank()) return new ArrayList<>();
        Object o = Json.tryParse(text);
        if (o instanceof List) return (List<Object>) o;
        List<Object> l = new ArrayList<>();
        for (String s : text.replaceAll("^\\[|\\]$", "").split(",")) if (!s.isBlank()) l.add(s.trim());
        return l;
    }

    private long nextId() {
        long n = lng(state.getOrDefault("seq", 1000L)) + 1;
        state.put("seq", n);
        return n;
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(((String) state.get("secret")).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] bytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    private static boolean validNumber(String n) { return n.length() >= 7 && n.length() <= 15 && !n.startsWith("0"); }

    private static long now() { return System.currentTimeMillis(); }

    private static long lng(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return Long.parseLong(String.valueOf(o).trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static double dbl(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(String.valueOf(o).trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static double round(double d) { return Math.round(d * 10000) / 10000.0; }

    private static String fmt(double d) { return String.format(java.util.Locale.ROOT, "%.4f", d); }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (Exception e) { return s; }
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
