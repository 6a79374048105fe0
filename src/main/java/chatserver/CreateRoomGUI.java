/*
 * Lays out seven labelled inputs in a two-column grid, with Help and Create buttons below them.
 * SetLang fills the labels in the chosen language, and onEnter locks the port field once a chat
 * server exists. Create checks the room name and the port, copies every input into Main's static
 * fields, and calls Main.createRoomNext to go on.
 */
package chatserver;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The create-room form: its fields go into Main, then Main.createRoomNext() starts the room.
 */
public class CreateRoomGUI extends JFrame {
    JTextField roomName = new JTextField();
    JTextField description = new JTextField();
    /**
     * Shows the port Main holds when the form is built.
     */
    JTextField portField = new JTextField("" + Main.port);
    /**
     * The first item, 4, is selected by default.
     */
    JComboBox<Integer> players = new JComboBox<>(new Integer[] {4, 3, 2});
    JPasswordField password = new JPasswordField();
    // ∞ is no limit, as the reports show it
    JComboBox<String> latency = new JComboBox<>(new String[] {"∞", "100", "150", "200", "300", "500"});
    JCheckBox openToPublic = new JCheckBox();
    JButton create = new JButton();
    JButton help = new JButton();
    private JLabel[] labels = new JLabel[7];

    public CreateRoomGUI()
    {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel form = new JPanel(new GridLayout(0, 2, 10, 10));
        form.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
        // The order matches the labels that SetLang fills; both must keep seven entries in the
        // same order.
        java.awt.Component[] fields = {roomName, description, portField, players, password, latency, openToPublic};
        for (int i = 0; i < 7; i++) {
            labels[i] = new JLabel();
            form.add(labels[i]);
            form.add(fields[i]);
        }
        form.add(help);
        form.add(create);
        add(form, BorderLayout.CENTER);
        create.addActionListener(e -> create());
        help.addActionListener(e -> Main.Help());
    }

    public void onEnter()
    {
        // The servers listen on the port from the first try on.
        portField.setEditable(Main.chatServer == null);
    }

    public void SetLang()
    {
        String[] text = {
            FrontGUI.t("Room name", "房間名稱"), FrontGUI.t("Description", "描述"), FrontGUI.t("Port", "連接埠"),
            FrontGUI.t("Players", "玩家人數"), FrontGUI.t("Password (optional)", "密碼 (可留空)"),
            FrontGUI.t("Latency limit (ms)", "延遲上限 (毫秒)"), FrontGUI.t("Open to public", "公開房間")};
        for (int i = 0; i < 7; i++) labels[i].setText(text[i]);
        create.setText(FrontGUI.t("Create", "建立"));
        help.setText(FrontGUI.t("Help", "說明"));
    }

    private void create()
    {
        // -1 stands for an unparsable port and fails the range check below.
        int port = -1;
        try {
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) { }
        String warning = null;
        if (roomName.getText().trim().equals("")) warning = FrontGUI.t("Please enter a room name.", "請輸入房間名稱。");
        else if (port < 1024 || port > 65534) warning = FrontGUI.t("The port must be a number from 1024 to 65534.", "連接埠必須是 1024 至 65534 的數字。");
        if (warning != null) {
            JOptionPane.showMessageDialog(this, warning, "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Main.rn = roomName.getText().trim();
        Main.desc = description.getText().trim();
        Main.port = port;
        Main.clients_limit = (Integer) players.getSelectedItem();
        // pwdValue keeps the text for the login check, while pwd only marks whether a password is
        // set and is what goes to the lobby.
        Main.pwdValue = new String(password.getPassword());
        Main.pwd = Main.pwdValue.equals("") ? "0" : "1";
        // Index 0 is the "∞" entry and maps to -1, which the pong check treats as no limit; "200"
        // gives 200.
        Main.latencylimit = latency.getSelectedIndex() == 0 ? -1 : Integer.parseInt((String) latency.getSelectedItem());
        Main.open_to_public = openToPublic.isSelected();
        // cc is the default locale's country code, which may be empty.
        Main.cc = Locale.getDefault().getCountry();
        Main.createRoomNext();
    }
}
