// A plain stand-in for the lobby web site that lists public rooms; it is not the real site.
// Run: java stubs/Lobby.java [port]   (default 8080), then start the room server with
// -Dprefix=http://localhost:PORT/
// It draws a random code into each captcha (and prints it here), checks the answer, opens a real
// TCP connection back to the room's port, hands out a random ckey, and prints every request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class Lobby {
    static final SecureRandom random = new SecureRandom();
    static final Map<String, String> codes = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", Lobby::handle);
        server.start();
        System.out.println("lobby stand-in on port " + port);
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            System.out.println(ex.getRemoteAddress().getAddress().getHostAddress() + " " + path + " " + q);
            if (path.endsWith("/captcha.php")) {
                String code = "";
                for (int i = 0; i < 5; i++) code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
                codes.put(q.getOrDefault("k", ""), code);
                System.out.println("  captcha code: " + code);
                reply(ex, "image/png", png(code));
            } else if (path.endsWith("/create.php")) {
                String code = codes.remove(q.getOrDefault("k", ""));
                if (code == null || !code.equalsIgnoreCase(q.getOrDefault("code", ""))) {
                    xml(ex, "<error type=\"captcha\">Wrong code</error>");
                    return;
                }
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                try (Socket back = new Socket()) {
                    back.connect(new InetSocketAddress(ip, Integer.parseInt(q.get("port"))), 5000);
                } catch (Exception e) {
                    xml(ex, "<error type=\"connection\">Cannot connect to " + ip + ":" + q.get("port") + "</error>");
                    return;
                }
                String ckey = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                System.out.println("  registered " + q.get("rn") + " as ckey " + ckey);
                xml(ex, "<ok ckey=\"" + ckey + "\" ip=\"" + ip + "\"/>");
            } else {
                xml(ex, "<ok/>");
            }
        } catch (Exception e) {
            System.out.println("  error: " + e);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static byte[] png(String code) throws Exception {
        BufferedImage img = new BufferedImage(200, 70, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 70);
        for (int i = 0; i < 12; i++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(200), random.nextInt(70), random.nextInt(200), random.nextInt(70));
        }
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 36));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            g.drawString("" + code.charAt(i), 15 + i * 35, 45 + random.nextInt(15) - 7);
        }
        g.dispose();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        return buf.toByteArray();
    }

    static void xml(HttpExchange ex, String body) throws Exception {
        reply(ex, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
