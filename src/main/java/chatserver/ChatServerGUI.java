/*
 * Builds the server window: the room's name and address, a client count that UpdateClientCountTask
 * refreshes every second, one button per client slot, and a read-only log. The connections call
 * SetBut on login and UnsetBut on leave, so a slot's button is enabled only while a client holds
 * that slot. Pressing an enabled button kicks that client with reason "server". write appends a
 * log line and scrolls down to it.
 */
package chatserver;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.net.InetAddress;
import java.util.Timer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The server window: the room, the connected clients (a button each, which kicks it) and the log.
 */
public class ChatServerGUI extends JFrame {
    JLabel clientsLabel = new JLabel();
    JButton[] buttons = new JButton[4];
    JTextArea log = new JTextArea();

    public ChatServerGUI(ChatServer chatServer)
    {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        try {
            // If the local address cannot be found, Main.localIP keeps its previous value.
            Main.localIP = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) { }
        JPanel top = new JPanel(new GridLayout(0, 1));
        top.add(new JLabel(FrontGUI.t("Room: ", "房間：") + Main.rn));
        // The router address from the lobby is shown when there is one; otherwise the local
        // address is shown.
        top.add(new JLabel(FrontGUI.t("Address: ", "位址：") + (Main.routerIP.equals("") ? Main.localIP : Main.routerIP)
            + "   " + FrontGUI.t("Port: ", "連接埠：") + Main.port));
        top.add(clientsLabel);
        JPanel slots = new JPanel(new GridLayout(1, 4));
        for (int i = 0; i < 4; i++) {
            final int cid = i;
            buttons[i] = new JButton();
            buttons[i].setToolTipText(FrontGUI.t("Kick", "踢出"));
            buttons[i].addActionListener(e -> {
                Client c = Main.client[cid];
                // Kick closes the socket, and the connection's own cleanup then calls UnsetBut for
                // this slot.
                if (c.online) c.connection.Kick("server");
            });
            slots.add(buttons[i]);
            // Every slot starts as "-" and disabled until a client logs in.
            UnsetBut(i);
        }
        top.add(slots);
        log.setEditable(false);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(log), BorderLayout.CENTER);
        new Timer(true).schedule(new UpdateClientCountTask(chatServer, clientsLabel), 0, 1000);
    }

    // the title Main gives the other windows, with the room's name
    public void SetTitle(boolean hanged)
    {
        // Reads Main.createRoomGUI's title, so that window must exist before this is called.
        setTitle(Main.createRoomGUI.getTitle() + " - " + Main.rn + (hanged ? " (hanged)" : ""));
    }

    public void SetBut(int i, String name)
    {
        buttons[i].setText(name);
        buttons[i].setEnabled(true);
    }

    public void UnsetBut(int i)
    {
        buttons[i].setText("-");
        buttons[i].setEnabled(false);
    }

    public void write(String l)
    {
        log.append(l + "\n");
        log.setCaretPosition(log.getDocument().getLength());
    }
}
