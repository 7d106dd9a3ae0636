/*
 * Checks user-entered strings against fixed formats, each method returning true or false without
 * throwing on bad text. The regex methods use String.matches, so the whole string must fit the
 * pattern. Address, port and number checks parse the value instead, turning a parse failure into
 * false.
 */
package utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public class Validation {

    /*Regular expressions for control input*/
    private static Pattern userPattern = Pattern.compile("[\\w]{4,16}");
    /**
     * A dot is required, so "12" fails while "12." and "1.5" pass.
     */
    private static Pattern decimalPattern = Pattern.compile("[\\d]+\\.([\\d]+)?");
    /**
     * Accepts one time such as "8:30" or a range such as "8:30-17:00"; digit counts are checked,
     * not hour or minute ranges.
     */
    private static Pattern timePattern = Pattern.compile("[\\d]{1,2}:[\\d]{1,2}(-[\\d]{1,2}:[\\d]{1,2})?");
    /**
     * Optional minus, digits, then an optional dot or comma with more digits, so "-10,5" and "5,"
     * both pass.
     */
    private static Pattern balancePattern = Pattern.compile("-?\\d+[\\.,]?\\d*");
    private static Pattern numericPattern = Pattern.compile("\\d+[\\.,]?\\d*");

    public static boolean isDevType( String s ){
        return s.matches("[\\w.]{0,30}");
    }
    
    public static boolean isIP(String s){
        try {
            // Resolution also accepts host names and may do a DNS lookup; the manual checks below
            // run only when it fails.
            InetAddress.getByName(s);
            return true;
        }catch(UnknownHostException e){
            if(s == null || s.trim().isEmpty() || s.length() < 7) return false;
            String[] valueArray = s.split("\\.");
            if(valueArray.length == 4){
                for (int i = 0; i < 4; i++){
                    try {
                        int prt = Integer.parseInt(valueArray[i]);
                        if (prt < 0 || prt > 255)
                            return false;
                    }catch(NumberFormatException e1){
                        return false;
                    }
                }
                return true;
            }
            if(s.charAt(0) == '[' && s.charAt(s.length()-1) == ']'){
                // The limit of -1 keeps empty groups: "[::1]" splits into "", "" and "1", giving
                // two empty groups, so this check returns false.
                String[] hex = s.substring(1, s.length()-1).split(":", -1);
                int empty = 0;
                for(int i = 0; i < hex.length; i++){
                    if (hex[i] == null || hex[i].isEmpty()){
                        empty++; continue;
                    }
                    try{
                        int n = Integer.parseInt(hex[i], 16);                
                        if (n < 0 || n > 65535) return false;
                    }catch(NumberFormatException e1){ return false; }
                }
                if(empty <= 1) return true;
            }
            return false;
        }
    }
    
    public static boolean isPort( String s ){
        try {
            int prt = Integer.parseInt(s);
            return ( prt > -1 && prt < 65536 );
        }catch(NumberFormatException e){ return false; }
    }
    
    public static boolean isComStart( String s ){
        try{
            int cs = Integer.parseInt(s);
            return cs > 0 && cs < 257;
        }catch(NumberFormatException e){ return false; }
    }
    
    public static boolean isUser( String login ) {
        // Without the underscore the pattern leaves 4 to 16 ASCII letters and digits only.
        return login.matches(userPattern.pattern()) && !login.contains("_");
    }
    
    public static boolean isUserPassword( String pswd ){
        // Passwords and device passwords follow exactly the login rule.
        return isUser(pswd);
    }

    public static boolean isDevicePass(String pass ){
        return isUser(pass);
    }

    public static boolean isTimetable( String s ){
        // An empty string is accepted, unlike the non-empty checks below.
        if (s.length() == 0) return true;
        return (s.matches(decimalPattern.pattern()) || s.matches(timePattern.pattern()));
    }
    
    public static boolean isBalance( String s ){
        if ( s.length() == 0 ) return true;
        return s.matches(balancePattern.pattern());
    }
    
    public static boolean isEncapsVer( String s ){
        try {
            // Any text Float.parseFloat accepts passes, including "1e3" and "NaN".
            Float.parseFloat(s);
            return true;
        }catch(NumberFormatException e){ return false; }
    }

}
