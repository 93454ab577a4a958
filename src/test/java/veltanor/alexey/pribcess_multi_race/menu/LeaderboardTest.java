/*
 * Drives the main menu's rate table through GameRateClient. Each case starts a request with
 * connect(), ticks frames until the menu holds a new list, and checks its rows. The reply comes
 * from app.server, from a loopback ServerSocket the test opens itself, or from nowhere once the
 * server is closed. A login typed on the keyboard must travel with the next request.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import veltanor.alexey.pribcess_multi_race.AppTest;
import veltanor.alexey.pribcess_multi_race.GameRateClient;
import veltanor.alexey.pribcess_multi_race.MainActivity;
import veltanor.alexey.pribcess_multi_race.graphics.TextureCache;
import veltanor.alexey.pribcess_multi_race.util.SettingsStore;

public class LeaderboardTest extends AppTest {
    /** A new request, ticked until its answer is in the main menu. */
    List<GameRateClient.RateConnection.RateEntry> request() throws InterruptedException {
        List<GameRateClient.RateConnection.RateEntry> before = hud.menuScreen.rates;
        game.gameRateClient.connect();
        ticksUntil(() -> hud.menuScreen.rates != before);
        return hud.menuScreen.rates;
    }

    @Test
    public void theTableShowsTheRanksTheStandInComputedWithThePlayerLast() throws Exception {
        // With level_0 stored as 3, the expected table has the row from this reply with 7 at rank
        // 1, then two rows of 3 that share rank 2, with the player's row last.
        app.server.answer("game_rate|other-device|Bob|x|7|?!|!|!?|");
        SettingsStore.putInt("level_0", game, 3);
        List<GameRateClient.RateConnection.RateEntry> rates = request();
        assertEquals(3, rates.size());
        assertEquals(1, rates.get(0).id);
        assertEquals("Bob", rates.get(0).label);
        assertEquals(7, rates.get(0).value);
        assertEquals(2, rates.get(1).id);
        assertEquals(3, rates.get(1).value);
        assertEquals(2, rates.get(2).id);
        assertEquals(3, rates.get(2).value);
        // the table's "3" and the menu counter's larger "3" are two textures
        TextureCache textures = app.renderer.shapeLibrary;
        int size = app.renderer.fontSize;
        // Both textures come from one cache with the same text and colour and only the size
        // doubled, so get() must give two different ids.
        assertNotEquals(textures.new StringTexture("3", size, Color.WHITE, new float[1], size).get(),
                textures.new StringTexture("3", size * 2, Color.WHITE, new float[1], size * 2).get());
    }

    @Test
    public void aNameTypedOnTheKeyboardIsSentWithTheNextRequest() throws Exception {
        // Taps are fractions of the screen. The asserted logins trace the keys: one tap at
        // (0.0556, 0.825) and two at (0.7222, 0.895) give Ann, (0.9444, 0.895) drops the last
        // letter, and the next pair adds an upper-case N.
        ticksUntil(() -> hud.menuScreen.rates != null);
        ticks(2);
        tap(0.5f, 0.96f);
        ticks(12);
        tap(0.6f, 0.6f);
        tap(0.0556f, 0.825f);
        tap(0.7222f, 0.895f);
        tap(0.7222f, 0.895f);
        assertEquals("Ann", MainActivity.getLogin());
        tap(0.9444f, 0.895f);
        assertEquals("An", MainActivity.getLogin());
        tap(0.0556f, 0.895f);
        tap(0.7222f, 0.895f);
        assertEquals("AnN", MainActivity.getLogin());
        // After this tap the key that typed the A leaves the login at AnN, and that login is the
        // label of the new request's last row.
        tap(0.9286f, 0.965f);
        tap(0.0556f, 0.825f);
        assertEquals("AnN", MainActivity.getLogin());
        List<GameRateClient.RateConnection.RateEntry> rates = request();
        assertEquals("AnN", rates.get(rates.size() - 1).label);
    }

    @Test
    public void theReplyIsReadUpToItsFirstBadRow() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket at the end of the try makes
        // accept throw, which ends the answering loop; each connection gets one line read and one
        // reply line written.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            SettingsStore.putString("rateServer", game, "127.0.0.1:" + server.getLocalPort());
            Thread answer = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> {
                            try (Socket s = socket) {
                                new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
                                new PrintWriter(s.getOutputStream(), true).println("game_rate|1|Ann|5|x|Bob|3|3|Cy|1|?!|!|!?|");
                            } catch (Exception ignored) {
                            }
                        }).start();
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            answer.start();
            List<GameRateClient.RateConnection.RateEntry> rates = request();
            // The row after Ann's begins with x where a number stands, so only Ann's row is kept,
            // and Cy's later row is dropped too.
            assertEquals(1, rates.size());
            assertEquals("Ann", rates.get(0).label);
        }
    }

    @Test
    public void withTheServerStoppedTheMenuWorksAndTheClientOnlyLogs() throws Exception {
        ticksUntil(() -> hud.menuScreen.rates != null);
        List<GameRateClient.RateConnection.RateEntry> before = hud.menuScreen.rates;
        // With the server closed, the wait is on a Network_Log line starting with Can't. The menu
        // must then keep the same list object, log nothing under ERROR and still start play on a
        // tap.
        app.server.close();
        game.gameRateClient.connect();
        ticksUntil(() -> ShadowLog.getLogsForTag("Network_Log").stream().anyMatch(l -> l.msg.startsWith("Can't")));
        assertTrue(ShadowLog.getLogsForTag("Network_Log").stream().anyMatch(l -> l.msg.startsWith("Can't")));
        assertSame(before, hud.menuScreen.rates);
        assertEquals(0, ShadowLog.getLogsForTag("ERROR").size());
        tap(0.5f, 0.4f);
        assertSame(hud.playScreen, hud.currentScreen);
    }
}
