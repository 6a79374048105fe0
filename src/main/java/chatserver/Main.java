/*
 * Holds the server's whole shared state as static fields that the other classes read and write,
 * and drives the window flow from the front form to the create-room form, then to the captcha form
 * for public rooms, and finally to the server window. main allocates the locks, four Client slots
 * and 24 ManList slots, resets the game settings and builds the forms. createRoomNext starts the
 * policy and chat servers once, and SwitchToServer starts the counting thread, one send thread per
 * client slot, the stall scheduler and an update thread. CountClient restores default settings
 * once no client is still active, and ReportLog, ReportChat and Closing send data to the remote
 * prefix as query strings fetched through an XML parse, ignoring any failure.
 */
package chatserver;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class Main {
    /**
     * When true, BackToCreateWithWarning and the stall scheduler close and exit the process
     * instead of returning to a form or recovering, and send threads report their exceptions
     * through ReportLog.
     */
    public static boolean OfficialPublicRoom = false;
    public static boolean testingRoom = false;
    public static int packing = 2;
    
    /**
     * Location codes that LocaliseOfficialServer copies into OfficialLocation; the values are not
     * consecutive, so compare against these fields rather than a range.
     */
    public static int HKOfficial = 1;
    public static int CNOfficial = 2;
    public static int TWOfficial = 3;
    public static int BROfficial = 4;
    public static int DEOfficial = 6;
    public static int USOfficial = 8;
    public static int UKOfficial = 9;
    public static int AUOfficial = 27;
    
    public static int kickOutMaxLevel = 16;
    
    public static int thisVer = 700; //meaning version 0.70
    /**
     * Display form of the version, shown in every window title.
     */
    public static String thisVerString = "0.70";
    
    
    //IP for the related server only
    public static void LocaliseOfficialServer(String ip) {
        // Each branch compares the whole address, and the literals differ, so at most one branch
        // runs; an address matching none leaves the Hong Kong defaults from the field initialisers
        // in place. Only the last branch touches extraLat, so other matches keep whatever value it
        // already holds, 0 by default.
        if (ip.equals("203.0.113.1")) { //US
            OfficialLocation = USOfficial;
            FirstFew = 2;
            
            FirstFewRoomsPrefix = "America ";
            FirstFewRoomsDesc = "United States Official Room";
            
            OfficialPrefix = "US Room";
            OfficialDesc = "United States Official Room";
            
            OfficialLimit = 4;
        }
        if (ip.equals("203.0.113.2")) { //DE
            OfficialLocation = DEOfficial;
            FirstFew = 2;
            
            FirstFewRoomsPrefix = "Europe ";
            FirstFewRoomsDesc = "Europe Official Room";
            
            OfficialPrefix = "Nuremberg, Germany ";
            OfficialDesc = "Germany Official Room";
            
            OfficialLimit = 6;
            
        }
        if(ip.equals("203.0.113.3")) {
            OfficialLocation = CNOfficial;
            FirstFew = 0;
            
            OfficialPrefix = "China上海";
            OfficialDesc = "上海伺服器";
            
            FirstFewRoomsPrefix = "China上海";
            FirstFewRoomsDesc = "上海伺服器";
            
            OfficialLimit = 4;
        }
        if(ip.equals("203.0.113.4")) {
            OfficialLocation = CNOfficial;
            FirstFew = 0;
            
            OfficialPrefix = "China\u90d1\u5dde";
            OfficialDesc = "\u90d1\u5dde伺服器";
            
            FirstFewRoomsPrefix = "China\u90d1\u5dde";
            FirstFewRoomsDesc = "\u90d1\u5dde伺服器";
            
            OfficialLimit = 4;
        }
        if(ip.equals("203.0.113.5")) { //BR
            OfficialLocation = BROfficial;
            FirstFew = 1;
            
            FirstFewRoomsPrefix = "Brazil ";
            FirstFewRoomsDesc = "Brazil Official Room";
            
            OfficialPrefix = "South America ";
            OfficialDesc = "Brazil Official Room";
            
            OfficialLimit = 3;
        }
        
        if(ip.equals("203.0.113.6")) { //AU
            OfficialLocation = AUOfficial;
            FirstFew = 1;
            
            FirstFewRoomsPrefix = "Australia ";
            FirstFewRoomsDesc = "Australia Official Room";
            
            OfficialPrefix = "Melbourne, Australia ";
            OfficialDesc = "Australia Official Room";
            
            OfficialLimit = 2;
        }
        if(ip.equals("203.0.113.7")) { //TW
            OfficialLocation = TWOfficial;
            FirstFew = 0;
            
            FirstFewRoomsPrefix = "台灣 ";
            FirstFewRoomsDesc = "台灣伺服器";
            
            OfficialPrefix = "台灣 ";
            OfficialDesc = "台灣伺服器";
            
            OfficialLimit = 4;
            extraLat = 2;
        }
    }
    
    /**
     * Defaults used when LocaliseOfficialServer is never called or matches no address.
     */
    public static int OfficialLocation = HKOfficial; 
    public static int FirstFew = 2; //first few official rooms
    public static int extraLat = 0;
    public static String FirstFewRoomsPrefix = "Hong Kong ";
    public static String FirstFewRoomsDesc = "Hong Kong Official Room";
    public static String OfficialPrefix = "香港 ";
    public static String OfficialDesc = "香港伺服器";
    public static int OfficialLimit = 6;
    
    /**
     * While true, every SendFThread skips its tick counting, so no periodic sends happen.
     */
    public static boolean countingStartedgame = false;
    /**
     * Created first in main; RandomBg, RandomMusic and the send threads read it, so none of them
     * may run before main has set it.
     */
    public static Random rand;

    /**
     * A non-empty key means Closing still has to notify the remote server; Closing empties it, so
     * later calls do nothing.
     */
    public static String ckey = "";
    public static final boolean DEBUG = true;
    
    /**
     * These stay null until createRoomNext or SwitchToServer create them; createRoomNext tests for
     * null so each server is started only once.
     */
    public static ChatServer chatServer = null;
    public static PolicyServer policyServer = null;
    public static CountThread countThread = null;
    public static UpdateServerScheduler updateServerScheduler = null;
    public static UpdateServerThread updateServerThread = null;
    
    //GUIs
    public static FrontGUI frontGUI;
    public static CreateRoomGUI createRoomGUI;
    public static ChatServerGUI chatServerGUI;
    public static CaptchaGUI captchaGUI;
    
    //rn (room name), desc (description): reported by ReportLog and ReportChat
    public static String rn="", desc="", nl="", pwd = "", pwdValue = "", cc = "";
    /**
     * The policy server listens on port + 1, so the default gives 8888 for chat and 8889 for
     * policy.
     */
    public static int port = 8888;
    public static long time_180_all = 0;
    public static int latencyAllAdjustedWait = 0;
    public static int f_latest = -1;
    public static int pauseCounter = 0;
    public static String routerIP = "";
    public static String localIP = "";
    /**
     * Recomputed from the online flags in CountClient; the count label and the stall check read
     * it.
     */
    public static int clients_n = 0; //no. of clients connected
    public static int clients_limit = 4; //clients limit
    public static String status = "waiting";
    public static String lang = "en";
    public static Boolean open_to_public = false;
    /**
     * Base for every remote request; the "prefix" system property overrides it.
     */
    public static String prefix = System.getProperty("prefix", "http://www.roomserver.example/");
    
  //game settings
    public static boolean waitwhenfight;
    public static boolean bgrandom;
    public static boolean musicrandom;
    public static String bgid;
    public static String musicid;
    public static boolean multiplane;
    public static int horse;
    public static int giantobj;
    public static int diff;
    public static int testtroop;
    public static int soldiernumber;
    public static int soldierreserved;
    public static int norlev;
    public static int dino;

    public static String mode;
    public static String page;
    public static boolean pageEqualsFIGHTING = false;
    
    public static String prepage;
    public static int story_i = 0;
    public static boolean nocountdown = true;
    /**
     * Four slots allocated in main; the index is the client id, which each SendFThread uses to
     * pick its slot.
     */
    public static Client[] client;  //Client object (link with each client/connection and their setting)
    /**
     * 24 slots, each replaced by a fresh empty ManList whenever ResetServer runs.
     */
    public static ManList[] manlist; //manlist object 
    public static SendFThread[] sendFThread;
    
    /**
     * The stall scheduler takes these three in the order clientlock, countlock, modelock, so code
     * holding more than one should take them in that same order.
     */
    public static Object clientlock; //if using "client" threads
    public static Object modelock; //if change "mode" (not "page")
    public static Object countlock; //in counting stuff
    
    /**
     * Set in SwitchToServer; the scheduler treats a value more than 350000 ms old while clients
     * are online as a stalled server.
     */
    public static long lastUpdate;
    public static long lastDeadLockCheck;
    
    /**
     * nextInt(length) picks each entry with equal chance, e.g. an index from 0 to 7 for the eight
     * backgrounds.
     */
    public static void RandomBg() {
        bgid = bgOption[rand.nextInt(bgOption.length)];
    }
    
    /**
     * Same uniform pick over the ten music files.
     */
    public static void RandomMusic() {
        musicid = musicOption[rand.nextInt(musicOption.length)];
    }
    
    public static String[] bgOption = {
        "hill_dry",
        "forest_mud",
        "temple",
        "village",
        "trees_grass",
        "room1",
        "rock_dry",
        "village2"};

    public static String[] bgOptionBattle2 = {
        "battle2"
    };
    
    public static String[] bgOptionBattle3 = {
        "battle3"
    };
    
    public static String[] bgOptionBattle4 = {
        "battle4"
    };
    
    public static int battleType=1111;
    public static int presetType=-1;
    
    public static int battleTeamNo=4;
    
    public static String[] musicOption = {
        "01.mp3",
        "02.mp3",
        "03.mp3",
        "04.mp3",
        "05.mp3",
        "06.mp3",
        "07.mp3",
        "08.mp3",
        "09.mp3",
        "10.mp3"
    };
        
	public static String[] charOrder = {
		"lucas",
		"drew",
		"shawn",
		"jenny",
		"taylor",
		"leo",
		"legge",
		"eason",
		"yaga",
		"jason",
		"gordon",
		"giggs",
		"titto",
		"sinan",
		"iczzy",
		"heater",
		"raye",
		"vivian",
                "livermore",
                "eason0"
	};
        
        /**
         * Restores the default game settings, picks a new random background and music, puts mode
         * and page back to WAITROOM, and empties all 24 man list slots. It reads rand and writes
         * into manlist, so both must already be allocated, which main does before its first call;
         * CountClient also calls it once the room is empty.
         */
        private static void ResetServer() {
            waitwhenfight = true;
            RandomBg();
            RandomMusic();
            bgrandom = true;
            musicrandom = true;
            multiplane = true;
            horse = 3;
            giantobj = 3;
            diff = 3;
            norlev = 0;
            dino = 1;
            testtroop = 0;
            soldiernumber = 1;
            soldierreserved = 1;

            story_i = 0;
            mode = "WAITROOM";
            page = "WAITROOM";
            prepage = "";
            
            // The bound of 24 has to match the array size allocated in main, or entries are left
            // stale or the write goes out of range.
            for(int i = 0; i < 24; i++) {
                manlist[i] = new ManList();
            }
        }
    
    /**
     * DEBUG is a final true, so every call prints.
     */
    public static void debug(String module, String m) {
        if(DEBUG) 
            System.out.println(module + ": " + m);
    }
        
    public static void WriteLog(String l) {
        if(chatServerGUI != null) chatServerGUI.write(l); //only when display
    }
    
	/**
	 * The order matters: rand and the locks come first, the client slots must exist before any
	 * send thread reads them, and ResetServer needs both rand and manlist. An exception while
	 * building the forms is only printed, and the process carries on without them.
	 */
	public static void main(String[] args) {
        rand = new Random();
        
        clientlock = new Object();
        countlock = new Object();
        modelock = new Object();
        
        client = new Client [4];
        manlist = new ManList [24];
        
        for(int i = 0; i < 4; i++) {
            client[i] = new Client();
        }
        // Fills the settings and man list before any form can show or send them.
        ResetServer();
        
		try {
            // Every form's close handler calls Closing so the remote key is released whichever
            // window the user closes; only the front form is shown here, the others wait for the
            // step methods.
            createRoomGUI = new CreateRoomGUI();
            createRoomGUI.setLocationRelativeTo(null); //center of the screen
            createRoomGUI.setTitle("Hero Fighter Room Server v" + thisVerString);
            createRoomGUI.setSize(640, 480);
            createRoomGUI.setResizable(false);
            createRoomGUI.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent winEvt) {
                    Main.Closing();
                }
            });
    
            
            captchaGUI = new CaptchaGUI();
            captchaGUI.setTitle("Hero Fighter Room Server v" + thisVerString);
            captchaGUI.setLocationRelativeTo(null); //center of the screen
            captchaGUI.setSize(640, 480);
            captchaGUI.setResizable(false);
            captchaGUI.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent winEvt) {
                    Main.Closing();
                }
            });
            

            frontGUI = new FrontGUI();
            frontGUI.setLocationRelativeTo(null); //center of the screen
            frontGUI.setTitle("Hero Fighter Room Server v" + thisVerString);
            frontGUI.setVisible(true);
            frontGUI.setSize(640, 480);
            frontGUI.setResizable(false);
            frontGUI.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent winEvt) {
                    Main.Closing();
                }
            });
            
		}
		catch(Exception e) {
			debug("Main", "Exception (main)" + e.getMessage());
		}
	}
    
    /**
     * Hides the front form and opens the create-room form at the same screen position.
     */
    public static void StartCreateRoomForm() {
        frontGUI.setVisible(false);
        createRoomGUI.setLocation(frontGUI.getLocation().x, frontGUI.getLocation().y);
        createRoomGUI.setVisible(true);
        createRoomGUI.onEnter();
        createRoomGUI.SetLang();
    }
    
    /**
     * The null checks start each server only on the first call, so returning from the captcha form
     * and calling this again reuses the running servers.
     */
    public static void createRoomNext() {
        if (policyServer == null)
        {
            policyServer = new PolicyServer(port + 1);
            policyServer.start();
        }
        if (chatServer == null)
        {
            chatServer = new ChatServer(port);
            chatServer.start();
        }
        
        
        // Public rooms must pass the captcha form before the server window opens; private rooms go
        // straight to it.
        if (open_to_public) {
            createRoomGUI.setVisible(false);
            captchaGUI.setLocation(createRoomGUI.getLocation().x, createRoomGUI.getLocation().y);
            captchaGUI.setVisible(true);
            captchaGUI.start();
        } else {
            SwitchToServer();
        }
    }
    
    /**
     * In an official public room any failure ends the process; otherwise the create-room form
     * reopens where the captcha form was, and a warning box appears only when the message is not
     * empty.
     */
    public static void BackToCreateWithWarning(String connection_error) {
        if(OfficialPublicRoom) {
            Closing();
            System.exit(0);
        } else {
            captchaGUI.setVisible(false);
            createRoomGUI.setLocation(captchaGUI.getLocation().x, captchaGUI.getLocation().y);
            createRoomGUI.setVisible(true);
            createRoomGUI.onEnter();
            if (!connection_error.equals("")) {
                JOptionPane.showMessageDialog(
                    createRoomGUI, connection_error, "Warning", JOptionPane.WARNING_MESSAGE
                );
            }
        }
    }
    
    /**
     * Builds the server window and puts it where the visible form was; if neither form is visible,
     * it is built but never shown. It then hides both forms and starts the background threads.
     */
    public static void SwitchToServer() {
        chatServerGUI = new ChatServerGUI(chatServer);
        chatServerGUI.SetTitle(false);
        chatServerGUI.setLocationRelativeTo(null); //center of the screen
        chatServerGUI.setSize(640, 480);
        chatServerGUI.setResizable(false);
        chatServerGUI.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent winEvt) {
                Main.Closing();
            }
        });
        //show the server window where the visible form was
        if (captchaGUI.isVisible()) {
            chatServerGUI.setLocation(captchaGUI.getLocation().x,captchaGUI.getLocation().y);
            chatServerGUI.setVisible(true);
        } else if (createRoomGUI.isVisible()) {
            chatServerGUI.setLocation(createRoomGUI.getLocation().x,createRoomGUI.getLocation().y);
            chatServerGUI.setVisible(true);
        }

        captchaGUI.setVisible(false);
        createRoomGUI.setVisible(false);
        
        // Both timestamps start at now, so the first stall check counts 350000 ms from this
        // moment.
        Date now = new Date();
        lastUpdate = now.getTime();
        lastDeadLockCheck = now.getTime();
        countThread = new CountThread(chatServer);
        countThread.start();
        // One send thread per client slot, the index matching the slot in client.
        sendFThread = new SendFThread[4];
        sendFThread[0] = new SendFThread(0);
        sendFThread[1] = new SendFThread(1);
        sendFThread[2] = new SendFThread(2);
        sendFThread[3] = new SendFThread(3);
        sendFThread[0].start();
        sendFThread[1].start();
        sendFThread[2].start();
        sendFThread[3].start();
        // The scheduler wakes every 225 seconds and starts further update threads of its own
        // besides this first one.
        updateServerScheduler = new UpdateServerScheduler();
        updateServerScheduler.start();
        updateServerThread = new UpdateServerThread();
        updateServerThread.start();
    }
    
    /**
     * Counts online clients and decides whether the room has emptied. In the waiting room any
     * online client prevents the reset; in any other page only an online client whose own page is
     * not WAITROOM prevents it. For example, in a fight with two clients online who are both back
     * in WAITROOM, nothing prevents it, so the settings are reset.
     */
    public static void CountClient() {
        boolean requiredReset = true;
        clients_n = 0;
        for(int i = 0; i < 4; i++) {
            if(client[i].online) clients_n += 1;
            if (page.equals("WAITROOM")) {
                if (client[i].online) requiredReset = false;
            } else {
                if (client[i].online && (!client[i].page.equals("WAITROOM"))) {
                    // Prints the index, online flag and page of each client that keeps the room
                    // from resetting.
                    System.out.println("" + i + " " + client[i].online + "  " + client[i].page);
                    requiredReset = false;
                }
            }
        }
        if (requiredReset) {
            ResetServer();

            // After a reset the new settings, status and man list are pushed to all clients.
            chatServer.WriteGameSettingAll(-1);
            chatServer.WriteNetworkSettingAll(-1);
            chatServer.WriteStatusToAll();
            chatServer.WriteManListAll(1);
        }
    }
    
    /**
     * Runs only while a key is held: it fetches rd.php with the key, ignores any failure, and
     * clears the key, so repeated close events send one request.
     */
    public static void Closing() {
        if (!Main.ckey.equals("")) {
            try {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // Rejects documents with a DOCTYPE, so a reply cannot pull in external entities.
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                docBuilder.parse(Main.prefix + "rd.php?ckey=" + Main.ckey);
            } catch (Exception e) {
            }
            Main.ckey = "";
        }
    }

    /**
     * Opens the English help page when lang is "en" and the other page for any other value;
     * nothing happens when the desktop cannot browse.
     */
    public static void Help() {
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                URI uri;
                if (lang.equals("en")) {
                    uri = new URI("http://www.roomserver.example/networkHelp.html");
                } else {
                    uri = new URI("http://www.roomserver.example/networkHelp_b5.html");
                }
                desktop.browse(uri);
            } catch (Exception e) {
                //ignore
            }
        }
    }
    
    //report log
    public static void ReportLog(String log) {
            // Sends the room name, port, counts, country code and log text as URL-encoded UTF-8
            // query values, with the latency limit appended to the description in parentheses; for
            // example desc "Fun" with limit 200 becomes "Fun (200)", and -1 shows as "(∞)". The
            // call blocks the caller until the reply arrives, and every failure is ignored.
            try
            {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                docBuilder.parse(prefix +
                    "log.php?" +
                    "port=" + port + "&" +
                    "rn=" + URLEncoder.encode(rn, "UTF-8") + "&" +
                    "desc=" + URLEncoder.encode(desc + " " + (latencylimit == -1 ? "(∞)" : "(" + latencylimit + ")"), "UTF-8") + "&"  +
                    "n=" + clients_n + "&" +
                    "nl=" + clients_limit + "&" +
                    "cc=" + URLEncoder.encode(cc, "UTF-8") + "&" +
                    "log=" + URLEncoder.encode(log, "UTF-8")
                );
            } catch (Exception e) {
            }
    }
    
    public static void ReportChat(String chat) {
            // Same request as ReportLog but to chatlog.php, adding the current people string from
            // UpdateServerThread and the chat text.
            try
            {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                docBuilder.parse(prefix +
                    "chatlog.php?" +
                    "port=" + port + "&" +
                    "rn=" + URLEncoder.encode(rn, "UTF-8") + "&" +
                    "desc=" + URLEncoder.encode(desc + " " + (latencylimit == -1 ? "(∞)" : "(" + latencylimit + ")"), "UTF-8") + "&"  +
                    "n=" + clients_n + "&" +
                    "nl=" + clients_limit + "&" +
                    "cc=" + URLEncoder.encode(cc, "UTF-8") + "&" +
                    "ppl=" + URLEncoder.encode(UpdateServerThread.pplString, "UTF-8") + "&" +
                    "chat=" + URLEncoder.encode(chat, "UTF-8")
                );
            } catch (Exception e) {
            }
    }

    public static int ifdeadlock = -1;
    /**
     * -1 means no latency limit, reported as "(∞)".
     */
    public static int latencylimit = -1;
}
