/*
 * Queues background threads and starts them in FIFO order, with at most four running at once.
 * enqueueThread only creates and queues a thread. Each pump call drops dead threads from the
 * active list and starts at most one queued thread. stopAll clears the queue and interrupts the
 * running threads. The queue is static and shared; the active list belongs to one instance.
 */
package veltanor.alexey.pribcess_multi_race;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.RejectedExecutionException;

public class ThreadScheduler {
    private static final LinkedList<Thread> pendingThreads = new LinkedList<>();
    private ArrayList<Thread> activeThreads = new ArrayList<>();
    public static Thread enqueueThread(final Runnable runnable) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A throwable from the task is logged here instead of reaching the thread's
                    // default handler.
                    runnable.run();
                }
                catch (Throwable e){
                    MyApplication.getInstance().getLogger().logException(e);
                }
            }
        });
        synchronized (pendingThreads) {
            pendingThreads.add(thread);
        }
        return thread;
    }
    private void removeFinishedThreads(){
        // The queue's monitor also guards activeThreads.
        synchronized (pendingThreads) {
            for (int i = activeThreads.size() - 1; i >= 0; i--) {
                if (!activeThreads.get(i).isAlive()) {
                    activeThreads.remove(i);
                }
            }
        }
    }

    private void startNextThread(){
        // Four alive threads hold the queue back until a later pump finds one finished.
        if(!pendingThreads.isEmpty() && activeThreads.size() < 4){
            Log.d("TMP", "_Interface. !allRunnables.isEmpty()");
            Thread nextThread = null;
            try{
                synchronized (pendingThreads) {
                    // Peeks instead of removing so the thread stays queued until start returns.
                    nextThread = pendingThreads.getFirst();
                }
            }catch (NoSuchElementException e){
                e.printStackTrace();
            }
            if(nextThread != null){
                try {
                    synchronized (pendingThreads) {
                        activeThreads.add(nextThread);
                        nextThread.start();
                        pendingThreads.removeFirst();
                    }
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void stopAll() {
        synchronized (pendingThreads) {
            try {
                pendingThreads.clear();
                for (int i = activeThreads.size() - 1; i >= 0; i--) {
                    // Interrupt only asks tasks to stop; RateConnection, for one, checks
                    // isInterrupted between steps. Stopped threads stay in activeThreads until a
                    // later pump finds them dead.
                    activeThreads.get(i).interrupt();
                }
            }
            catch (Throwable e){
                MyApplication.getInstance().getLogger().logException(e);
            }
            pendingThreads.clear();
        }
    }

    void pump(){
        removeFinishedThreads();
        startNextThread();
    }
}
