package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSTransferManager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports crashes and handled exceptions by queuing them in the transfer buffer, not by sending
 * them directly.
 */
public class MRGSCrashReports {

    /**
     * A snapshot of every live thread is always logged. A report is queued only when crash
     * reporting is enabled on the service instance.
     */
    private static void logAndSendException(Thread thread, Throwable th) {
        MRGSLog.error("[UncaughtException] " + th.getLocalizedMessage(), th);
        MRGSMap mrgsMap = new MRGSMap();
        for (Thread next : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stackTrace = next.getStackTrace();
            String stack = "";
            for (StackTraceElement stackTraceElement : stackTrace) {
                stack = stack + stackTraceElement + "\n";
            }
            MRGSMap other = new MRGSMap();
            other.addObject("name", next.getName());
            other.addObject("priority", Integer.valueOf(next.getPriority()));
            other.addObject("state", next.getState().toString());
            other.addObject("stackTrace", stack);
            mrgsMap.addObject(next.getName(), other);
        }
        MRGSLog.v(mrgsMap.toString());
        if (MRGService.getInstance().isCrashReportEnabled()) {
            StringWriter stringWriter = new StringWriter();
            th.printStackTrace(new PrintWriter(stringWriter));
            MRGSMap mrgsMap4 = new MRGSMap();
            mrgsMap4.addObject("ExceptionReason", th.getMessage());
            mrgsMap4.addObject("ExceptionBacktrace", stringWriter.toString());
            mrgsMap4.addObject("threadName", thread.getName());
            mrgsMap4.addObject("threadPriority", thread.getPriority());
            mrgsMap4.addObject("threadState", thread.getState().toString());
            mrgsMap4.addObject("otherThreads", mrgsMap);
            mrgsMap4.addObject("Reason", "UncaughtException");
            MRGSMap mrgsMap7 = new MRGSMap();
            mrgsMap7.put("GET", new MRGSMap("action", "HandleException"));
            mrgsMap7.put("POST", mrgsMap4);
            // SEND_NOW is false, so the report waits in the buffer and is not sent immediately.
            mrgsMap7.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.FALSE));
            MRGSTransferManager.addToSendingBuffer(mrgsMap7);
        }
    }

    public static void sendHandleException(String str) {
        sendHandleException(str, "UserException");
    }

    public static void subscribe(Thread thread) {
        // The default handler is captured at subscribe time, so a default handler installed later
        // is not chained.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(@NonNull Thread thread, @NonNull Throwable th) {
                MRGSCrashReports.logAndSendException(thread, th);
                // Forwarding after reporting keeps the normal crash handling. If there was no
                // default handler, nothing runs after the report.
                Thread.UncaughtExceptionHandler uncaughtExceptionHandler = defaultUncaughtExceptionHandler;
                if (uncaughtExceptionHandler != null) {
                    uncaughtExceptionHandler.uncaughtException(thread, th);
                }
            }
        });
    }

    /**
     * Unlike uncaught crashes, this is queued whatever the crash-report setting is, and without
     * SENDING_PARAMS.
     */
    public static void sendHandleException(String str, String str2) {
        MRGSMap mrgsMap = new MRGSMap();
        mrgsMap.put("GET", new MRGSMap("action", "HandleException"));
        MRGSMap mrgsMap4 = new MRGSMap();
        mrgsMap4.put("Description", str);
        mrgsMap4.put("Reason", str2);
        mrgsMap.put("POST", mrgsMap4);
        MRGSTransferManager.addToSendingBuffer(mrgsMap);
    }

}
