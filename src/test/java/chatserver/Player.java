/*
 * Acts as a client that connects to the room server on localhost over TCP. Each message travels as
 * UTF-8 text ending in a zero byte, and read() splits replies on that same byte. login() sends a
 * login carrying Main.pwdValue and blocks until "<loginok" arrives. The static helpers poll a
 * condition for about 10 s, search a component tree for a button by its text, and find an open
 * dialog.
 */
package chatserver;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

/** A game client over a real socket, and the waits the tests share. */
class Player implements AutoCloseable {
    final Socket socket;
    private final InputStream in;

    Player(int port) throws Exception {
        socket = new Socket("localhost", port);
        // With a 10 s read timeout, a silent server makes read() throw instead of blocking the
        // test forever.
        socket.setSoTimeout(10000);
        in = socket.getInputStream();
    }

    static Player login(String name) throws Exception {
        Player p = new Player(Main.port);
        p.send("<login name=\"" + name + "\" pwd=\"" + Main.pwdValue + "\" cc=\"HK\"/>");
        p.await("<loginok");
        return p;
    }

    void send(String m) throws Exception {
        socket.getOutputStream().write(m.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().write(0);
    }

    String read() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reading stops at the zero byte that ends a message, or at -1 when the stream closes.
        int b;
        while ((b = in.read()) > 0) buf.write(b);
        // Returns null only when the socket closed with nothing buffered; a partial message cut
        // off by the close is still returned.
        if (b < 0 && buf.size() == 0) return null;
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** The first message from now on that holds text; fails after 10 s or when the socket closes. */
    String await(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The deadline is checked only between messages, and any message that does not match is
        // dropped. A single blocked read is bounded by the socket timeout instead.
        for (String m = read(); m != null && System.currentTimeMillis() < end; m = read())
            if (m.contains(text)) return m;
        // Reached when the socket closes or the deadline passes. fail throws, so the return below
        // never runs.
        fail("no " + text);
        return null;
    }

    public void close() throws Exception {
        socket.close();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 s), then checks once more so that a
        // condition met on the last sleep still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) fail("timed out");
    }

    static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
            // Searches depth first, so the first matching button in component order wins.
            AbstractButton inner = child instanceof Container ? button((Container) child, text) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static JDialog dialog() {
        // Returns the first visible JDialog in Window.getWindows() order, or null if none is open.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isVisible()) return (JDialog) w;
        return null;
    }
}
