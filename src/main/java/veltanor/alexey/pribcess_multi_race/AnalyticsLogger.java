/*
 * Queues analytics hits from any thread and sends them to Google Analytics a few at a time.
 * logScreen, logEvent and logExceptionInThread append to three queues under one lock and also
 * write to logcat straight away. flush creates the tracker once MainActivity.trackingId is set,
 * then sends at most one error, one event and one screen view per call, in that order. Until the
 * tracking id is known, hits just accumulate.
 */
package veltanor.alexey.pribcess_multi_race;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

public class AnalyticsLogger {
    /**
     * Guards the three queues and the tracker; both the logging methods and flush synchronize on
     * it.
     */
    private final Object lock = new Object();
    /**
     * Each entry is {category, action}.
     */
    private final LinkedList<String[]> pendingEvents = new LinkedList<>();
    private final LinkedList<String> pendingScreens = new LinkedList<>();
    private final LinkedList<String[]> pendingErrors = new LinkedList<>();
    private Tracker tracker;
    void flush(){
        synchronized (lock) {
            try {
                // Tracker creation is retried on every flush until trackingId is non-null, so hits
                // logged before then are kept and sent later.
                if (tracker == null && MainActivity.trackingId != null) {
                    tracker = GoogleAnalytics.getInstance(MyApplication.getContext()).newTracker(MainActivity.trackingId);
                }
                if (tracker != null) {
                    // Only the head of each queue goes out per call, so a backlog of five events
                    // needs five flush calls to drain.
                    if (!pendingErrors.isEmpty()) {
                        String[] errorPair = pendingErrors.pollFirst();
                        tracker.send(new HitBuilders.EventBuilder().setCategory(errorPair[0]).setAction(errorPair[1]).build());
                    }
                    if (!pendingEvents.isEmpty()) {
                        String[] eventPair = pendingEvents.pollFirst();
                        tracker.send(new HitBuilders.EventBuilder().setCategory(eventPair[0]).setAction(eventPair[1]).build());
                    }
                    if (!pendingScreens.isEmpty()) {
                        String screen = pendingScreens.pollFirst();
                        tracker.setScreenName(screen);
                        tracker.send(new HitBuilders.ScreenViewBuilder().build());
                    }
                }
            }
            catch (Throwable e){
                // A failure while sending is printed and swallowed; the hit was already polled and
                // is not put back.
                e.printStackTrace();
            }
        }
    }


    public void logScreen(String name) {
        synchronized (lock) {
            pendingScreens.add(name);
        }
        // The logcat write happens outside the lock.
        Log.d("SCREEN", name);
    }

    public void logEvent(String category, String eventName) {
        synchronized (lock) {
            pendingEvents.add(new String[]{category, eventName});
        }
        Log.d(category, eventName);
    }


    public void logException(Throwable throwable) {
        logExceptionInThread(throwable, Thread.currentThread().getName());
    }

    public void logExceptionInThread(Throwable throwable, String threadName) {
        // Builds one text report: a header with the thread name, an optional version line, then
        // the stack trace.
        String str = "Exception|Error in thread: " + threadName + "\n";
        String version = null;
        try {
            PackageInfo packageInfo = MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0);
            version = "Version: " + " " + packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (version != null) {
            str += "appVersion:" + version + "\n";
        }
        if (throwable != null) {
            throwable.printStackTrace();
            StringWriter errors = new StringWriter();
            throwable.printStackTrace(new PrintWriter(errors));
            // With a cause chain, only the text from the first "Caused by" onward is kept; without
            // one indexOf gives -1, and max(0, -1) keeps the whole trace.
            int causeIndex = errors.toString().indexOf("Caused by");
            causeIndex = Math.max(0, causeIndex);
            str += errors.toString().substring(causeIndex);
        }
        Log.e("ERROR", str);
        synchronized (lock) {
            // Errors are sent with category "ERROR" and the whole report as the action.
            pendingErrors.add(new String[]{"ERROR", str});
        }
    }
}
