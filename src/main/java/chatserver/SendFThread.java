/*
 * Runs periodic send checks for one client slot. Every 10 ms it counts a tick; at 20 ticks it
 * queues one pending send and restarts the count at a random value, so the four threads drift
 * apart. A pending send calls CheckSendF only while that client is fighting and is dropped
 * otherwise.
 */
package chatserver;

public class SendFThread extends Thread {
	private int cid=0, tick=0;
    public int pending = 0;
    private Client client;
    
    public SendFThread(int cid)
    {
        this.cid=cid;
        client = Main.client[cid];
    }
    
	public void run() {
        try {
            while (true) {
                try {
                    while (true) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) { }
                        // While a game start is being counted, ticks freeze and nothing is sent.
                        if(Main.countingStartedgame) {
                            continue;
                        }
                        tick++;
                        // For example, a restart at 4 means the next send comes 16 ticks, about
                        // 160 ms, later.
                        if (tick == 20) {
                            //random restart so the threads do not all send at the same time
                            tick = Main.rand.nextInt(10);
                            pending ++;
                        }
                        if (pending > 0) {
                            if (client.inFighting) {
                                client.connection.CheckSendF();
                            }
                            pending --;
                        }
                    }
                }
                catch (Exception e) {
                    // An exception ends only the inner loop: it is reported in official public
                    // rooms, and the loop restarts after 5 seconds.
                    if(Main.OfficialPublicRoom) {
                        Main.ReportLog("SendFThread exception: cid = " + cid + " " + e.getMessage());
                        Main.WriteLog("SendFThread exception: cid = " + cid + " " + e.getMessage());
                    }
                    try { Thread.sleep(5000); } catch(Exception dc) { }
                }
            }
        }
        catch (Exception e) {
            if(Main.OfficialPublicRoom) {
                Main.ReportLog("SendFThread really dead and cannot be recovered.... exception: cid = " + cid + " " + e.getMessage());
                Main.WriteLog("SendFThread really dead and cannot be recovered.... exception: cid = " + cid + " " + e.getMessage());
            }
            return;
        }
    }
    
    public void sleep(int i) {
    }
    
    protected void finalize() {
        if(Main.OfficialPublicRoom) {
            Main.ReportLog("SendFThread dead: cid = " + cid);
        }
	}
}
