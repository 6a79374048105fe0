package chatserver;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * The first window: choose the language, then go on to the create-room form.
 */
public class FrontGUI extends JFrame {
    public FrontGUI()
    {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new FlowLayout(FlowLayout.CENTER, 20, 180));
        JButton en = new JButton("English");
        JButton b5 = new JButton("繁體中文");
        JButton help = new JButton("Help / 說明");
        en.addActionListener(e -> choose("en"));
        b5.addActionListener(e -> choose("b5"));
        help.addActionListener(e -> Main.Help());
        add(en);
        add(b5);
        add(help);
    }

    private void choose(String lang)
    {
        Main.lang = lang;
        Main.StartCreateRoomForm();
    }

    // the English text, or the Traditional Chinese one when Main.lang is not "en"
    public static String t(String en, String b5)
    {
        return Main.lang.equals("en") ? en : b5;
    }
}
