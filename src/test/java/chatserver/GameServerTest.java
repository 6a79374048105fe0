/*
 * Starts the real program once through Main.main and createRoomNext, with testingRoom set and port
 * 18800, then drives it through Player sockets that send XML and wait for matching messages. All
 * tests share one server, so each must leave it empty: the @After waits until no client is online
 * and the page is back to WAITROOM, then restores the password and the four-player limit. The
 * cases cover login refusals, chat and settings broadcast, character slots and the level kick, the
 * frame exchange in a fight, a battle restart, the latency kick and the policy port.
 */
package chatserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game protocol over real sockets, in a private room started as the form starts it. */
public class GameServerTest {
    @BeforeClass
    public static void start() throws Exception {
        Main.main(new String[0]);
        Main.testingRoom = true;
        Main.rn = "Test room";
        Main.port = 18800;
        // createRoomNext runs on the Swing event thread, as it would from the form's button, and
        // invokeAndWait returns only after it finishes.
        SwingUtilities.invokeAndWait(Main::createRoomNext);
    }

    @After
    public void everyoneLeft() throws Exception {
        // A test that leaves a client online would make the next test start from a room that is
        // not empty, so this waits for the leave to finish.
        Player.waitFor(() -> Main.clients_n == 0 && Main.page.equals("WAITROOM"));
        Main.pwdValue = "";
        Main.clients_limit = 4;
    }

    /**
     * Each refused login uses its own socket, which try-with-resources closes.
     */
    private void refused(String login, String reason) throws Exception {
        try (Player p = new Player(Main.port)) {
            p.send(login);
            assertEquals("<loginfail>" + reason + "</loginfail>", p.await("loginfail"));
        }
    }

    private static String click(Player p, String action, String page) throws Exception {
        p.send("<click>" + action + "</click>");
        // Waits for the status message naming the page the click should lead to once the countdown
        // ends.
        return p.await("page=\"" + page + "\"");
    }

    @Test
    public void joinGivesTheRoomOrARefusal() throws Exception {
        // An empty name is refused even when no password is set; then a wrong password is refused.
        refused("<login name=\"\" pwd=\"\" cc=\"HK\"/>", "name");
        Main.pwdValue = "secret";
        refused("<login name=\"Ann\" pwd=\"guess\" cc=\"HK\"/>", "password");
        try (Player ann = Player.login("Ann")) {
            ann.await("<gamesetting");
            ann.await("<status mode=\"WAITROOM\" page=\"WAITROOM\"");
            ann.await("<manlist reset=\"1\">");
            // Ann holds slot 0 as the first to join, and her online flag arrives as "1".
            assertTrue(ann.await("<clientlist joined=\"0\">").contains("name=\"Ann\" cc=\"HK\" online=\"1\""));
            Main.clients_limit = 2;
            try (Player bob = Player.login("Bob")) {
                assertTrue(ann.await("<clientlist joined=\"1\">").contains("name=\"Bob\""));
                // With two clients online and the limit lowered to 2, Cy is refused as full even
                // with the right password.
                refused("<login name=\"Cy\" pwd=\"secret\" cc=\"HK\"/>", "full");
                assertEquals(2, Main.clients_n);
            }
            // the one left behind hears of it
            assertTrue(ann.await("<clientlist joined=\"-1\">").contains("<c cid=\"1\" name=\"\" cc=\"HK\" online=\"0\""));
        }
    }

    @Test
    public void chatAndSettingsReachTheOthers() throws Exception {
        try (Player ann = Player.login("Ann"); Player bob = Player.login("Bob")) {
            ann.send("<chat>hi &amp; &lt;bye&gt;</chat>");
            // The server reads the chat text unescaped and escapes it again on the way out, so the
            // entities come back as they were sent.
            assertEquals("<chat cid=\"0\">hi &amp; &lt;bye&gt;</chat>", bob.await("<chat"));
            ann.send("<gamesetting diff=\"5\" bgid=\"temple\" bgrandom=\"0\"/>");
            String setting = bob.await("<gamesetting");
            // Settings left out of the message keep their values, and the boolean is echoed as
            // "0".
            assertTrue(setting.contains(" bgrandom=\"0\" ") && setting.contains(" bgid=\"temple\" ") && setting.contains(" diff=\"5\" "));
            ann.send("<networksetting packing=\"3\"/>");
            assertTrue(bob.await("<networksetting").contains(" packing=\"3\" "));
        }
    }

    @Test
    public void characterSlotsAndTheLevelKick() throws Exception {
        try (Player ann = Player.login("Ann"); Player bob = Player.login("Bob")) {
            ann.send("<man i=\"3\" charid=\"lucas\" team=\"2\" lv=\"5\" rand=\"0\" con=\"1\" commander=\"3\" exist=\"1\"/>");
            // Slot 3 now belongs to Ann, cid 0, with every field as she sent it.
            assertTrue(bob.await("<manlist reset=\"0\">").contains("<m i=\"3\" cid=\"0\" con=\"1\" team=\"2\" lv=\"5\" charid=\"lucas\" rand=\"0\" exist=\"1\" commander=\"3\"/>"));
            bob.send("<man i=\"3\" charid=\"drew\" team=\"1\" lv=\"1\" rand=\"0\" con=\"0\" commander=\"3\" exist=\"0\"/>");
            // Bob's attempt to empty Ann's slot is ignored, so it still shows cid 0.
            assertTrue(bob.await("<manlist reset=\"0\">").contains("<m i=\"3\" cid=\"0\""));
            ann.send("<man i=\"3\" charid=\"\" team=\"0\" lv=\"1\" rand=\"1\" con=\"0\" commander=\"-1\" exist=\"0\"/>");
            // Ann empties the slot herself, and the fresh ManList reports cid -1.
            assertTrue(bob.await("<manlist reset=\"0\">").contains("<m i=\"3\" cid=\"-1\""));
            bob.send("<man i=\"4\" charid=\"drew\" team=\"1\" lv=\"17\" rand=\"0\" con=\"0\" commander=\"4\" exist=\"1\"/>");
            // Level 17 is above the room's kickOutMaxLevel, so Bob is kicked and the slot is left
            // unset.
            bob.await("<kicked>level</kicked>");
            Player.waitFor(() -> !Main.client[1].online);
        }
    }

