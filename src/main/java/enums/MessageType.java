package enums;

/**
 * Kinds of DeviceMessage queued for WorkerThread and WorkerAppThread.
 */
public enum MessageType {
    DATA,
    AUTHENTICATION,
    PAGEREQUEST,
    TC65SETTINGS,
    ATMSETTINGS,
    DEVICESENTINFO,
    DISPCOMMAND
}
