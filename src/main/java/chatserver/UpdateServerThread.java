/*
 * Under Main.clientlock, joins the names of online clients into a comma list and sets Main.status
 * from the page. Then, outside the lock, it sends the count, limit, status and names to the
 * lobby's update.php when Main.ckey is set. The reply is parsed but not used, and failures are
 * ignored. Main.lastUpdate is stamped either way.
 */
package chatserver;

import java.net.URLEncoder;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One run per start: reports the room to the lobby (when it has a ckey) and marks the server live
 * for UpdateServerScheduler.
 */
public class UpdateServerThread extends Thread {
    public static String pplString = "";

    public void run()
    {
        synchronized (Main.clientlock) {
            String ppl = "";
            for (Client c : Main.client)
                if (c.online) ppl += (ppl.equals("") ? "" : ",") + c.name;
            pplString = ppl;
            Main.status = Main.page.equals("FIGHTING") ? "playing" : "waiting";
        }
        // An empty ckey, meaning the lobby never registered the room, skips the report.
        if (!Main.ckey.equals("")) {
            try {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                // The request runs outside clientlock, so a slow lobby does not hold up the
                // connections.
                docBuilder.parse(Main.prefix +
                    "update.php?" +
                    "ckey=" + Main.ckey + "&" +
                    "n=" + Main.clients_n + "&" +
                    "nl=" + Main.clients_limit + "&" +
                    "status=" + Main.status + "&" +
                    "ppl=" + URLEncoder.encode(pplString, "UTF-8")
                );
            } catch (Exception e) {
            }
        }
        Main.lastUpdate = new Date().getTime();
    }
}
