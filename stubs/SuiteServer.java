/*
 * Stand-in for the TalkwaveSuite4 servlet suite that the app posts to (the real server can't be had).
 * A small working replacement written from the client's requests (see ../shared/PROTOCOL.md):
 * accounts, buddy records with a serial, messages, presence and email diverts, all in memory.
 *
 * Run: java stubs/SuiteServer.java <port>      (answers on 127.0.0.1:<port>)
 * The app's JVM reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SuiteServer {
    static final String SEP = "\u001e", FS = "\u001f", DOMAIN = "@mobichat.example";
    static final int FIELDS = 26;                       // record fields 3 to 28
    static final long ONLINE_MILLIS = 5 * 60 * 1000L;

    static class Rec { String[] f = new String[FIELDS]; long serial; }
    static class Msg {
        int id, folder; boolean read, saved;
        String senderKey = "", from = "", sentTo = "", subject = "", text = "";
        String[] sender; long time = System.currentTimeMillis() / 1000;
        List<String> to = new ArrayList<>(), cc = new ArrayList<>();
    }
    static class Divert { String id, email, protocol, port, server, user; }
    static class Account {
        String phone, password; long lastPoll;
        Map<String, Rec> recs = new LinkedHashMap<>();   // key -> record, "0" is the own record
        Map<String, Long> deleted = new LinkedHashMap<>(); // key -> serial of its deletion
        List<Msg> box = new ArrayList<>();
        List<Divert> diverts = new ArrayList<>();
        String address() { return phone.replace("+", "") + DOMAIN; }
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, String[]> domainServers = new LinkedHashMap<>(); // domain -> protocol, port, server
    static long serial = 0;
    static int nextKey = 1000, nextMsg = 1, nextDivert = 1;
    static String self;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        self = "127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/TalkwaveSuite4/", SuiteServer::handle);
        server.start();
        System.out.println("SuiteServer listening on " + self);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String servlet = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        synchronized (accounts) {
            try {
                answer = answer(servlet, body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = null;
            }
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        // the lookup host (sip) names no charset, so the client reads that answer byte by byte
        ex.getResponseHeaders().set("Content-Type", servlet.equals("sip") ? "text/plain" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static String answer(String servlet, String body) {
        switch (servlet) {
            case "sip": return "OK" + SEP + self;
            case "snewuser": return newUser(body.split(SEP, -1));
            case "scontacts": case "sdivertslist": case "sdeletedivert": case "snewdivertauto": case "snewdivertfull": {
                String[] f = body.split(SEP, -1);
                Account a = login(f[2], f[3]);
                if (a == null) return refusedSep(servlet, f);
                switch (servlet) {
                    case "scontacts": return contacts(a, f);
                    case "sdivertslist": return divertList(a);
                    case "sdeletedivert": a.diverts.removeIf(d -> d.id.equals(f[4])); return "OK" + SEP;
                    case "snewdivertauto": return autoDivert(a, f[4]);
                    default: return fullDivert(a, f);
                }
            }
            case "syncmail": case "presence": case "search": {
                String[] l = body.split("\n", -1);
                Account a = login(l[1], l[2]);
                if (servlet.equals("search")) return a == null ? "ERROR\t-2\tWrong phone or password\n\n" : search(l);
                if (servlet.equals("presence")) return a == null ? "ERROR\t-2\tWrong phone or password\n\n" : presence(a);
                return syncMail(a, l);
            }
            default: return null;
        }
    }

    static Account login(String phone, String password) {
        Account a = accounts.get(phone);
        if (a == null || !a.password.equals(password)) return null;
        a.lastPoll = System.currentTimeMillis();
        return a;
    }

    static String refusedSep(String servlet, String[] f) {
        String head = "ERROR\t-2\tWrong phone or password" + SEP;
        if (servlet.equals("scontacts")) return head + f[4] + SEP + SEP + SEP;
        if (servlet.equals("snewdivertauto")) return head + "0" + SEP + "Wrong phone or password" + SEP + "0" + SEP;
        if (servlet.equals("snewdivertfull")) return head + "0" + SEP + "Wrong phone or password" + SEP;
        return head;
    }

    // snewuser: country code, phone, password, nickname
    static String newUser(String[] f) {
        String phone = f[3].trim().indexOf('+') != -1 ? f[3].trim() : f[2].trim() + f[3].trim();
        if (accounts.containsKey(phone))
            return "ERROR" + FS + "-1" + FS + "The phone " + phone + " is already registered" + SEP;
        Account a = new Account();
        a.phone = phone;
        a.password = f[4];
        a.lastPoll = System.currentTimeMillis();
        Rec own = blank();
        own.f[3 - 3] = "0";
        own.f[6 - 3] = f[5];
        own.f[7 - 3] = phone;
        own.serial = ++serial;
        a.recs.put("0", own);
        accounts.put(phone, a);
        return "OK" + SEP;
    }

    // scontacts: serial, "1", keys deleted on the phone, then the records changed on the phone
    static String contacts(Account a, String[] f) {
        long since = 0;
        try { since = Long.parseLong(f[4]); } catch (NumberFormatException e) { }
        for (String key : f[6].split(",")) {
            if (key.length() != 0 && a.recs.remove(key) != null) a.deleted.put(key, ++serial);
        }
        StringBuilder triples = new StringBuilder();
        List<String> created = new ArrayList<>();
        for (int i = 7; i < f.length; i++) {
            if (f[i].length() == 0) continue;
            String[] r = f[i].split(FS, -1);
            String key = r[2];
            Rec rec = new Rec();
            for (int k = 0; k < FIELDS; k++) rec.f[k] = 3 + k < r.length ? r[3 + k] : "";
            if (key.startsWith("-")) {
                key = Integer.toString(++nextKey);
                created.add(key);
                rec.f[0] = mark(a, key, rec);
                if (triples.length() != 0) triples.append(',');
                triples.append(r[0]).append(',').append(key).append(',').append(rec.f[0]);
            } else if (!key.equals("0")) {
                rec.f[0] = mark(a, key, rec);
            }
            rec.serial = ++serial;
            a.recs.put(key, rec);
        }
        for (Map.Entry<String, Rec> e : a.recs.entrySet()) {
            String m = mark(a, e.getKey(), e.getValue());
            if (!m.equals(e.getValue().f[0])) { e.getValue().f[0] = m; e.getValue().serial = ++serial; }
        }
        StringBuilder out = new StringBuilder("OK").append(SEP).append(serial).append(SEP);
        StringBuilder gone = new StringBuilder();
        for (Map.Entry<String, Long> e : a.deleted.entrySet()) {
            if (e.getValue() > since) gone.append(gone.length() == 0 ? "" : ",").append(e.getKey());
        }
        out.append(gone).append(SEP).append(triples).append(SEP);
        for (Map.Entry<String, Rec> e : a.recs.entrySet()) {
            if (e.getValue().serial > since && !created.contains(e.getKey()))
                out.append(e.getKey()).append(FS).append(String.join(FS, e.getValue().f)).append(SEP);
        }
        return out.append(SEP).toString();
    }

    // Field 3 of a buddy: the phone of the account its mobile belongs to, else "0"
    static String mark(Account a, String key, Rec rec) {
        if (key.equals("0")) return rec.f[0];
        String mobile = rec.f[7 - 3].trim();
        return accounts.containsKey(mobile) ? mobile : "0";
    }

    static Rec blank() {
        Rec r = new Rec();
        Arrays.fill(r.f, "");
        return r;
    }

    static String name(Rec r) {
        String nick = r.f[6 - 3], full = (r.f[4 - 3] + " " + r.f[5 - 3]).trim();
        return nick.length() != 0 ? nick : full;
    }

    // search: type, null, null, first name, last name, nickname
    static String search(String[] l) {
        StringBuilder out = new StringBuilder("OK\n");
        for (Account a : accounts.values()) {
            Rec own = a.recs.get("0");
            if (own == null) continue;
            if (contains(own.f[1], l[6]) && contains(own.f[2], l[7]) && contains(own.f[3], l[8]))
                out.append(own.f[1]).append('\t').append(own.f[2]).append('\t').append(own.f[3]).append('\t').append(a.phone).append('\n');
        }
        return out.length() == 3 ? "OK\nNOT FOUND\n\n" : out.append('\n').toString();
    }

    static boolean contains(String value, String part) {
        return value.toUpperCase().contains(part.toUpperCase());
    }

    // presence: the buddies that are accounts, keyed by phone; type 1 while that account polls
    static String presence(Account a) {
        StringBuilder out = new StringBuilder("OK\n");
        List<String> listed = new ArrayList<>();
        for (Map.Entry<String, Rec> e : a.recs.entrySet()) {
            String phone = e.getValue().f[0];
            if (e.getKey().equals("0") || !accounts.containsKey(phone) || listed.contains(phone)) continue;
            listed.add(phone);
            boolean online = System.currentTimeMillis() - accounts.get(phone).lastPoll < ONLINE_MILLIS;
            out.append(phone).append("\t-\t").append(online ? "1" : "0").append('\t')
               .append(name(e.getValue())).append('\t').append(phone).append('\n');
        }
        return out.append('\n').toString();
    }

    static String syncMail(Account a, String[] l) {
        String op = l[3];
        if (op.equals("send")) {
            if (a == null) return "ERROR\t-2\tWrong phone or password\n";
            return send(a, l);
        }
        if (op.equals("recv_recipients")) {
            if (a == null) return "ERROR\t-2\tWrong phone or password\n\n\n";
            Msg m = find(a, l[4]);
            if (m == null) return "OK\n\n\n";
            return "OK\n" + String.join("\t", others(a, m.to)) + "\n" + String.join("\t", others(a, m.cc)) + "\n";
        }
        if (op.equals("recv_full_msg")) {
            if (a == null) return "ERROR\t-2\tWrong phone or password\n0\n\n";
            Msg m = find(a, l[4]);
            StringBuilder out = new StringBuilder("OK\n").append(a.box.size()).append('\n');
            if (m != null) block(out, a, m, Integer.MAX_VALUE);
            return out.append('\n').toString();
        }
        // receive_st2 <type>, score, <size limit>\t0, status lines, empty lines
        int type = Integer.parseInt(op.substring(op.indexOf('\t') + 1));
        if (a == null) {
            return "ERROR\t-2\tWrong phone or password\n" + ((type & 32) != 0 ? "\n" : "") + ((type & 8) != 0 ? "0\n" : "") + "\n";
        }
        int limit = Integer.parseInt(l[5].split("\t")[0]);
        List<Integer> held = new ArrayList<>();
        int lastIm = 0;
        StringBuilder out = new StringBuilder("OK\n"), gone = new StringBuilder();
        for (int i = 6; i < l.length && l[i].length() != 0; i++) {
            String[] s = l[i].split("\t");
            int id = Integer.parseInt(s[2]);
            if (s[1].equals("4")) { lastIm = Math.max(lastIm, id); continue; }
            Msg m = find(a, s[2]);
            if (s[0].equals("2")) { if (m != null) a.box.remove(m); continue; }
            held.add(id);
            if (m == null) { gone.append("2\t").append(s[1]).append('\t').append(id).append("\t0\t0\n"); continue; }
            if (s[0].equals("0")) { int bits = Integer.parseInt(s[3]); m.read = (bits & 1) != 0; m.saved = (bits & 2) != 0; }
        }
        if ((type & 32) != 0) out.append('\n');
        if ((type & 8) != 0) out.append(a.box.size()).append('\n');
        out.append(gone);
        for (Msg m : a.box) {
            boolean wanted = (m.folder == 2 && (type & 1) != 0) || (m.folder == 1 && (type & 4) != 0) || (m.folder == 4 && (type & 16) != 0);
            if (!wanted || (m.folder == 4 ? m.id <= lastIm : held.contains(m.id))) continue;
            block(out, a, m, limit);
        }
        return out.append('\n').toString();
    }

    static Msg find(Account a, String id) {
        for (Msg m : a.box) if (Integer.toString(m.id).equals(id)) return m;
        return null;
    }

    static List<String> others(Account a, List<String> list) {
        List<String> out = new ArrayList<>(list);
        out.removeIf(x -> owner(x) == a);
        return out;
    }

    // one message: op 1 line, tag line, subject lines, ".", text lines, "."
    static void block(StringBuilder out, Account a, Msg m, int limit) {
        boolean partial = m.folder == 2 && m.text.length() > limit;
        String text = partial ? m.text.substring(0, limit) : m.text;
        out.append("1\t").append(m.folder).append('\t').append(m.id).append('\t')
           .append((m.read ? 1 : 0) + (m.saved ? 2 : 0)).append('\t').append(partial ? 1 : 0).append('\n');
        String[] s = m.sender;
        out.append("1536\t").append(m.senderKey).append("\t1537\t").append(m.time)
           .append("\t1024\t").append(s[1]).append("\t1025\t").append(s[2]).append("\t1040\t").append(s[3])
           .append("\t1853\t").append(m.senderKey);
        if (m.folder == 2) {
            int count = others(a, m.to).size() + others(a, m.cc).size();
            out.append("\t1056\t").append(m.from).append("\t1057\t").append(m.sentTo).append("\t1543\t").append(count);
        }
        out.append('\n').append(m.subject).append("\n.\n").append(text).append("\n.\n");
    }

    // send: "0" or "0\t<from>", dest type, first line, "", subject lines, ".", text lines, "."
    static String send(Account a, String[] l) {
        String[] head = l[4].split("\t", -1);
        String dest = l[5];
        String[] first = l[6].split("\t", -1);
        int i = 8;
        StringBuilder subject = new StringBuilder(), text = new StringBuilder();
        for (; i < l.length && !l[i].equals("."); i++) subject.append(subject.length() == 0 ? "" : "\n").append(l[i]);
        for (i++; i < l.length && !l[i].equals("."); i++) text.append(text.length() == 0 ? "" : "\n").append(l[i]);
        Msg m = new Msg();
        m.senderKey = a.phone;
        m.sender = a.recs.containsKey("0") ? a.recs.get("0").f : blank().f;
        m.subject = subject.toString();
        m.text = text.toString();
        List<Account> targets = new ArrayList<>();
        if (dest.equals("1") || dest.equals("4")) {
            m.folder = Integer.parseInt(dest);
            if (accounts.containsKey(first[0])) targets.add(accounts.get(first[0]));
        } else {
            m.folder = 2;
            m.from = head.length > 1 && head[1].length() != 0 ? head[1] : a.address();
            if (dest.equals("2")) {
                m.to.add(first[1].trim());
            } else {
                for (int k = 0; k + 1 < first.length; k += 2) (first[k].equals("5") ? m.to : m.cc).add(first[k + 1].trim());
            }
            for (String addr : m.to) if (owner(addr) != null && !targets.contains(owner(addr))) targets.add(owner(addr));
            for (String addr : m.cc) if (owner(addr) != null && !targets.contains(owner(addr))) targets.add(owner(addr));
        }
        for (Account t : targets) {
            Msg copy = copy(m);
            copy.id = nextMsg++;
            copy.sentTo = m.folder == 2 ? addressOf(t, m) : "";
            t.box.add(copy);
        }
        return "OK\n";
    }

    static Msg copy(Msg m) {
        Msg c = new Msg();
        c.folder = m.folder; c.senderKey = m.senderKey; c.from = m.from; c.subject = m.subject; c.text = m.text;
        c.sender = m.sender; c.time = m.time; c.to = m.to; c.cc = m.cc;
        return c;
    }

    // the address of the recipient's that the email names
    static String addressOf(Account t, Msg m) {
        List<String> all = new ArrayList<>(m.to);
        all.addAll(m.cc);
        for (String addr : all) if (owner(addr) == t) return addr;
        return t.address();
    }

    // the account an address reaches: its own address or one it diverts
    static Account owner(String address) {
        for (Account a : accounts.values()) {
            if (a.address().equalsIgnoreCase(address)) return a;
            for (Divert d : a.diverts) if (d.email.equalsIgnoreCase(address)) return a;
        }
        return null;
    }

    static Divert diverted(String email) {
        for (Account a : accounts.values()) for (Divert d : a.diverts) if (d.email.equalsIgnoreCase(email)) return d;
        return null;
    }

    static String divertList(Account a) {
        StringBuilder out = new StringBuilder("OK").append(SEP);
        for (Divert d : a.diverts) out.append(d.id).append(FS).append(d.email).append(SEP);
        return out.append(SEP).toString();
    }

    static String addDivert(Account a, String email, String protocol, String port, String server, String user) {
        Divert d = new Divert();
        d.id = Integer.toString(nextDivert++);
        d.email = email; d.protocol = protocol; d.port = port; d.server = server; d.user = user;
        a.diverts.add(d);
        return "OK" + SEP + "1" + SEP + d.id + SEP;
    }

    // snewdivertauto: email, password. Setup status "0" refuses; "1" asks the phone for the server data.
    static String autoDivert(Account a, String email) {
        email = email.trim();
        if (diverted(email) != null)
            return "OK" + SEP + "0" + SEP + "The address " + email + " is already diverted" + SEP + "0" + SEP;
        String[] known = domainServers.get(email.substring(email.indexOf('@') + 1).toLowerCase());
        if (known == null)
            return "OK" + SEP + "0" + SEP + "Please enter the server data of " + email + SEP + "1" + SEP;
        return addDivert(a, email, known[0], known[1], known[2], email.substring(0, email.indexOf('@')));
    }

    // snewdivertfull: email, password, protocol, port, server, user
    static String fullDivert(Account a, String[] f) {
        String email = f[4].trim();
        if (diverted(email) != null) return "OK" + SEP + "0" + SEP + "The address " + email + " is already diverted" + SEP;
        if (email.indexOf('@') != -1)
            domainServers.put(email.substring(email.indexOf('@') + 1).toLowerCase(), new String[] {f[6], f[7], f[8]});
        return addDivert(a, email, f[6], f[7], f[8], f[9]);
    }
}
