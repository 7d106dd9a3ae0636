/*
 * Reads and writes small text settings files, most of them under NIOServer.getAppDir() plus
 * "config/". Getters swallow IOException and fall back to a default (false, null, true or an empty
 * list), so callers can't tell a missing file from an empty one. Writers open the file with
 * FileOutputStream, replacing its contents. db.ini, ipport.ini and delivery.ini are written line
 * by line in the same order their readers read them back.
 */
package utils;

import channelserver.Ex;
import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

public class ParseFiles{
    
    public static boolean getSocketsOnStart(){
        boolean result = false;
        String fn = NIOServer.getAppDir()+"config/sockets.ini";
        try(InputStream in = new FileInputStream(new File(fn))) {
            // The file is decoded with the platform default charset, and the whole content must
            // equal "0" exactly, so "0" followed by a newline gives false.
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            String content = new String(bytes);
            result = content.equals("0");
        }catch(IOException e){}
        return result;
    }
    
    /**
     * Return string array with [0] - host, [1] - port, [2] - database name, [3] - username
     * @return string array contains  database host, port, name and username
     */
    public static String[] getDbParams(){
        String fn = NIOServer.getAppDir()+"config/db.ini";
        String[] sa = new String[4];
        // Counts stored lines; any count below four at the end turns the result into null.
        int i = 0;
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fn), "UTF-8"));){
            String str;
            do{
                str = reader.readLine();
                if (str != null){
                    // Blank lines still take a slot, and lines after the fourth are never read.
                    sa[i++] = str.trim();
                }
            }while(str != null && i < sa.length);
        }catch(IOException e){}
        if(i < sa.length)
            sa = null;
        return sa;
    }
    
    public static void rememberDbParams(String host, String port, String db, String user) {
        try {
            String fn = NIOServer.getAppDir()+"config/db.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fn), "UTF-8"))) {
                // The order here matches the slot order getDbParams reads back; a null argument is
                // written as the text "null".
                pw.println(host);
                pw.println(port);            
                pw.println(db);
                pw.println(user);
            }
        }catch(IOException e){e.printStackTrace();}        
    }
    
    public static void dumpVersion(){
        try {
            String fn = NIOServer.getAppDir()+"config/version.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fn), "UTF-8"))){
                // A failed write is silently ignored.
                pw.println(NIOServer.version);
            }
        }catch(IOException e){} 
    }
    
    /**
     * Tells whether the com0com warning should be shown
     * @return true if user should see warn and false is not
     */
    public static boolean showComWarn(){
        boolean res = true;
        String fn = NIOServer.getAppDir()+"config/showCom.ini";
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fn), "UTF-8"))) {
            // The first line, trimmed, must be exactly "+" to return true. A missing, unreadable or
            // empty file also returns true.
            String line = br.readLine();
            if (line != null) {
                res = line.trim().equals("+");
            }
        }catch(IOException e){}
        return res;
    }
    
    public static LinkedList<String> getAllowedIms(){
        // This path has no app directory prefix, so it resolves against the working directory.
        String fn = "allowedImei.ini";
        LinkedList<String> allowed = new LinkedList<>();
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fn), "UTF-8"))) {
            String str = br.readLine();
            while(str != null){
                // Lines are kept untrimmed, blank ones included; a missing file yields an empty
                // list.
                allowed.add(str);
                str = br.readLine();
            }
        }catch(IOException e){}
        return allowed;
    }
    
    /**
     * Return array of the five rule lines stored in config/ipport.ini
     * @return rule lines, or null if the file can't be read
     */
    public static String[] getRules(){
        try{
            String[] rules = new String[5];
            String fn = NIOServer.getAppDir()+"config/ipport.ini";
            try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fn), "UTF-8"))) {
                // Exactly five reads are made: when the file has fewer lines, the remaining slots
                // hold null, and lines past the fifth are ignored.
                rules[0] = br.readLine();
                rules[1] = br.readLine();
                rules[2] = br.readLine();
                rules[3] = br.readLine();
                rules[4] = br.readLine();
            }
            return rules;
        }catch(IOException e){
        }
        return null;
    }
    
    public static void rememberRulesSettings(String r0, String r1, String r2, String r3, String r4){
        try {
            String fn = NIOServer.getAppDir()+"config/ipport.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fn), "UTF-8"))) {
                pw.println(r0);
                pw.println(r1);            
                pw.println(r2);
                pw.println(r3);
                pw.println(r4);
            }
        }catch(IOException e){
            // Unlike the other writers here, a failure is logged as a warning with the stack text.
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
        }                
    }
    
    public static ArrayList<String> getConfAddresses(){
        ArrayList<String> adrs = new ArrayList<>(8);
        String fn = NIOServer.getAppDir()+"config/ports.ini";
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fn), "UTF-8"))) {
            // At most eight lines are read; blank lines are skipped but still count toward the
            // eight, so with "a", "", "b" the list is [a, b].
            for(int i = 0; i < 8; i++){
                try{
                    String str = br.readLine();
                    if (str != null)
                        str = str.trim();
                    if (str != null && !str.isEmpty())
                        adrs.add(str);
                }catch(IOException e){}
            }
        }catch(IOException e){}
        // Returns null, not an empty list, when no usable address was found.
        return adrs.isEmpty() ? null : adrs;
    }
    
    public static LinkedList<String> getDeliverySettings(){
        LinkedList<String> st = new LinkedList<>();
        String fn = NIOServer.getAppDir()+"config/delivery.ini";
        try(BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream(fn), "UTF-8"))) {
            String str = br.readLine();
            while(str != null){
                st.add(str);
                str = br.readLine();
            }
        }catch(IOException e){}
        return st;
    }
    public static void setDeliverySettings(LinkedList<String> str){
        String fn = NIOServer.getAppDir()+"config/delivery.ini";
        try(PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fn), "UTF-8"))) {                
            // The list must not be null; the for loop would throw NullPointerException, which the
            // IOException handler does not catch.
            for(String s : str){
                pw.println(s);
            }
        }catch(IOException e){}
    }
    
}
