/*
 * Listens on the chat port and hands each accepted socket to its own ChatServerConnection thread.
 * It builds the XML messages that broadcast Main's shared room state to the four client slots:
 * settings, status, character slots, client list, countdown and random point. Attribute values
 * pass through esc() and booleans become "1" or "0", which is the encoding ChatServerConnection
 * parses back. A daemon timer pings every second, and ChatServerConnection turns the echoed time
 * into latency. BattleManListPreCheck, ResetForNewGame and AllClientLatencyRelax change Main's
 * fields only and send nothing.
 */
package chatserver;

import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Accepts the game clients on the chat port, one ChatServerConnection each, and writes the room's
 * state to them. Callers that change the clients hold Main.clientlock.
 */
public class ChatServer extends Thread {
    // Sent in <gamesetting> and taken from it, by the names of Main's fields.
    public static final String[] SETTINGS = {
        "waitwhenfight", "bgrandom", "musicrandom", "bgid", "musicid", "multiplane", "horse",
        "giantobj", "diff", "testtroop", "soldiernumber", "soldierreserved", "norlev", "dino",
        "battleType", "presetType", "battleTeamNo", "story_i"};

    /**
     * Stays null when the port cannot be bound; run() then returns at once and no client can
     * connect.
     */
    private ServerSocket serverSocket;

    public ChatServer(int port)
    {
        try {
            serverSocket = new ServerSocket(port);
        } catch (Exception e) {
            Main.debug("ChatServer", "cannot listen on port " + port + ": " + e.getMessage());
        }
    }

    public void run()
    {
        if (serverSocket == null) return;
        // A ping about once a second to each logged-in client; the pong gives its latency.
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                // The sent time comes back in the pong, so round trips are measured against this
                // machine's clock alone.
                WriteToAll("<ping t=\"" + System.currentTimeMillis() + "\"/>");
            }
        }, 1000, 1000);
        // Each accepted socket gets its own thread. A failed accept is logged and the loop goes
        // on, so this thread never ends by itself.
        while (true) {
            try {
                new ChatServerConnection(this, serverSocket.accept()).start();
            } catch (Exception e) {
                Main.debug("ChatServer", "accept: " + e.getMessage());
            }
        }
    }

    /**
     * The ampersand is replaced first, because doing it later would mangle the entities just
     * added; for example, a<b becomes a&lt;b.
     */
    public static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String attr(String name, Object value)
    {
        // Booleans go out as "1" or "0", the form ChatServerConnection expects when it reads
        // boolean settings back.
        if (value instanceof Boolean) value = ((Boolean) value) ? "1" : "0";
        return " " + name + "=\"" + esc(String.valueOf(value)) + "\"";
    }

    // to every online client but except (-1: none)
    private void WriteAll(String m, int except)
    {
        // Assumes exactly four slots in Main.client. Offline slots are skipped, so their
        // connection field is never used.
        for (int i = 0; i < 4; i++)
            if (i != except && Main.client[i].online)
                Main.client[i].connection.write(m);
    }

    public void WriteToAll(String m)
    {
        WriteAll(m, -1);
    }

    public void WriteGameSettingAll(int except)
    {
        String m = "<gamesetting";
        try {
            // Each name in SETTINGS must be a public static field of Main. Otherwise getField
            // throws, and the message goes out holding only the attributes gathered before that
            // name.
            for (String s : SETTINGS)
                m += attr(s, Main.class.getField(s).get(null));
        } catch (Exception e) {
            Main.debug("ChatServer", "gamesetting: " + e.getMessage());
        }
        // except leaves out the client that made the change, since it already has these values.
        WriteAll(m + "/>", except);
    }

    public void WriteNetworkSettingAll(int except)
    {
        WriteAll("<networksetting" + attr("latencylimit", Main.latencylimit) + attr("packing", Main.packing)
            + attr("extralat", Main.extraLat) + "/>", except);
    }

    public void WriteStatusToAll()
    {
        // Every online client's page follows Main.page, except a client parked in WAITROOM while
        // the room is fighting.
        for (Client c : Main.client) {
            // A client that joined mid-fight waits in WAITROOM until the fight is over.
            if (c.online && !(c.page.equals("WAITROOM") && Main.page.equals("FIGHTING")))
                c.page = Main.page;
        }
        WriteToAll("<status" + attr("mode", Main.mode) + attr("page", Main.page) + attr("prepage", Main.prepage)
            + attr("story_i", Main.story_i) + attr("status", Main.status) + "/>");
    }

    public void WriteManListAll(int reset)
    {
        // reset is passed on as given: login sends 1 and slot changes send 0.
        String m = "<manlist reset=\"" + reset + "\">";
        // All 24 slots are sent each time, empty ones included, so a client can replace its whole
        // list.
        for (int i = 0; i < 24; i++) {
            ManList s = Main.manlist[i];
            m += "<m" + attr("i", i) + attr("cid", s.cid) + attr("con", s.con) + attr("team", s.team) + attr("lv", s.lv)
                + attr("charid", s.charid) + attr("rand", s.rand) + attr("exist", s.exist) + attr("commander", s.commander) + "/>";
        }
        WriteToAll(m + "</manlist>");
    }

    public void WriteClientListAll(int except, int joined)
    {
        // joined is the slot that just logged in, or -1 when the list is sent for any other
        // reason.
        String m = "<clientlist joined=\"" + joined + "\">";
        for (int i = 0; i < 4; i++) {
            Client c = Main.client[i];
            m += "<c" + attr("cid", i) + attr("name", c.name) + attr("cc", c.cc) + attr("online", c.online)
                + attr("page", c.page) + attr("latency", c.latency) + "/>";
        }
        WriteAll(m + "</clientlist>", except);
    }

    public void WriteCountToAll()
    {
        WriteToAll("<count>" + CountThread.count + "</count>");
    }

    public void WriteRandomPointAll()
    {
        WriteToAll("<randompoint>" + Main.rand.nextInt(1000000) + "</randompoint>");
    }

    public void BattleManListPreCheck()
    {
        for (int i = 0; i < 24; i++) {
            ManList s = Main.manlist[i];
            // A slot whose owner is gone (cid below 0, or an offline client) is emptied. A kept
            // slot whose team is outside 1..battleTeamNo moves to team 1; for example, team 9 with
            // battleTeamNo 2 becomes team 1.
            if (s.exist && !(s.cid >= 0 && Main.client[s.cid].online)) Main.manlist[i] = new ManList();
            else if (s.exist && (s.team < 1 || s.team > Main.battleTeamNo)) s.team = 1;
        }
        // Each existing slot's commander becomes the lowest-numbered existing slot of its team,
        // which may be the slot itself; empty slots keep their value.
        for (ManList s : Main.manlist) {
            for (int j = 0; s.exist && j < 24; j++) {
                if (Main.manlist[j].exist && Main.manlist[j].team == s.team) {
                    s.commander = j;
                    break;
                }
            }
        }
    }

    public void ResetForNewGame()
    {
        // -1 means no frame has yet been received from every fighter.
        Main.f_latest = -1;
        Main.pauseCounter = 0;
        for (Client c : Main.client) c.inFighting = false;
    }

    public void AllClientLatencyRelax()
    {
        // Each client's current latency becomes its baseline, and the next ten pongs from any
        // client skip the latency-limit check.
        for (Client c : Main.client) c.latency0 = c.latency;
        Main.latencyAllAdjustedWait = 10;
    }
}
