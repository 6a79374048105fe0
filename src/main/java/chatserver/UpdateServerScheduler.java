/*
 * Every 225 seconds checks for a stalled server, then starts a fresh UpdateServerThread. A stall
 * means clients are online and Main.lastUpdate is more than 350 seconds old: an official public
 * room closes and exits, while any other room stops every online client's connection, takes the
 * three shared locks in turn and clears the four client buttons.
 */
package chatserver;

import java.util.Date;

public class UpdateServerScheduler extends Thread {
	public UpdateServerScheduler() {
	}

	public void run() {
        while(true) {
            sleep(225000);
            // For example, with one client online and the last update 400 seconds ago, the check
            // fires.
            if (Main.clients_n > 0 && new Date().getTime() - Main.lastUpdate > 350000) {
                if (Main.OfficialPublicRoom) {
                    Main.Closing();
                    System.exit(0);
                }
                Main.chatServerGUI.SetTitle(true);
                Main.chatServerGUI.write("<<<<<<<<<<<<<<<<<< Server Hanged! Kicking out all users...>>>>>>>>>>>>>>>>>>");

                for(int i = 0; i < 4; i++) {
                    if (Main.client[i].online)
                    {
                        Main.client[i].connection.finalize_content();
                        Main.client[i].connection.kicked = true;
                        Main.client[i].connection.stop();
                    }
                }

                Main.chatServerGUI.write("<<<<<<<<<<<<<<<<<< Server! Recovering (if no new message shown after 5 seconds, recovering is failed and you can close this server program) >>>>>>>>>>>>>>>>>>");
                   // The success message is written only once all three locks have been acquired,
                   // so it appears only if no thread keeps holding them.
                   synchronized(Main.clientlock) {
                    synchronized(Main.countlock) {
                        synchronized(Main.modelock) {
                            Main.chatServerGUI.write("<<<<<<<<<<<<<<<<<< Server! Recovered successfully!... >>>>>>>>>>>>>>>>>>");
                            Main.chatServerGUI.SetTitle(false);
                        }
                    }
                }
                
                Main.chatServerGUI.UnsetBut(0);
                Main.chatServerGUI.UnsetBut(1);
                Main.chatServerGUI.UnsetBut(2);
                Main.chatServerGUI.UnsetBut(3);
            }
            
            // Runs every cycle, whether or not a stall was found.
            new UpdateServerThread().start();
        }
    }
	
	public void sleep(int i) { 
		try {
			Thread.sleep(i);
		}
		catch (Exception e) {
		}
	}
	
	protected void finalize() {

	}
}
