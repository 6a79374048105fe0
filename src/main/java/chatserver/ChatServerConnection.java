/*
 * Runs one client's session. It splits the input at zero bytes, parses each chunk as XML and
 * dispatches it in handle() by root tag, and write() frames outgoing messages the same way. Until
 * a login succeeds, cid is -1 and every message except <login> is dropped; after that, the
 * connection owns slot cid in Main.client. Shared room state changes under Main.clientlock, frame
 * buffers under each Client's flock, and the countdown under Main.countlock. When the stream ends
 * or any handling throws, the finally block frees the slot, drops the client's character slots and
 * tells the other clients.
 */
package chatserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * One game client's socket. Each message, both ways, is one XML element in UTF-8 followed by a
 * zero byte.
 */
public class ChatServerConnection extends Thread {
    /**
     * Set by Kick, so that the leave line in the log notes the kick.
     */
    public boolean kicked = false;
    private ChatServer server;
    private Socket socket;
    private OutputStream out;
    private int cid = -1; // the client slot, once logged in
    private int f_sent = -1; // the newest frame sent to this client

    public ChatServerConnection(ChatServer server, Socket socket)
    {
        this.server = server;
        this.socket = socket;
    }

    public void run()
    {
        try {
            out = new BufferedOutputStream(socket.getOutputStream());
            InputStream in = new BufferedInputStream(socket.getInputStream());
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            // A read of -1 ends the loop; this happens on a remote close and also after Kick or
            // finalize_content closes the socket. A trailing chunk without its zero byte is
            // dropped.
            while ((b = in.read()) != -1) {
                if (b != 0) {
                    buf.write(b);
                    continue;
                }
                // Any parse or handler error ends the whole connection, not just that one message.
                handle(docBuilder.parse(new ByteArrayInputStream(buf.toByteArray())).getDocumentElement());
                buf.reset();
            }
        } catch (Exception e) {
            Main.debug("ChatServerConnection", "cid " + cid + ": " + e.getMessage());
        } finally {
            // The name is read first, because finalize_content clears it.
            String name = cid >= 0 ? Main.client[cid].name : "";
            finalize_content();
            if (cid >= 0) {
                synchronized (Main.clientlock) {
                    // Slots owned by this cid are emptied before the lists go out, so the other
                    // clients see them freed.
                    for (int i = 0; i < 24; i++)
                        if (Main.manlist[i].cid == cid) Main.manlist[i] = new ManList();
                    Main.CountClient();
                    server.WriteClientListAll(-1, -1);
                    server.WriteManListAll(0);
                    if (Main.chatServerGUI != null) Main.chatServerGUI.UnsetBut(cid);
                    Main.WriteLog(name + " left" + (kicked ? " (kicked)" : ""));
                }
            }
        }
    }

