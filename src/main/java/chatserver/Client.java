/*
 * Holds the mutable, public per-client state that the chat server reads and writes: name, the p
 * strings and lv levels, connection, current page, latency figures and the f packet buffer. The
 * constructor only fills in defaults, with page set to "WAITROOM", online false and connection
 * null.
 */
package chatserver;

public class Client{  
    public String name;              
    public String[] p; 
    public int[] lv;   
    public String cc;
    public String location;  
    public boolean online;
    public boolean hasplayer;
    public boolean pausegame;
    public ChatServerConnection connection;
    public String page;
    public boolean inFighting;
    public int latency;
    public int latency0;
    public int latency_min;
    public int roundTrip;
    public boolean startedgame;
    public int lag;
    public int f_pack_recv;
    public int f_pack_recv_when_leaving;
    public String[] f;
    public long[] f_time;
    public Object flock;
    public long lastread;
    
    public Client()
    {
        name = "";
        p = new String[3];
        cc = "";
        location = "";
        online = false;
        hasplayer = false;
        pausegame = false;
        connection = null;   
        page = "WAITROOM";
        inFighting = false;
        latency = 0;
        latency0 = 0;
        latency_min = 0;
        roundTrip = 0;
        lag = 0;
        f_pack_recv = -1;
        f_pack_recv_when_leaving = -1;
        f = new String[500];
        f_time = new long[500];
        lastread = 0;
        
        // lv has 30 slots; indices 0 to 2 start at 1 and the rest at 0. The three p slots start as
        // empty strings, so no slot is null.
        lv = new int[30]; 
        for (int i=0; i<3; i++)
            p[i] = ""; 
        lv[0] = 1;
        lv[1] = 1;
        lv[2] = 1;
        for (int i=3; i<lv.length; i++)
            lv[i] = 0;
        page = "WAITROOM";
        latency = 0;
        latency0 = 0;
        latency_min = 0;
        roundTrip = 0;
        lag = 0;
        // Both packet counters start at -1, which lies below every index of the 500-slot f and
        // f_time arrays.
        f_pack_recv = -1;
        // Each client gets its own monitor object here, separate from the shared locks that
        // CountThread takes.
        flock = new Object();
    }
}
