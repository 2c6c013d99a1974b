/*
 * Collects crash and handled-error reports and queues them as HandleException requests on the
 * shared transfer sending buffer. subscribe wraps a thread's uncaught-exception path so that
 * logAndSendException runs first and the previously installed default handler runs afterwards.
 * logAndSendException always logs the crash plus a snapshot of every live thread, but queues a
 * report only when crash reporting is enabled on the service. The sendHandleException overloads
 * queue a description and reason with no enabled check.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSTransferManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MRGSCrashReports {

    /**
     * Builds one entry per live thread, keyed by thread name, holding that thread's frames joined
     * one per line, so the report shows what every other thread was doing at the moment of the
     * crash.
     */
    private static void logAndSendException(Thread thread, Throwable throwable) {
        MRGSLog.error("[UncaughtException] " + throwable.getLocalizedMessage(), throwable);
        MRGSMap otherThreads = new MRGSMap();
        for (Thread otherThread : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stackTrace = otherThread.getStackTrace();
            String stack = "";
            for (StackTraceElement stackTraceElement : stackTrace) {
                stack = stack + stackTraceElement + "\n";
            }
            MRGSMap threadInfo = new MRGSMap();
            threadInfo.addObject("name", otherThread.getName());
            threadInfo.addObject("priority", otherThread.getPriority());
            threadInfo.addObject("state", otherThread.getState().toString());
            threadInfo.addObject("stackTrace", stack);
            otherThreads.addObject(otherThread.getName(), threadInfo);
        }
        MRGSLog.v(otherThreads.toString());
        // The thread snapshot is logged before this check, so it reaches the log even when reports
        // are switched off.
        if (MRGService.getInstance().isCrashReportEnabled()) {
            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));
            MRGSMap post = new MRGSMap();
            post.addObject("ExceptionReason", throwable.getMessage());
            post.addObject("ExceptionBacktrace", stringWriter.toString());
            post.addObject("threadName", thread.getName());
            post.addObject("threadPriority", thread.getPriority());
            post.addObject("threadState", thread.getState().toString());
            post.addObject("otherThreads", otherThreads);
            post.addObject("Reason", "UncaughtException");
            MRGSMap request = new MRGSMap();
            request.put("GET", new MRGSMap("action", "HandleException"));
            request.put("POST", post);
            // Unlike sendHandleException, the crash request carries SEND_NOW set to false.
            request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.FALSE));
            MRGSTransferManager.addToSendingBuffer(request);
        }
    }

    public static void sendHandleException(String description) {
        sendHandleException(description, "UserException");
    }

    public static void subscribe(Thread thread) {
        // The default handler is read once, when subscribe runs; a default installed later is not
        // forwarded to by this wrapper.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
                MRGSCrashReports.logAndSendException(thread, throwable);
                // Forwarding keeps the platform's normal crash handling after the report is
                // queued; when no default exists, nothing runs after logging.
                if (defaultUncaughtExceptionHandler != null) {
                    defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public static void sendHandleException(String description, String reason) {
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "HandleException"));
        MRGSMap post = new MRGSMap();
        post.put("Description", description);
        post.put("Reason", reason);
        request.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }

}
