package unnamed;

import java.util.Vector;

/**
 * Prints messages with a severity tag and keeps a rolling history of INFO, WARN and ERROR lines.
 * The level is static, so each new Logger overwrites it for every instance; only debug output
 * checks it, printing when the level is 0 or below. Severity -1 marks indented continuation lines
 * for exception details.
 */
public final class Logger {
    private static final int DEBUG = 0;
    private static final int INFO = 1;
    private static final int WARN = 2;
    private static final int ERROR = 3;
    public static int level;
    public static Vector history=new Vector();

    /**
     * The name is not stored; only the level is applied, globally.
     */
    public Logger(String loggerName,int level){
        this.setLevel(level);
        
    }
    public final void info(String message) {
        log(message, INFO);
    }

    /**
     * The exception goes out as a second, untagged line at severity -1.
     */
    public final void info(String message, final Throwable e) {
        log(message, INFO);
        log("Exception: " + e, -1);
    }

    public final void log(String message) {
        debug(message);
    }

    public final void debug(String message) {
        if (isDebugEnabled()) {
            log(message, DEBUG);
        }
    }

    public final void warn(String message) {
        log(message, WARN);
    }

    public final void logException(String message, final Throwable e) {
        log(message, ERROR);
        log("Exception: " + e, -1);
        log("Message: " + e.getMessage(), -1);
    }

    public final void error(String message) {
        log(message, ERROR);
    }

    public final void error(String message, final Throwable e) {
        logException(message, e);
    }

    private static boolean isDebugEnabled() {
        if (level<=0) {
            return true;
        }
        return false;
    }
    private static void setLevel(int i_level) {
        level=i_level;
    }

    /**
     * Unknown severities still print with an "[UNKNO]" tag.
     */
    private static void log(String message, int severity) {
        String msg;
        switch (severity) {
            case INFO:
                msg = "[INFO]  " + message;
                break;
            case WARN:
                msg = "[WARN]  " + message;
                break;
            case ERROR:
                msg = "[ERROR] " + message;
                break;
            case -1:
                msg="        "+message;
                break;
            case DEBUG:
                msg = "[DEBUG] " + message;
                break;
            default:
                msg = "[UNKNO] " + message;
                break;
        }
        // Keep the last 30 non-debug messages
        if(severity>0){
            history.addElement(msg);
            if(history.size()>30){
                history.removeElementAt(0);
            }
        }
        System.out.println(msg);
    }
    /**
     * Copies the history oldest first; the array has at most 30 entries.
     */
    public final String[] getLines() {
        String[] lines = new String[history.size()];
        for(int i=0;i<history.size();i++){
            lines[i]=(String)history.elementAt(i);
        }
        return lines;
    }
}
