/*
 * Exchanges score data with a rate server over a plain TCP socket. connect replaces any earlier
 * RateConnection. Each RateConnection queues one background task with ThreadScheduler that opens
 * the socket and sends one "game_rate|..." line with device id, login, package name and score. The
 * task then reads one reply line, parses it into RateEntry records and hands them to the menu
 * screen. A new connection interrupts the previous task's thread, and the task checks for
 * interruption between steps so an old reply is not shown.
 */
package veltanor.alexey.pribcess_multi_race;

import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import veltanor.alexey.pribcess_multi_race.util.SettingsStore;

public class GameRateClient {
    private RateConnection connection;
    private String serverHost = "203.0.113.10";
    private int serverPort = 36487;

     Thread connectThread;

    GameRateClient() {
    }

    /**
     * The id is worked out once and cached in settings. Without a usable ANDROID_ID (missing or
     * under 7 chars) two random numbers below 100000000 are joined as text, e.g. 12345678 and 9
     * give "123456789".
     */
    private String getDeviceId() {
        String deviceId = SettingsStore.getString("device_id", MyApplication.getContext());
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(MyApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null || deviceId.length() < 7) {
                deviceId = "" + ((int) (Math.random() * 100000000)) + ((int) (Math.random() * 100000000));
            }
            SettingsStore.putString("device_id", MyApplication.getContext(), deviceId);
        }
        return deviceId;
    }

    public void connect() {
        // Closing the old socket makes a read blocked in the old task fail; readRates then gets
        // null and returns.
        if (connection != null) {
            connection.close();
        }
        connection = new RateConnection();
    }

    public class RateConnection {
        private BufferedReader reader;
        private PrintWriter writer;
        private Socket socket;

        public RateConnection() {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i("Network_Log", "GameRatesDawnloader started");
                        openSocket();
                        // openSocket catches IOException and leaves reader and writer null, so a
                        // failed connect ends here quietly.
                        if (RateConnection.this.reader == null || writer==null) {
                            return;
                        }
                        if(Thread.currentThread().isInterrupted()){
                            return;
                        }
                        Log.i("Network_Log", "GameRatesDawnloader Socket connection created");
                        sendRequest();
                        if(Thread.currentThread().isInterrupted()){
                            return;
                        }
                        Log.i("Network_Log", "GameRatesDawnloader sendRequest");
                        readRates();
                        Log.i("Network_Log", "GameRatesDawnloader ends");
                    }catch (Exception | Error error) {
                        MyApplication.getInstance().getLogger().logExceptionInThread(error, "Exception in GameRatesDawnloader run");
                    } finally {
                        // The socket is closed on every path, early returns and errors included.
                        close();
                    }
                }
            };
            // connectThread only tracks the newest task; the previous one is interrupted.
            if(GameRateClient.this.connectThread!=null){
                GameRateClient.this.connectThread.interrupt();
            }
            GameRateClient.this.connectThread = ThreadScheduler.enqueueThread(task);
        }

        private void close(){
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void sendRate(String dataStr){
            if (writer != null) {
                // Each message is one line framed by the "game_rate|" prefix and a fixed
                // terminator token, which readRates also expects in the reply.
                writer.println("game_rate|" + dataStr + "|?!|!|!?|");
            }
        }
        private void readRates(){
            if(reader==null){
                return;
            }
            String string = null;
            try {
                string = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The reply must contain the same terminator token; otherwise it is ignored and the
            // menu keeps its old rates.
            if (string == null || !string.contains("|?!|!|!?|")) {
                return;
            }
            // Drops everything up to the first "|", leaving "id|name|score|id|name|score|...".
            string = string.substring(string.indexOf("|") + "|".length());

            List<RateEntry> entries = new ArrayList<>(11);
            // Parses triples until one is cut short or has a non-numeric id or score, keeping the
            // rows parsed so far. Example: "7|Ann|120|8|Bob|95|?!|!|!?|" gives (7,120,Ann) and
            // (8,95,Bob); the next id "?!" fails parseInt and ends the loop.
            while (string.contains("|")) {
                String idStr = string.substring(0, string.indexOf("|"));
                string = string.substring(string.indexOf("|") + "|".length());
                if (!string.contains("|")) {
                    break;
                }
                String name = string.substring(0, string.indexOf("|"));
                string = string.substring(string.indexOf("|") + "|".length());
                if (!string.contains("|")) {
                    break;
                }
                String score = string.substring(0, string.indexOf("|"));
                string = string.substring(string.indexOf("|") + "|".length());
                try {
                    entries.add(new RateEntry(Integer.parseInt(idStr), Integer.parseInt(score), name));
                }
                catch(Exception exception){
                    break;
                }
            }
            // An interrupt means a newer connection is running, so its result is the one to show.
            if(Thread.currentThread().isInterrupted()){
                return;
            }
            MyApplication.getInstance().getMeshView().renderer.hud.menuScreen.setRates(entries);
        }

        private void sendRequest(){
            // Request fields are device id, login, package name and score, joined by "|".
            String out = "";
            out += getDeviceId();
            out += "|";
            out += MainActivity.getLogin();
            out += "|";
            out += MyApplication.getContext().getPackageName();
            out += "|";
            out += MainActivity.getScore();

            sendRate(out);
        }

        private void openSocket(){
            try {

                // The setting "rateServer" (host:port), when present, replaces the fixed address.
                String address = SettingsStore.getString("rateServer", MyApplication.getContext());
                String host = address == null ? serverHost : address.substring(0, address.lastIndexOf(':'));
                int port = address == null ? serverPort : Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
                socket = new Socket(InetAddress.getByName(host), port);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // Auto-flush is on, so the line from sendRate is sent as soon as println returns.
                writer = new PrintWriter(socket.getOutputStream(), true);
            } catch (IOException e) {
                Log.e("Network_Log", "Can't create connection");
            }
        }

        /**
         * One parsed reply row: id, numeric score and display label.
         */
        public class RateEntry {
            public int id;
            public int value;
            public String label;
            public RateEntry(int id, int value, String label) {
                this.id = id;
                this.value = value;
                this.label = label;
            }
        }
    }

}
