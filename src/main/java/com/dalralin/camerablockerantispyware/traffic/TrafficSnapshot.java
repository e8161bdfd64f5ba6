/*
 * Records sent and received byte counts once, when the object is built, either for the whole
 * device or for one uid. The per-uid constructor asks TrafficStats first. When both counts are
 * zero or below, it reads the first line of tcp_snd and tcp_rcv under /proc/uid_stat/<uid>
 * instead. The getters return only the stored values, so newer figures need a new instance.
 */
package com.dalralin.camerablockerantispyware.traffic;

import android.net.TrafficStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public class TrafficSnapshot {
    long txBytes=0;
    long rxBytes=0;
    /**
     * Package name from the per-uid constructor; stays null for device totals.
     */
    String tag=null;
    public TrafficSnapshot() {
        this.txBytes= TrafficStats.getTotalTxBytes();
        this.rxBytes= TrafficStats.getTotalRxBytes();

    }
    public TrafficSnapshot(int uid,String packageName) {
        this.txBytes= TrafficStats.getUidTxBytes(uid);
        this.rxBytes= TrafficStats.getUidRxBytes(uid);
        this.tag=packageName;
        // TrafficStats reported nothing for this uid, so try the per-uid counters in /proc
        if(txBytes<=0 && rxBytes<=0){
            readUidStats(uid);
        }
    }



    private void readUidStats(int uid){
        File file=new File("/proc/uid_stat/");
        String[] uids=file.list();
        if(uids==null){
            return;
        }
        // A uid with no entry keeps the TrafficStats values unchanged.
        if(!Arrays.asList(uids).contains(String.valueOf(uid))){
            return;
        }
        File uidDir=new File("/proc/uid_stat/"+uid);
        File fileRcv=new File(uidDir,"tcp_rcv");
        File fileSnd=new File(uidDir,"tcp_snd");
        // These defaults give a count of 0 for an empty file.
        String rcvStat="0";
        String sndStat="0";

        // If either file cannot be opened, neither line is read, so both counts become 0.
        try (BufferedReader readerRcv=new BufferedReader(new FileReader(fileRcv));
             BufferedReader readerSnd=new BufferedReader(new FileReader(fileSnd))) {
            String rcvLine=readerRcv.readLine();
            if(rcvLine!=null){
                rcvStat=rcvLine;
            }
            String sndLine=readerSnd.readLine();
            if(sndLine!=null){
                sndStat=sndLine;
            }
        } catch (IOException e) {

        }
        this.txBytes=Long.valueOf(sndStat);
        this.rxBytes=Long.valueOf(rcvStat);
    }

    public long getTxBytes(){
        return txBytes;
    }

    public long getRxBytes(){
        return rxBytes;
    }


}
