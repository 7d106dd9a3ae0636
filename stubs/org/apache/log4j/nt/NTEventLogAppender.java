// Stand-in for the Windows event log appender, which reload4j lacks and this machine cannot host:
// it writes each event, with its source and level, through its layout to standard error.
package org.apache.log4j.nt;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class NTEventLogAppender extends AppenderSkeleton {

    private final String source;

    public NTEventLogAppender(String source, Layout layout) {
        this.source = source;
        setLayout(layout);
    }

    @Override
    protected void append(LoggingEvent event) {
        System.err.print(source + " [" + event.getLevel() + "] " + getLayout().format(event));
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    public void close() {
        closed = true;
    }
}
