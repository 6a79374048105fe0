/*
 * Listens on the port it is given and answers each connection on its own thread. It reads up to
 * the first zero byte and, if that text is exactly the policy request, sends back one
 * zero-terminated policy naming Main.port. Any other text gets no reply, and the socket is closed
 * either way.
 */
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Answers the policy request on the port above the chat port with the policy that allows the
 * chat port, then closes the socket.
 */
public class PolicyServer extends Thread {
    private int port;

    public PolicyServer(int port)
    {
        this.port = port;
    }

    public void run()
    {
        // A bind or accept failure is logged and ends this thread for good.
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            while (true) {
                Socket socket = serverSocket.accept();
                new Thread(() -> answer(socket)).start();
            }
        } catch (Exception e) {
            Main.debug("PolicyServer", e.getMessage());
        }
    }

    private void answer(Socket socket)
    {
        try (socket) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) > 0) buf.write(b);
            if (buf.toString(StandardCharsets.UTF_8).equals("<policy-file-request/>")) {
                OutputStream out = socket.getOutputStream();
                // Main.port is read each time an answer is sent.
                out.write(("<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"" + Main.port
                    + "\"/></cross-domain-policy>").getBytes(StandardCharsets.UTF_8));
                out.write(0);
                out.flush();
            }
        } catch (Exception e) {
            Main.debug("PolicyServer", e.getMessage());
        }
    }
}
