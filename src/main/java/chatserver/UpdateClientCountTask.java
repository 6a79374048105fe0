/*
 * Timer task that writes the connected and allowed client counts from Main into a label, in
 * English when lang is "en"; it does nothing when built without a chat server.
 */
package chatserver;

import java.util.TimerTask;

import javax.swing.JLabel;

public class UpdateClientCountTask extends TimerTask
{
    protected JLabel clientsLabel;
    protected ChatServer chatServer;
    
    public UpdateClientCountTask(ChatServer chatServer, JLabel clientsLabel)
    {
        this.chatServer = chatServer;
        this.clientsLabel = clientsLabel;
    }

    @Override
    public void run()
    {
        if (chatServer == null)
        {
            return;
        }
            
        if (Main.lang.equals("en")) {
            // For example, 1 of 4 gives "1 / 4 computer connecting.", and any other count adds
            // "s".
            clientsLabel.setText(Main.clients_n + " / " + Main.clients_limit + " computer" + (Main.clients_n != 1 ? "s" : "") + " connecting.");
        } else {
            clientsLabel.setText(Main.clients_n + " / " + Main.clients_limit + " 台電腦連線中");
        }
    }
    
    public void sleep(int i) {
            try { Thread.sleep(i); } catch (Exception e) { }
    }
}
