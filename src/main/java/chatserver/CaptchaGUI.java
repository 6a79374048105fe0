/*
 * Shows a lobby captcha image fetched for a fresh random key, then sends the typed answer with the
 * room's settings from Main to the lobby's create.php and acts on the XML reply. start() must run
 * before ok(), because it sets the key that both the image request and the answer carry; the
 * constructor only lays out the widgets and wires the two buttons. An "ok" reply stores ckey and
 * ip in Main and switches to the server. A captcha error loads a new picture under a new key. Any
 * other reply, and any network or parse failure, returns to the create form with a warning.
 */
package chatserver;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * A public room is registered with the lobby once the lobby's captcha is answered.
 */
public class CaptchaGUI extends JFrame {
    JLabel image = new JLabel("", SwingConstants.CENTER);
    JTextField answer = new JTextField(10);
    JButton ok = new JButton("OK");
    JButton back = new JButton();
    private JLabel prompt = new JLabel();
    /**
     * Ties the picture on screen to the answer sent for it; every start() replaces it.
     */
    private String key;

    public CaptchaGUI()
    {
        // Closing this window exits the whole program.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel row = new JPanel(new FlowLayout());
        row.add(prompt);
        row.add(answer);
        row.add(ok);
        row.add(back);
        add(image, BorderLayout.CENTER);
        add(row, BorderLayout.SOUTH);
        ok.addActionListener(e -> ok());
        // Back returns to the create form with an empty warning text.
        back.addActionListener(e -> Main.BackToCreateWithWarning(""));
    }

    public void start()
    {
        prompt.setText(FrontGUI.t("Code in the picture:", "圖中的驗證碼："));
        back.setText(FrontGUI.t("Back", "返回"));
        answer.setText("");
        // A UUID with its hyphens removed is 32 hex digits, so it needs no URL encoding in either
        // query.
        key = UUID.randomUUID().toString().replace("-", "");
        try {
            // Any failure to fetch or read the image lands in the catch below instead of leaving
            // an empty frame.
            image.setIcon(new ImageIcon(ImageIO.read(new URL(Main.prefix + "captcha.php?k=" + key))));
        } catch (Exception e) {
            Main.BackToCreateWithWarning(FrontGUI.t("Cannot reach the lobby: ", "無法連接大廳：") + e.getMessage());
        }
    }

    private void ok()
    {
        // A blank or whitespace-only answer is refused here, without a request to the lobby.
        if (answer.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, FrontGUI.t("Please enter the code.", "請輸入驗證碼。"), "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Element reply;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations disallowed, a reply containing one makes parse throw, and
            // it then takes the same path as a network failure.
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // The DocumentBuilder fetches and parses the URL in one step. Free-text values are
            // URL-encoded, while key, port, nl, pwd and ver go in as they are; pwd is the "0"/"1"
            // flag that CreateRoomGUI sets.
            reply = docBuilder.parse(Main.prefix +
                "create.php?" +
                "k=" + key + "&" +
                "code=" + URLEncoder.encode(answer.getText().trim(), "UTF-8") + "&" +
                "port=" + Main.port + "&" +
                "rn=" + URLEncoder.encode(Main.rn, "UTF-8") + "&" +
                "desc=" + URLEncoder.encode(Main.desc, "UTF-8") + "&" +
                "nl=" + Main.clients_limit + "&" +
                "pwd=" + Main.pwd + "&" +
                "cc=" + URLEncoder.encode(Main.cc, "UTF-8") + "&" +
                "ver=" + Main.thisVer
            ).getDocumentElement();
        } catch (Exception e) {
            Main.BackToCreateWithWarning(FrontGUI.t("Cannot reach the lobby: ", "無法連接大廳：") + e.getMessage());
            return;
        }
        // The root tag decides the outcome: an <ok> root carries ckey and ip attributes, and any
        // other root is read by its type attribute.
        if (reply.getTagName().equals("ok")) {
            Main.ckey = reply.getAttribute("ckey");
            Main.routerIP = reply.getAttribute("ip");
            Main.SwitchToServer();
        } else if (reply.getAttribute("type").equals("captcha")) {
            // start() picks a new key and image and resets the prompt, so the wrong-code prompt
            // has to be set after it.
            start();
            prompt.setText(FrontGUI.t("Wrong code. Code in the new picture:", "驗證碼錯誤。新圖中的驗證碼："));
        } else {
            // The reply's text content becomes the warning shown on the create form.
            Main.BackToCreateWithWarning(reply.getTextContent());
        }
    }
}
