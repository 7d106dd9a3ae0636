/*
 * Lists com0com virtual serial port pairs by running setupc.exe with the argument "list" and
 * parsing its text output into pairs of COM numbers. getComs goes through runList and runSetupc to
 * runCommand, which picks the 64-bit or 32-bit tool folder from NIOServer.serv64 and collects
 * standard output. The static start number is kept apart and only read or replaced through its
 * accessors.
 */
package utils;

import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Com0Com{

    /**
     * The setter accepts any int; Validation.isComStart is what limits text input to 1 through
     * 256.
     */
    static int comStartNumber = 16;
    
    public static void setComStartNumber(int comStart){
        comStartNumber = comStart;
    }
    
    public static int getComStart(){
        return comStartNumber;
    }
    
    public static ArrayList<int[]> getComs() throws IOException{
        String list = runList();
        ArrayList<int[]> lst = new ArrayList<int[]>();
        if (list != null){
            String[] split = list.split("CNC");
            // Segments are taken in pairs from index 1, so split[0], the text before the first
            // "CNC", is skipped, and a trailing unpaired segment is ignored.
            for (int i = 1; i + 1 < split.length; i+=2){
                if(split[i].indexOf(" PortName") >= 0){
                    //Lets get ports
                    int pt0 = Integer.parseInt( split[ i ].substring( split[ i ].indexOf("=COM") + 4, split[ i ].indexOf(',') ));
                    // The number is the text from four characters past "=COM" up to the first
                    // comma, so a segment holding "=COM16," yields 16.
                    int pt1 = Integer.parseInt( split[ i + 1 ].substring( split[ i + 1 ].indexOf("=COM") + 4, split[ i + 1 ].indexOf(',') ));
                    lst.add( new int[]{ pt0, pt1 });
                }
            }
        }
        return lst;
    }
    
    //Returns null if the command produced no output
    private static String runList() throws IOException{
        return runSetupc("list");
    }
    
    private static String runSetupc(String param) throws IOException{
        return runCommand(param, "setupc.exe");
    }
    
    private static String runCommand(String param, String cms) throws IOException{
        ProcessBuilder proc;
        if(NIOServer.serv64){
            // The relative path resolves against the working directory; if the tool can't be
            // launched, start throws IOException, which reaches getComs' caller.
            proc =  new ProcessBuilder("com0com64\\"+cms, param);
        }else{
            proc = new ProcessBuilder("com0com32\\"+cms, param);
        }
        Process process = proc.start();
        InputStream conIn = process.getInputStream();
        StringBuilder out = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conIn))) {
            char[] buf = new char[10000];
            // After a one-second wait, the output is read to its end, however it arrives.
            try{ Thread.sleep(1000); }catch(InterruptedException e){}
            int res;
            while ((res = br.read(buf)) > 0)
                out.append(buf, 0, res);
        } finally {
            process.getErrorStream().close();
            process.getOutputStream().close();
        }
        // An empty stream gives null, which getComs treats as no ports.
        if(out.length() < 1)
            return null;
        return out.toString();
    }
}