    private void handle(Element e) throws Exception
    {
        String tag = e.getTagName();
        if (tag.equals("login")) {
            synchronized (Main.clientlock) {
                login(e);
            }
            return;
        }
        // Anything sent before a successful login is ignored.
        if (cid < 0) return;
        Client c = Main.client[cid];
        if (tag.equals("f")) {
            // Frames go into a 500-entry ring at n mod 500, so frame 1234 lands at index 234.
            // f_pack_recv takes n exactly as sent, so frames are assumed to arrive in order.
            int n = Integer.parseInt(e.getAttribute("n"));
            synchronized (c.flock) {
                c.f[n % 500] = e.getTextContent();
                c.f_time[n % 500] = System.currentTimeMillis();
                c.f_pack_recv = n;
            }
        } else if (tag.equals("pong")) {
            // The round trip is the current time minus the echoed ping time, and latency is half
            // of it; a pong arriving 120 ms after its ping gives 60.
            c.roundTrip = (int) (System.currentTimeMillis() - Long.parseLong(e.getAttribute("t")));
            c.latency = c.roundTrip / 2;
            // A latency_min of 0 means no pong yet, and each login resets it to 0.
            if (c.latency_min == 0 || c.latency < c.latency_min) c.latency_min = c.latency;
            // While latencyAllAdjustedWait is positive, each pong from any client counts it down
            // and is not checked. Only at zero does a latency above a limit other than -1 cause a
            // kick.
            if (Main.latencyAllAdjustedWait > 0) Main.latencyAllAdjustedWait--;
            else if (Main.latencylimit != -1 && c.latency > Main.latencylimit) Kick("latency");
        } else if (tag.equals("chat")) {
            String text = e.getTextContent();
            // The text is escaped because it goes inside an element; the log and the report get it
            // raw.
            server.WriteToAll("<chat cid=\"" + cid + "\">" + ChatServer.esc(text) + "</chat>");
            Main.WriteLog(c.name + ": " + text);
            if (Main.open_to_public) Main.ReportChat(c.name + ": " + text);
        } else if (tag.equals("click")) {
            synchronized (Main.countlock) {
                // A click during a running countdown is ignored; the first click sets the action
                // and restarts the count from count0.
                if (!CountThread.counting) {
                    CountThread.action = e.getTextContent();
                    CountThread.count = CountThread.count0;
                    CountThread.counting = true;
                }
            }
        } else synchronized (Main.clientlock) {
            if (tag.equals("gamesetting")) {
                // Only settings present as attributes change. The field's type chooses how the
                // value is parsed, and a boolean is true only for "1".
                for (String s : ChatServer.SETTINGS) {
                    if (!e.hasAttribute(s)) continue;
                    Field field = Main.class.getField(s);
                    String v = e.getAttribute(s);
                    if (field.getType() == boolean.class) field.setBoolean(null, v.equals("1"));
                    else if (field.getType() == int.class) field.setInt(null, Integer.parseInt(v));
                    else field.set(null, v);
                }
                server.WriteGameSettingAll(cid);
            } else if (tag.equals("networksetting")) {
                // A client may change only packing; the latency limit stays as the form set it.
                Main.packing = Integer.parseInt(e.getAttribute("packing"));
                server.WriteNetworkSettingAll(cid);
            } else if (tag.equals("man")) {
                man(e);
            } else if (tag.equals("startedgame")) {
                c.startedgame = true;
            }
        }
    }

    private void login(Element e)
    {
        // A second login on the same connection does nothing.
        if (cid >= 0) return;
        String name = e.getAttribute("name");
        String reason = null;
        // The checks run in the order name, password, full, and the first that applies is sent as
        // the reason before the socket closes. An empty pwdValue skips the password check.
        if (name.equals("")) reason = "name";
        else if (!Main.pwdValue.equals("") && !Main.pwdValue.equals(e.getAttribute("pwd"))) reason = "password";
        else if (Main.clients_n >= Main.clients_limit) reason = "full";
        if (reason != null) {
            write("<loginfail>" + reason + "</loginfail>");
            finalize_content();
            return;
        }
        // fewer than clients_limit (at most 4) are online, so a slot is free
        cid = 0;
        while (Main.client[cid].online) cid++;
        Client c = Main.client[cid];
        c.name = name;
        c.cc = e.getAttribute("cc");
        // With WAITROOM set here, WriteStatusToAll below keeps the client parked if the room is
        // already fighting; otherwise the client takes Main.page.
        c.page = "WAITROOM";
        c.latency_min = 0;
        c.connection = this;
        // The ping timer calls WriteAll without clientlock and uses connection only for online
        // slots, so connection is set before online.
        c.online = true;
        // The new client first gets its cid and then the full room state, while everyone gets the
        // client list with joined set to this cid.
        write("<loginok cid=\"" + cid + "\"/>");
        server.WriteGameSettingAll(-1);
        server.WriteNetworkSettingAll(-1);
        server.WriteStatusToAll();
        server.WriteManListAll(1);
        server.WriteClientListAll(-1, cid);
        Main.CountClient();
        if (Main.chatServerGUI != null) Main.chatServerGUI.SetBut(cid, name);
        Main.WriteLog(name + " joined");
    }

