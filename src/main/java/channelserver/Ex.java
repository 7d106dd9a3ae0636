package channelserver;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Ex {

    /**
     * The stack trace of t as a String, for the log calls.
     */
    public static String stack(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
