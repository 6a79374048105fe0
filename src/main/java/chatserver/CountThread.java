/*
 * Runs a background loop that wakes every 100 ms and, holding Main.clientlock and then
 * Main.countlock, does two jobs. First, while Main.countingStartedgame is armed, it waits until
 * every online client outside the wait room has startedgame set, then resets each connection and
 * broadcasts a start signal. Second, while the static counting flag is set, it counts count down
 * once per tick and broadcasts each value. When count reaches zero it applies the pending action
 * under Main.modelock, moving the shared Main.page and Main.mode between menus and the fight and
 * broadcasting the new state. SetAllNotStarted arms the first job whenever a fight begins, which
 * ties the two together.
 */
package chatserver;

public class CountThread extends Thread {
    /**
     * These fields are static, so every instance and any other code share one countdown. count0 is
     * the value count returns to after each countdown, and action names the transition to apply
     * when count reaches zero.
     */
    public static boolean counting = false;
    public static int count = 6;
    public static int count0 = 6;
    public static String action = "";
    public ChatServer server;
    
    public CountThread(ChatServer s)
    {
        server = s;
    }

    /**
     * The loop never exits. A failed sleep is swallowed, so an interrupt does not stop the thread.
     */
    @Override
    public void run()
    {
        while (true)
        {
            sleep(100);
            // Locks are always taken in the order clientlock, countlock, modelock. Any other code
            // that takes more than one of them must follow the same order.
            synchronized (Main.clientlock) 
            {
                synchronized (Main.countlock) 
                {
                    // start game once every online client outside the wait room has started
                    if (Main.countingStartedgame)
                    {
                        // The flag is cleared first and set again if any online client that has
                        // left the wait room has not started yet. It therefore stays armed until
                        // the last such client reports. Offline clients and clients still on
                        // "WAITROOM" are never waited for, so with no such clients the broadcast
                        // happens on the first tick.
                        Main.countingStartedgame = false;
                        for (int i=0; i<Main.client.length; i++)
                            if (Main.client[i].online && !Main.client[i].startedgame && !"WAITROOM".equals(Main.client[i].page))
                                Main.countingStartedgame = true;
                        if (!Main.countingStartedgame)
                        {
                            // Every existing connection is reset before the random point and the
                            // allstartedgame message go out. Clients therefore receive the start
                            // signal only after the server-side connection state is fresh.
                            for (int i=0; i<Main.client.length; i++)
                                if (Main.client[i].connection != null)
                                    Main.client[i].connection.ResetAttributes();
                            server.WriteRandomPointAll();
                            server.WriteToAll("<allstartedgame></allstartedgame>");
                        }
                    }
                    // a count down is running
                    if (counting)
                    {
                        // The decrement comes before the check. With count0 = 6, ticks broadcast
                        // 5, 4, 3, 2 and 1, and the sixth tick reaches 0 and runs the action. With
                        // the extra 400 ms pause that is about 3 seconds.
                        count--;
                        if (count <= 0)
                        {
                            // modelock is taken only for the broadcast or transition, nested
                            // inside the two outer locks, so page and mode changes are never seen
                            // half-applied by code that also takes modelock.
                            synchronized (Main.modelock)
                            {
                                // change clicked 1111-vsmode
                                if (action.equals("clickvs") && Main.page.equals("WAITROOM"))
                                {
                                    Main.WriteLog("------Enter 'Character Selection menu' for VS mode------");
                                    Main.mode = "VSMODE";
                                    Main.page = "CHARMENU";
                                    Main.pageEqualsFIGHTING = false;
                                    Main.prepage = "WAITROOM";
                                    Main.battleType = 1111;
                                    Main.presetType = -1;
                                    // nextInt(length) returns an index from 0 to length-1.
                                    // bgOption must not be empty, because nextInt throws
                                    // IllegalArgumentException for a bound of 0.
                                    Main.bgid = Main.bgOption[Main.rand.nextInt(Main.bgOption.length)];
                                    Main.bgrandom = true;
                                    // Transitions broadcast in the same order: man list, client
                                    // list, game settings, then status.
                                    server.WriteManListAll(1);
                                    server.WriteClientListAll(-1, -1);
                                    server.WriteGameSettingAll(-1);                                     
                                    server.WriteStatusToAll();
                                }
                                // change clicked story mode
                                else if (action.equals("clickstory") && Main.page.equals("WAITROOM"))
                                {
                                    Main.WriteLog("------Enter 'Story menu' for Story mode------");
                                    Main.mode = "STORYMODE";
                                    Main.page = "STORYMENU";
                                    Main.pageEqualsFIGHTING = false;
                                    Main.prepage = "WAITROOM";
                                    server.WriteManListAll(1);
                                    server.WriteClientListAll(-1, -1);
                                    server.WriteGameSettingAll(-1);  
                                    server.WriteStatusToAll();
                                }
                                // change clicked battle mode
                                else if (action.equals("clickbattle") && Main.page.equals("WAITROOM"))
                                {
                                    Main.WriteLog("------Enter 'Battle Setting menu' for Battle mode------");
                                    Main.mode = "BATTLEMODE";
                                    Main.page = "BATTLESETTINGMENU";
                                    Main.pageEqualsFIGHTING = false;
                                    Main.prepage = "WAITROOM";                                
                                    // Unlike VS mode, battle mode starts with four teams and a
                                    // fixed background, with background randomising switched off.
                                    Main.battleType = 1111;
                                    Main.presetType = -1;
                                    Main.battleTeamNo = 4;
                                    Main.bgid = "battle4";
                                    Main.bgrandom = false;
                                    server.WriteManListAll(1);
                                    server.WriteClientListAll(-1, -1);
                                    server.WriteGameSettingAll(-1);
                                    server.WriteStatusToAll();
                                }
                                // clicked next - battle setting menu
                                else if (action.equals("clicknext") && Main.page.equals("BATTLESETTINGMENU"))
                                {
                                    Main.WriteLog("------Enter 'Character Selection menu' for Battle mode------");
                                    Main.page = "CHARMENU";
                                    Main.pageEqualsFIGHTING = false;
                                    Main.prepage = "BATTLESETTINGMENU";
                                    server.BattleManListPreCheck(); // Must check precheck first
                                    server.WriteManListAll(1);
                                    server.WriteClientListAll(-1, -1);
                                    server.WriteGameSettingAll(-1);
                                    server.WriteStatusToAll();
                                }
                                // clicked next - story menu
                                else if (action.equals("clicknext") && Main.page.equals("STORYMENU"))
                                {
                                    Main.WriteLog("------Enter 'Character Selection menu' for Story mode------");
                                    Main.page = "CHARMENU";
                                    Main.pageEqualsFIGHTING = false;
                                    Main.prepage = "STORYMENU";
                                    server.WriteManListAll(1);
                                    server.WriteClientListAll(-1, -1);
                                    server.WriteGameSettingAll(-1);
                                    server.WriteStatusToAll();
                                }
                                // clicked next - char menu for vs mode
                                else if (action.equals("clicknext") && Main.page.equals("CHARMENU") && Main.mode.equals("VSMODE"))
                                {
                                    Main.WriteLog("------Enter 'Game Setting menu' for VS mode------");
                                    Main.page = "GAMESETTINGMENU";
                                    Main.pageEqualsFIGHTING = false;
                                    Main.prepage = "CHARMENU";
                                    server.WriteManListAll(1);
                                    server.WriteClientListAll(-1, -1);
                                    // The random background and music are picked after the client
                                    // list goes out but before the game settings broadcast, so the
                                    // settings message carries the new choices.
                                    if (Main.bgrandom) Main.RandomBg();
                                    if (Main.musicrandom) Main.RandomMusic();
                                    server.WriteGameSettingAll(-1);
                                    server.WriteStatusToAll();                                                                
                                }
                                // clicked next - char menu for story mode
                                else if (action.equals("clicknext") && Main.page.equals("CHARMENU") && Main.mode.equals("STORYMODE"))
                                {
                                    // Clears every client's startedgame and arms the start check.
                                    // The next ticks then hold the allstartedgame message until
                                    // each online client outside the wait room has started.
                                    SetAllNotStarted();                                    
                                    Main.WriteLog("------Start Fight! (Story Mode)------");
                                    Main.page = "FIGHTING";
                                    Main.pageEqualsFIGHTING = true;
                                    Main.prepage = "CHARMENU";
                                    server.WriteManListAll(1);
                                    // Game state is reset and latencies are relaxed before any
                                    // list or status is sent, so clients entering the fight see
                                    // fresh values.
                                    server.ResetForNewGame();
                                    server.AllClientLatencyRelax();
                                    server.WriteClientListAll(-1, -1);
                                    server.WriteGameSettingAll(-1);
                                    server.WriteStatusToAll();
                                }
                                // clicked next - char menu for battle mode
                                else if (action.equals("clicknext") && Main.page.equals("CHARMENU") && Main.mode.equals("BATTLEMODE"))
                                {
                                    SetAllNotStarted();                                    
                                    Main.WriteLog("------Start Fight! (Battle Mode)------");
                                    Main.page = "FIGHTING";
                                    Main.pageEqualsFIGHTING = true;
                                    Main.prepage = "CHARMENU";
                                    server.WriteManListAll(1);
                                    server.ResetForNewGame();
                                    server.AllClientLatencyRelax();
                                    server.WriteClientListAll(-1, -1);
                                    server.WriteGameSettingAll(-1);
                                    server.WriteStatusToAll(); 
                                }
                                // clicked fight button    
                                else if (action.equals("clickfight") && Main.page.equals("GAMESETTINGMENU"))
                                {
                                    SetAllNotStarted();                                    
                                    Main.WriteLog("------Start Fight! (VS Mode)------");
                                    Main.page = "FIGHTING";
                                    Main.pageEqualsFIGHTING = true;
                                    Main.prepage = "GAMESETTINGMENU";
                                    server.WriteManListAll(1);
                                    server.ResetForNewGame();
                                    server.AllClientLatencyRelax();
                                    server.WriteClientListAll(-1, -1);
                                    server.WriteGameSettingAll(-1);
                                    server.WriteStatusToAll();
                                }
                                // clicked quit game button
                                else if (action.equals("quitgame") && Main.pageEqualsFIGHTING)
                                {
                                    if (Main.mode.equals("VSMODE"))
                                    {
                                        Main.WriteLog("------Quit to 'Character Selection Menu'------");
                                        Main.page = "CHARMENU";
                                        Main.pageEqualsFIGHTING = false;
                                        Main.prepage = "FIGHTING";
                                    }
                                    else if (Main.mode.equals("STORYMODE"))
                                    {
                                        Main.WriteLog("------Quit to 'Story Menu'------");
                                        Main.page = "STORYMENU";
                                        Main.pageEqualsFIGHTING = false;
                                        Main.prepage = "FIGHTING";
                                    }
                                    else if (Main.mode.equals("BATTLEMODE"))
                                    {
                                        Main.WriteLog("------Quit to 'Battle Setting Menu'------");
                                        Main.page = "BATTLESETTINGMENU";
                                        Main.pageEqualsFIGHTING = false;
                                        Main.prepage = "FIGHTING";
                                    }                                
                                    server.WriteManListAll(1);
                                    server.ResetForNewGame();
                                    server.WriteClientListAll(-1, -1);
                                    server.WriteGameSettingAll(-1);
                                    server.WriteStatusToAll();
                                }
                                // clicked restart game button
                                else if (action.equals("restartgame") && Main.pageEqualsFIGHTING)
                                {
                                    boolean noOneWaiting = true;
                                    // Only client slots 0 to 3 are checked. The client array must
                                    // have at least four entries, or this loop throws
                                    // ArrayIndexOutOfBoundsException.
                                    for (int i=0; i<4; i++)
                                    {
                                        if (Main.client[i].online && Main.client[i].page.equals("WAITROOM"))
                                        {
                                            noOneWaiting = false;
                                            break;
                                        }
                                    }
                                    // If nobody is waiting, the fight restarts in place: page
                                    // stays "FIGHTING", and a restartgame message replaces the
                                    // status broadcast. If anyone is waiting, the code instead
                                    // falls back to the same menu return as quitgame, which lets
                                    // the waiting client join.
                                    if (noOneWaiting)
                                    {    
                                        SetAllNotStarted();                                    
                                        Main.WriteLog("------Restart Game------");
                                        server.WriteManListAll(1);
                                        server.ResetForNewGame();
                                        server.AllClientLatencyRelax();
                                        server.WriteClientListAll(-1, -1);
                                        server.WriteGameSettingAll(-1);
                                        server.WriteToAll("<restartgame></restartgame>");                                        
                                    }
                                    else
                                    {
                                        if (Main.mode.equals("VSMODE"))
                                        {
                                            Main.WriteLog("------Quit to 'Character Selection Menu'------");
                                            Main.page = "CHARMENU";
                                            Main.pageEqualsFIGHTING = false;
                                            Main.prepage = "FIGHTING";
                                        }
                                        else if (Main.mode.equals("STORYMODE"))
                                        {
                                            Main.WriteLog("------Quit to 'Story Menu'------");
                                            Main.page = "STORYMENU";
                                            Main.pageEqualsFIGHTING = false;
                                            Main.prepage = "FIGHTING";
                                        }
                                        else if (Main.mode.equals("BATTLEMODE"))
                                        {
                                            Main.WriteLog("------Quit to 'Battle Setting Menu'------");
                                            Main.page = "BATTLESETTINGMENU";
                                            Main.pageEqualsFIGHTING = false;
                                            Main.prepage = "FIGHTING";
                                        }
                                        server.WriteManListAll(1);
                                        server.ResetForNewGame();
                                        server.WriteClientListAll(-1, -1);
                                        server.WriteGameSettingAll(-1);
                                        server.WriteStatusToAll();
                                    }
                                }
                                // clicked next stage button
                                else if (action.equals("nextstage") && Main.pageEqualsFIGHTING)
                                {
                                    boolean noOneWaiting = true;
                                    for (int i=0; i<4; i++)
                                    {
                                        if (Main.client[i].online && Main.client[i].page.equals("WAITROOM"))
                                        {
                                            noOneWaiting = false;
                                            break;
                                        }
                                    }
                                    if (noOneWaiting)
                                    {    
                                        SetAllNotStarted();                                  
                                        Main.WriteLog("------Next Stage------");
                                        // story_i advances by one per stage but stops at 2, so
                                        // from 0 it goes 1, 2, 2 and so on.
                                        if (Main.story_i < 2) Main.story_i++;
                                        server.WriteManListAll(1);
                                        server.ResetForNewGame();
                                        server.AllClientLatencyRelax();
                                        server.WriteClientListAll(-1, -1);
                                        server.WriteGameSettingAll(-1);
                                        // As with restart, page stays "FIGHTING" and clients get a
                                        // nextstage message instead of a status update.
                                        server.WriteToAll("<nextstage></nextstage>");
                                    }
                                    else
                                    {
                                        if (Main.mode.equals("VSMODE"))
                                        {
                                            Main.WriteLog("------Quit to 'Character Selection Menu'------");
                                            Main.page = "CHARMENU";
                                            Main.pageEqualsFIGHTING = false;
                                            Main.prepage = "FIGHTING";
                                        }
                                        else if (Main.mode.equals("STORYMODE"))
                                        {
                                            Main.WriteLog("------Quit to 'Story Menu'------");
                                            Main.page = "STORYMENU";
                                            Main.pageEqualsFIGHTING = false;
                                            Main.prepage = "FIGHTING";
                                        }                                    
                                        server.WriteManListAll(1);
                                        server.ResetForNewGame();
                                        server.WriteClientListAll(-1, -1);
                                        server.WriteGameSettingAll(-1);
                                        server.WriteStatusToAll();
                                    }
                                }
                                // This runs before count is reset, so clients receive a final
                                // count of 0 alongside the transition.
                                server.WriteCountToAll();
                            }
                            // Resetting count and clearing counting end the countdown, and the
                            // next one starts again from count0.
                            count = count0;
                            counting = false;
                        }
                        else
                        {
                            // Ticks that have not reached zero only broadcast the current count,
                            // still under modelock.
                            synchronized (Main.modelock)
                            {
                                server.WriteCountToAll();
                            }
                        }
                        // This pause runs while clientlock and countlock are still held, so each
                        // countdown tick takes about 500 ms. In the testing room the extra pause
                        // is skipped and ticks run every 100 ms.
                        if (!Main.testingRoom)
                            sleep(400);
                    }
                }
            }
        }
    }
    
    /**
     * Called under the clientlock that run holds. It marks every client as not started and arms
     * the check at the top of the loop.
     */
    public void SetAllNotStarted()
    {
        for(int i=0; i<Main.client.length; i++)
            Main.client[i].startedgame = false;
        Main.countingStartedgame = true;
    }
    
    /**
     * Any exception from Thread.sleep, including InterruptedException, is swallowed, and the
     * interrupt flag is not restored.
     */
    public void sleep(int i) 
    {
        try 
        {
            Thread.sleep(i);
        } 
        catch (Exception e) {}
    }
    
    @Override
    protected void finalize()
    {

    }
}