    @Test
    public void menusLeadToAFightWhoseFramesReachAll() throws Exception {
        try (Player ann = Player.login("Ann"); Player bob = Player.login("Bob")) {
            click(ann, "clickvs", "CHARMENU");
            click(ann, "clicknext", "GAMESETTINGMENU");
            click(ann, "clickfight", "FIGHTING");
            ann.send("<startedgame/>");
            bob.send("<startedgame/>");
            String point = ann.await("<randompoint>");
            // Both clients receive the same random point.
            assertEquals(point, bob.await("<randompoint>"));
            bob.await("<allstartedgame>");
            ann.send("<f n=\"0\">a0</f>");
            ann.send("<f n=\"1\">a1</f>");
            bob.send("<f n=\"0\">b&amp;0</f>");
            for (Player p : new Player[] {ann, bob})
                assertEquals("<f n=\"0\"><c cid=\"0\">a0</c><c cid=\"1\">b&amp;0</c></f>", p.await("<f "));
            bob.send("<f n=\"1\">b1</f>");
            assertEquals("<f n=\"1\"><c cid=\"0\">a1</c><c cid=\"1\">b1</c></f>", ann.await("<f "));
            // Once Ann has left, only Bob is fighting, so frame 2 carries his input alone.
            ann.close();
            // the one left fights alone; then no one is left and the room starts over
            bob.send("<f n=\"2\">b2</f>");
            assertEquals("<f n=\"2\"><c cid=\"1\">b2</c></f>", bob.await("<f n=\"2\""));
        }
    }

    @Test
    public void battleRestartWithSomeoneWaitingFallsBackToTheSettingMenu() throws Exception {
        try (Player ann = Player.login("Ann")) {
            click(ann, "clickbattle", "BATTLESETTINGMENU");
            ann.send("<man i=\"2\" charid=\"leo\" team=\"9\" lv=\"1\" rand=\"0\" con=\"0\" commander=\"-1\" exist=\"1\"/>");
            ann.send("<man i=\"5\" charid=\"raye\" team=\"1\" lv=\"1\" rand=\"0\" con=\"0\" commander=\"5\" exist=\"1\"/>");
            ann.send("<click>clicknext</click>");
            // a team outside 1..battleTeamNo becomes 1, led by the first slot of that team
            String slots = ann.await("<manlist reset=\"1\">");
            assertTrue(slots.contains("<m i=\"2\" cid=\"0\" con=\"0\" team=\"1\" lv=\"1\" charid=\"leo\" rand=\"0\" exist=\"1\" commander=\"2\"/>"));
            // raye, in team 1, is now led by slot 2, the lowest existing slot of that team.
            assertTrue(slots.contains("charid=\"raye\" rand=\"0\" exist=\"1\" commander=\"2\"/>"));
            ann.await("page=\"CHARMENU\"");
            click(ann, "clicknext", "FIGHTING");
            try (Player late = Player.login("Late")) {
                late.await("<status mode=\"BATTLEMODE\" page=\"FIGHTING\"");
                // The late joiner is told the room's page is FIGHTING, yet its own page stays
                // WAITROOM.
                assertEquals("WAITROOM", Main.client[1].page);
                click(ann, "restartgame", "BATTLESETTINGMENU");
                assertFalse(Main.pageEqualsFIGHTING);
            }
        }
    }

    @Test
    public void latencyAboveTheLimitKicksAfterTheGrace() throws Exception {
        try (Player ann = Player.login("Ann")) {
            Main.latencylimit = 100;
            // This allows exactly one pong of grace before the limit applies.
            Main.latencyAllAdjustedWait = 1;
            // A ping time 1000 ms in the past gives a latency of about 500, above the limit of
            // 100, but this first pong only uses up the grace.
            ann.send("<pong t=\"" + (System.currentTimeMillis() - 1000) + "\"/>");
            Player.waitFor(() -> Main.latencyAllAdjustedWait == 0);
            assertTrue(Main.client[0].online);
            ann.send("<pong t=\"" + (System.currentTimeMillis() - 1000) + "\"/>");
            ann.await("<kicked>latency</kicked>");
            assertTrue(Main.client[0].latency >= 500);
        } finally {
            // The limit is restored even when the test fails, because the other tests share Main.
            Main.latencylimit = -1;
        }
    }

    @Test
    public void policyRequestNamesTheChatPort() throws Exception {
        try (Socket s = new Socket("localhost", Main.port + 1)) {
            // The request ends with the zero byte at which PolicyServer stops reading.
            s.getOutputStream().write("<policy-file-request/>\0".getBytes());
            // readAllBytes returns because the server closes the socket after answering.
            assertEquals("<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"18800\"/></cross-domain-policy>\0",
                new String(s.getInputStream().readAllBytes()));
        }
    }
}