    private void man(Element e)
    {
        int i = Integer.parseInt(e.getAttribute("i"));
        ManList s = Main.manlist[i];
        // a slot of another online client is left alone
        boolean taken = s.exist && s.cid != cid && s.cid >= 0 && Main.client[s.cid].online;
        // An exist value of "0" empties the slot with a fresh ManList; any other value fills the
        // slot for this client.
        if (!taken && e.getAttribute("exist").equals("0")) {
            Main.manlist[i] = new ManList();
        } else if (!taken) {
            int lv = Integer.parseInt(e.getAttribute("lv"));
            // A level above kickOutMaxLevel kicks the sender, leaves the slot unchanged and sends
            // no list.
            if (lv > Main.kickOutMaxLevel) {
                Kick("level");
                return;
            }
            s.cid = cid;
            s.lv = lv;
            s.charid = e.getAttribute("charid");
            s.team = Integer.parseInt(e.getAttribute("team"));
            s.rand = e.getAttribute("rand").equals("1");
            s.con = Integer.parseInt(e.getAttribute("con"));
            s.commander = Integer.parseInt(e.getAttribute("commander"));
            s.exist = true;
        }
        // The list goes out even when the slot was taken and nothing changed, so the sender's view
        // is corrected.
        server.WriteManListAll(0);
    }

    public void write(String m)
    {
        try {
            // Locking on the stream keeps messages from the ping timer and from other connections'
            // threads from interleaving their bytes. Write errors are only logged, and the read
            // loop notices the dead socket.
            synchronized (out) {
                out.write(m.getBytes(StandardCharsets.UTF_8));
                out.write(0);
                out.flush();
            }
        } catch (Exception e) {
            Main.debug("ChatServerConnection", "write cid " + cid + ": " + e.getMessage());
        }
    }

    public void Kick(String reason)
    {
        kicked = true;
        write("<kicked>" + reason + "</kicked>");
        // Closing the socket ends the read loop, and its finally block does the cleanup.
        try { socket.close(); } catch (Exception e) { }
    }

    /**
     * Needs a logged-in cid. inFighting is recomputed from the page, so only clients on FIGHTING
     * take part in the next frame exchange.
     */
    public void ResetAttributes()
    {
        Client c = Main.client[cid];
        synchronized (c.flock) {
            c.f_pack_recv = -1;
            c.f_pack_recv_when_leaving = -1;
            c.lag = 0;
            f_sent = -1;
            c.inFighting = c.online && c.page.equals("FIGHTING");
        }
    }

    /**
     * latest is the lowest f_pack_recv among fighters, meaning the newest frame every fighter has
     * sent. Each frame from f_sent+1 up to latest goes to this client as one <f> that bundles
     * every fighter's input; for example, fighters at 4 and 2 with f_sent 0 get frames 1 and 2.
     */
    public void CheckSendF()
    {
        // The clients' flocks are taken one at a time, never nested.
        int latest = Integer.MAX_VALUE;
        for (Client c : Main.client)
            if (c.inFighting) synchronized (c.flock) { latest = Math.min(latest, c.f_pack_recv); }
        // With no client fighting, nothing is sent and f_latest is left alone.
        if (latest == Integer.MAX_VALUE) return;
        Main.f_latest = latest;
        for (; f_sent < latest; f_sent++) {
            String m = "<f n=\"" + (f_sent + 1) + "\">";
            for (int i = 0; i < 4; i++)
                if (Main.client[i].inFighting) synchronized (Main.client[i].flock) {
                    // The input is escaped again because it is placed inside a <c> element.
                    m += "<c cid=\"" + i + "\">" + ChatServer.esc(Main.client[i].f[(f_sent + 1) % 500]) + "</c>";
                }
            write(m + "</f>");
        }
    }

    /**
     * After Kick has already closed the socket, closing it again here only ends in the empty
     * catch. For a connection that never logged in, only the close happens.
     */
    public void finalize_content()
    {
        try { socket.close(); } catch (Exception e) { }
        if (cid < 0) return;
        Client c = Main.client[cid];
        c.online = false;
        c.inFighting = false;
        c.name = "";
        c.page = "WAITROOM";
    }
}
