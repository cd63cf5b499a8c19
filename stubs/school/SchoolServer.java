/*
 * Stand-in for the school's timetable server, which can't be had here. It answers the app's
 * three requests from plain files in a data folder, and encrypts every reply body as the app's
 * kisa class reads it (Base64 of SEED/CBC/PKCS7, with the same key and IV).
 *
 *   DATA/users      one user a line: "id password studentgubun" (1 student, 2 professor)
 *   DATA/ID.json    that user's rollbook, a JSON array sent as it is
 *
 * Start: SchoolServer PORT DATA (see README.md).
 */
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SchoolServer {
    private static final byte[] KEY = {0x47, 0x48, 0x55, 0x2d, 0x61, 0x62, 0x6f, 0x6f, 0x6b, 0x6e, 0x2d, 0x53, 0x45, 0x45, 0x44, 0x31};
    private static final byte[] IV = {0x10, 0x32, 0x54, 0x76, (byte) 0x98, (byte) 0xba, (byte) 0xdc, (byte) 0xfe, 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef};
    private static final String NOLOGIN = "{\"xidedu\":{\"xmsg\":\"NoLogin\"}}";

    private final File data;
    private final HttpServer server;
    /** session id → {user id, studentgubun} */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    public SchoolServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login", this::login);
        server.createContext("/timetable", ex -> timetable(ex, "1"));
        server.createContext("/timetable_for_professor", ex -> timetable(ex, "2"));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new SchoolServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("school server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        for (String line : Files.readAllLines(new File(data, "users").toPath(), UTF_8)) {
            String[] user = line.trim().split("\\s+");
            if (user.length == 3 && user[0].equals(form.get("id")) && user[1].equals(form.get("pw"))) {
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, user);
                ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
                reply(ex, "{\"xidedu\":{\"xmsg\":\"Ok\",\"studentgubun\":\"" + user[2] + "\"}}");
                return;
            }
        }
        reply(ex, NOLOGIN);
    }

    /** Answers a signed-in user of the given studentgubun with the rollbook; anyone else NoLogin. */
    private void timetable(HttpExchange ex, String gubun) throws IOException {
        String[] user = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String cookie : header.split(";\\s*"))
                if (cookie.startsWith("SID=")) user = sessions.get(cookie.substring(4));
        if (user == null || !user[2].equals(gubun)) {
            reply(ex, NOLOGIN);
            return;
        }
        String rollbook = Files.readString(new File(data, user[0] + ".json").toPath(), UTF_8);
        reply(ex, "{\"xidedu\":{\"xmsg\":\"Ok\"},\"rollbook\":" + rollbook + "}");
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
        cipher.init(true, new ParametersWithIV(new KeyParameter(KEY), IV));
        byte[] in = json.getBytes(UTF_8);
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int len = cipher.processBytes(in, 0, in.length, out, 0);
        try {
            len += cipher.doFinal(out, len);
        } catch (InvalidCipherTextException e) {
            throw new IOException(e);
        }
        byte[] body = Base64.getEncoder().encode(Arrays.copyOf(out, len));
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
