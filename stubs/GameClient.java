// A plain stand-in for the game client, for trying the room server by hand; it is not the game.
// Run: java stubs/GameClient.java host port
// Each line typed is sent as one message with a zero byte; each message received is printed;
// pings are answered with pongs.
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameClient {
    public static void main(String[] args) throws Exception {
        Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        OutputStream out = socket.getOutputStream();
        Thread reader = new Thread(() -> {
            try {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                Pattern ping = Pattern.compile("^<ping t=\"(\\d+)\"");
                int b;
                while ((b = in.read()) != -1) {
                    if (b != 0) {
                        buf.write(b);
                        continue;
                    }
                    String m = buf.toString(StandardCharsets.UTF_8);
                    buf.reset();
                    Matcher p = ping.matcher(m);
                    if (p.find()) send(out, "<pong t=\"" + p.group(1) + "\"/>");
                    else System.out.println("< " + m);
                }
            } catch (Exception e) {
                System.out.println("connection: " + e.getMessage());
            }
            System.out.println("closed");
            System.exit(0);
        });
        reader.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (!line.isBlank()) send(out, line.trim());
        }
        socket.close();
    }

    static synchronized void send(OutputStream out, String m) throws Exception {
        out.write(m.getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.flush();
    }
}
