/*
 * These tests start an HTTP server on a free localhost port that records every request URI. It
 * answers captcha.php with a blank PNG, create.php with the next queued reply, and anything else
 * with "<ok/>". Main is then pointed at that server and started. The methods must run in name
 * order because they share Main's static state: test a leaves ckey empty, and the "K42" ckey that
 * test b gets is the one tests c and d expect in their URLs.
 */
package chatserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** A public room against a lobby that this test runs on localhost, in order: refused, then listed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
    /**
     * Filled by the server's handler threads and read by the test thread through sent(), so both
     * sides lock on this list.
     */
    static final List<String> requests = new ArrayList<>();
    /**
     * One reply is used per create.php request, in order, through remove(0). Each test must queue
     * exactly as many replies as create calls it expects, because an empty queue makes remove(0)
     * throw inside the handler.
     */
    static final List<String> createReplies = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below. A backlog of 0
        // selects the system default.
        HttpServer lobby = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        lobby.createContext("/", ex -> {
            // The raw URI keeps the query exactly as encoded, so assertions compare forms such as
            // "rn=Open+room" and "Ann%3A+hello".
            String request = ex.getRequestURI().toString();
            byte[] body = "<ok/>".getBytes();
            synchronized (requests) {
                requests.add(request);
                if (request.startsWith("/create.php")) body = createReplies.remove(0).getBytes();
            }
            // Any valid PNG will do; the image is 20 by 10 and all black, and its content is never
            // checked.
            if (request.startsWith("/captcha.php")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
                body = png.toByteArray();
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        lobby.start();
        // The prefix ends in "/", so each page arrives as "/page.php?..." and sent() matches that
        // form.
        Main.prefix = "http://localhost:" + lobby.getAddress().getPort() + "/";
        Main.main(new String[0]);
        Main.rn = "Open room";
        Main.port = 18900;
        Main.open_to_public = true;
    }

    /**
     * Returns a copy built under the lock, so callers can index into it while the handler keeps
     * adding. For example, sent("rd.php") matches "/rd.php?ckey=K42".
     */
    static List<String> sent(String page) {
        List<String> found = new ArrayList<>();
        synchronized (requests) {
            for (String r : requests) if (r.startsWith("/" + page)) found.add(r);
        }
        return found;
    }

    @Test
    public void a_connectionErrorReturnsToTheForm() throws Exception {
        // A connection error should return the operator to the form and leave ckey empty.
        createReplies.add("<error type=\"connection\">no way back</error>");
        SwingUtilities.invokeAndWait(Main::createRoomNext);
        assertTrue(Main.captchaGUI.isVisible());
        // invokeLater keeps the test thread free while the click's dialog is open; the test polls
        // for the dialog and disposes it instead.
        SwingUtilities.invokeLater(() -> {
            Main.captchaGUI.answer.setText("AB12");
            Main.captchaGUI.ok.doClick();
        });
        Player.waitFor(() -> Player.dialog() != null);
        SwingUtilities.invokeAndWait(() -> Player.dialog().dispose());
        assertTrue(Main.createRoomGUI.isVisible());
        assertEquals("", Main.ckey);
    }

    @Test
    public void b_rightAnswerListsTheRoomAfterAWrongOne() throws Exception {
        createReplies.add("<error type=\"captcha\">wrong</error>");
        createReplies.add("<ok ckey=\"K42\" ip=\"192.0.2.9\"/>");
        // A wrong answer should keep the captcha window open and clear the answer field.
        SwingUtilities.invokeAndWait(() -> {
            Main.createRoomNext();
            Main.captchaGUI.answer.setText("AB12");
            Main.captchaGUI.ok.doClick();
        });
        assertTrue(Main.captchaGUI.isVisible());
        assertEquals("", Main.captchaGUI.answer.getText());
        SwingUtilities.invokeAndWait(() -> {
            Main.captchaGUI.answer.setText("CD34");
            Main.captchaGUI.ok.doClick();
        });
        assertTrue(Main.chatServerGUI.isVisible());
        assertEquals("K42", Main.ckey);
        assertEquals("192.0.2.9", Main.routerIP);
        List<String> captchas = sent("captcha.php?k=");
        // The key of the most recent captcha request is used to check the next assertion.
        String key = captchas.get(captchas.size() - 1).substring("/captcha.php?k=".length());
        // Index 2 is the third create call: test a made the first and the wrong answer made the
        // second. The check shows that the accepted answer was sent with the newest captcha key.
        assertTrue(sent("create.php").get(2).startsWith("/create.php?k=" + key + "&code=CD34&port=18900&rn=Open+room&"));
    }

    @Test
    public void c_updateReportsThePlayersAndMarksTheServerLive() throws Exception {
        try (Player ann = Player.login("Ann")) {
            ann.send("<chat>hello</chat>");
            Player.waitFor(() -> sent("chatlog.php").size() == 1);
            assertTrue(sent("chatlog.php").get(0).contains("&chat=Ann%3A+hello"));
            // Resetting lastUpdate to 0 and calling run() on the test thread makes one update
            // happen at once. The later check then sees run() set a fresh timestamp.
            Main.lastUpdate = 0;
            new UpdateServerThread().run();
            assertTrue(sent("update.php").contains("/update.php?ckey=K42&n=1&nl=4&status=waiting&ppl=Ann"));
            assertTrue(Main.lastUpdate > 0);
        }
    }

    @Test
    public void d_closingSendsRdOnce() throws Exception {
        // The second call must send nothing, so exactly one rd.php request is recorded.
        Main.Closing();
        Main.Closing();
        assertEquals(List.of("/rd.php?ckey=K42"), sent("rd.php"));
    }
}
