/*
 * Drives the game clock: a high-priority loop calls MyApplication.onTimerTick about every 30 ms
 * until it is interrupted or replaced as MyApplication.timerThread. Errors from a tick are logged
 * and the loop goes on; an interrupt during sleep ends it.
 */
package veltanor.alexey.pribcess_multi_race;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class GameTimerThread extends Thread {
    private final String threadName;

    public GameTimerThread() {
        this.threadName = "gameControl/MyTimerThread";
        setName(threadName);
        setPriority(Thread.NORM_PRIORITY + 4);
    }

    @Override
    public void run() {
        Log.d("MyTimer", "started");
        while (!isInterrupted()) {
            try {
                long time = System.currentTimeMillis();
                // Lets a new timer thread take over: the old one exits on its next pass.
                if(MyApplication.getInstance().timerThread != this){
                    return;
                }
                try {
                    MyApplication.getInstance().onTimerTick();
                }catch (Exception | Error error) {
                    MyApplication.getInstance().getLogger().logExceptionInThread(error, this.threadName);
                }
                // Sleeps only what is left of the 30 ms frame: a 12 ms tick sleeps 18 ms, and a 40
                // ms tick gives -10, which TimeUnit.sleep treats as no wait.
                int delay = 30 - (int) (System.currentTimeMillis() - time);
                if(delay > 30){
                    delay = 30;
                }
                TimeUnit.MILLISECONDS.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            catch (Throwable e){
                MyApplication.getInstance().getLogger().logException(e);
            }
        }
        super.run();
        Log.d("MyTimer", "end");
    }
}
