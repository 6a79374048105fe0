/*
 * These tests drive the windows through Main's static fields. Setup starts Main and clicks
 * "English" on the front window to reach the room form. Test a checks that each bad name or port
 * shows a dialog and starts no server. Test b then relies on that and starts a private room on
 * port 18700. It logs in a player, checks that the player appears as a slot button, and checks
 * that clicking the button kicks the player.
 */
package chatserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The windows as the operator uses them, in order: the form's warnings, then a private room. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowsTest {
    @BeforeClass
    public static void start() throws Exception {
        Main.main(new String[0]);
        // Finds the button by its label text anywhere in the front window's component tree.
        SwingUtilities.invokeAndWait(() -> Player.button(Main.frontGUI.getContentPane(), "English").doClick());
        assertTrue(Main.createRoomGUI.isVisible());
    }

    /**
     * Fields are set and flushed with invokeAndWait. The click runs with invokeLater so the test
     * thread can wait for the warning dialog and close it. The form must still be showing and
     * Main.chatServer must remain null afterwards.
     */
    private void createWarns(String roomName, String port) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Main.createRoomGUI.roomName.setText(roomName);
            Main.createRoomGUI.portField.setText(port);
        });
        SwingUtilities.invokeLater(() -> Main.createRoomGUI.create.doClick());
        Player.waitFor(() -> Player.dialog() != null);
        SwingUtilities.invokeAndWait(() -> Player.dialog().dispose());
        assertNull(Main.chatServer);
        assertTrue(Main.createRoomGUI.isVisible());
    }

    @Test
    public void a_emptyRoomNameOrBadPortWarnsAndStartsNoServer() throws Exception {
        // The cases are a name of only a space, port 1023, port 65535 and a port that is not a
        // number.
        createWarns(" ", "18700");
        createWarns("Room", "1023");
        createWarns("Room", "65535");
        createWarns("Room", "port");
    }

    @Test
    public void b_privateRoomOpensServerWindowWhoseSlotButtonKicks() throws Exception {
        // This click is expected to open no dialog, so running it inside invokeAndWait does not
        // hold the test.
        SwingUtilities.invokeAndWait(() -> {
            Main.createRoomGUI.roomName.setText("Evening room");
            Main.createRoomGUI.portField.setText("18700");
            Main.createRoomGUI.create.doClick();
        });
        assertTrue(Main.chatServerGUI.isVisible());
        assertFalse(Main.createRoomGUI.isVisible());
        assertTrue(Main.chatServerGUI.getTitle().endsWith(" - Evening room"));
        assertEquals(18700, Main.port);

        try (Player ann = Player.login("Ann")) {
            // The login is handled off the test thread, so the test polls until the label counts
            // one connected player.
            Player.waitFor(() -> Main.chatServerGUI.clientsLabel.getText().equals("1 / 4 computer connecting."));
            assertNotNull(Player.button(Main.chatServerGUI.getContentPane(), "Ann"));
            SwingUtilities.invokeAndWait(() -> Player.button(Main.chatServerGUI.getContentPane(), "Ann").doClick());
            // The kicked client is told "server" before the test checks the slot.
            ann.await("<kicked>server</kicked>");
            // After the kick, slot 0 must be offline and its button must show "-" again.
            Player.waitFor(() -> !Main.client[0].online && Main.chatServerGUI.buttons[0].getText().equals("-"));
        }
    }
}
