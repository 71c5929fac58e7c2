/*
 * Replacement for the acme-net VPN gateways, which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 that answers the app's ping, login, session check, logout and password requests
 * from an accounts file, keeping real sessions, tokens and trial time (in memory).
 * Start: java stubs/gateway/Gateway.java [accounts file] [location] [trial minutes a day] [lowest versionCode]
 */
package com.quatanex.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Gateway implements HttpHandler {

    private static final String TRIAL_USER = "trial@acme-net.example";
    private static final char[] KEY_PASSWORD = "gateway".toCharArray();

    private static class Session {
        String key;
        String device;
        String lid;
        long start;
        boolean replaced;
    }

    private final Map<String, String[]> accounts = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, Long> trialUsed = new HashMap<>();
    private final String location;
    private final long trialMillis;
    private final int lowestVersion;
    private final SecureRandom random = new SecureRandom();

    private Gateway(String accountsFile, String location, int trialMinutes, int lowestVersion) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accountsFile))) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 3)
                accounts.put(account[0], new String[] {account[1], account[2]});
        }
        this.location = location;
        this.trialMillis = trialMinutes * 60000L;
        this.lowestVersion = lowestVersion;
    }

    public static void main(String[] args) throws Exception {
        Gateway gateway = new Gateway(args.length > 0 ? args[0] : "stubs/gateway/accounts",
                args.length > 1 ? args[1] : "Germany, Hesse, Frankfurt",
                args.length > 2 ? Integer.parseInt(args[2]) : 60,
                args.length > 3 ? Integer.parseInt(args[3]) : 1);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/gateway/gateway.p12")) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", gateway);
        server.start();
        System.out.println("gateway listening on https://127.0.0.1:443");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                // the app percent-encodes its values but leaves a '+' as it is
                query.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1].replace("+", "%2B"), "UTF-8") : "");
            }
        }

        String[] answer = answer(exchange.getRequestURI().getPath(), query);
        byte[] body = answer == null ? new byte[0] : String.join("\0", answer).getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String[] answer(String path, Map<String, String> q) {
        String email = q.getOrDefault("email", "");
        String[] account = accounts.get(email);
        long now = System.currentTimeMillis();

        switch (path) {
            case "/ping.htm":
                return new String[] {"ok"};

            case "/login.php": {
                String token = q.getOrDefault("tok", "na");
                if (account == null && !token.equals("na")) {
                    account = new String[] {q.get("pwd"), LocalDate.now().plusYears(1).toString()};
                    accounts.put(email, account);
                }
                if (account == null)
                    return new String[] {"fail_user"};
                if (!account[0].equals(q.get("pwd")))
                    return new String[] {"fail_password"};
                if (LocalDate.parse(account[1]).isBefore(LocalDate.now()))
                    return new String[] {"fail_exp"};
                String hwid = q.getOrDefault("hwid", "");
                if (Integer.parseInt(hwid.substring(hwid.lastIndexOf('|') + 1)) < lowestVersion)
                    return new String[] {"fail_version"};
                if (email.equals(TRIAL_USER) && trialUsed(q.get("mac"), null, now) >= trialMillis)
                    return new String[] {"fail_trial_time"};

                Session session = new Session();
                session.key = key(email, q.get("mac"));
                boolean duplicate = false;
                for (Session open : sessions) {
                    if (open.key.equals(session.key) && !open.replaced) {
                        open.replaced = true;
                        duplicate = true;
                    }
                }
                session.device = q.get("mac");
                session.lid = q.get("lid");
                session.start = now;
                sessions.add(session);
                return new String[] {duplicate ? "ok_dup" : "ok", location, new BigInteger(64, random).toString(16)};
            }

            case "/stream.php": {
                Session session = session(email, q);
                if (session == null || session.replaced)
                    return new String[] {"fail_session"};
                if (email.equals(TRIAL_USER) && trialUsed(session.device, session, now) >= trialMillis)
                    return new String[] {"fail_trial_time"};
                return new String[] {"ok"};
            }

            case "/logout.php": {
                Session session = session(email, q);
                if (session != null) {
                    if (email.equals(TRIAL_USER))
                        trialUsed.put(day(session.device, now), trialUsed(session.device, session, now));
                    sessions.remove(session);
                }
                System.out.println("logout " + email + " lid " + q.get("lid") + " ec " + q.get("ec"));
                return new String[] {"ok"};
            }

            case "/passmod.php":
                if (account == null)
                    return new String[] {"fail_user"};
                if (!account[0].equals(q.get("pwd")))
                    return new String[] {"fail_password"};
                account[0] = q.get("pwdnew");
                return new String[] {"ok"};

            case "/passreq.php":
                if (account == null)
                    return new String[] {"fail_user"};
                System.out.println("mail to " + email + ": your acme-net password is " + account[0]);
                return new String[] {"ok"};

            default:
                return null;
        }
    }

    // a trial account is shared by every device, so its sessions are told apart by device
    private static String key(String email, String device) {
        return email.equals(TRIAL_USER) ? email + "|" + device : email;
    }

    private Session session(String email, Map<String, String> q) {
        String key = key(email, q.get("mac"));
        for (Session session : sessions) {
            if (session.key.equals(key) && session.lid.equals(q.get("lid")))
                return session;
        }
        return null;
    }

    private static String day(String device, long now) {
        return device + "|" + now / 86400000L;
    }

    // trial time the device used today: its closed sessions, and the given open one
    private long trialUsed(String device, Session open, long now) {
        long used = trialUsed.getOrDefault(day(device, now), 0L);
        return open == null ? used : used + now - open.start;
    }
}
