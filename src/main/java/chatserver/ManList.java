/*
 * One entry of the 24-slot man list; a new entry is empty, unassigned with cid and con at -1, on
 * team 0 and with rand set.
 */
package chatserver;

public class ManList {
    public int cid=-1;
    public int con=-1;
    public int team=0;
    public int lv=1;
    public String charid="";
    public boolean rand=false;
    public boolean exist=false;
    public int commander = -1;

    public ManList(){
        this.charid="";
        this.rand=true;
        this.cid=-1;
        this.con=-1;
        this.team=0;
        this.exist=false;
    }
}
