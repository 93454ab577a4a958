// Stand-in for the game's rate server, written from GameRateClient's protocol. It listens on
// 127.0.0.1, keeps each device's best score with its latest name, and answers each request line
//   game_rate|device id|name|package|score|?!|!|!?|
// with one line: game_rate| then rank|name|score| for the top ten and last the asking device's own
// row, then ?!|!|!?|. Run: java rateserver.RateServer [port] (0 or none: a free port, printed).
package rateserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RateServer implements Closeable {
    private static final String END = "?!|!|!?|";
    private final ServerSocket serverSocket;
    /** device id -> {name, best score} */
    private final Map<String, String[]> players = new LinkedHashMap<>();

    public RateServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "RateServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Each connection is served on its own thread, so an idle one holds up no other. */
    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread serve = new Thread(() -> serve(socket), "RateServer connection");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter writer = new PrintWriter(s.getOutputStream(), true);
            String line = reader.readLine();
            if (line != null) writer.println(answer(line));
        } catch (IOException ignored) {
            // the client went away
        }
    }

    /** The reply to one request line, or an empty line for a request that is not one. */
    public synchronized String answer(String request) {
        String[] fields = request.split("\\|", -1);
        if (fields.length < 6 || !fields[0].equals("game_rate") || !request.endsWith(END)) return "";
        String device = fields[1];
        int score;
        try {
            score = Integer.parseInt(fields[4]);
        } catch (NumberFormatException e) {
            return "";
        }
        String[] row = players.get(device);
        int best = row == null ? score : Math.max(score, Integer.parseInt(row[1]));
        players.put(device, new String[]{fields[2], String.valueOf(best)});

        List<Map.Entry<String, String[]>> ranked = new ArrayList<>(players.entrySet());
        ranked.sort((a, b) -> Integer.parseInt(b.getValue()[1]) - Integer.parseInt(a.getValue()[1]));
        StringBuilder out = new StringBuilder("game_rate|");
        int own = 0;
        for (int i = 0; i < ranked.size(); i++) {
            String[] r = ranked.get(i).getValue();
            if (i < 10) out.append(i + 1).append('|').append(r[0]).append('|').append(r[1]).append('|');
            if (ranked.get(i).getKey().equals(device)) own = i + 1;
        }
        out.append(own).append('|').append(fields[2]).append('|').append(best).append('|');
        return out.append(END).toString();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        RateServer server = new RateServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("rate server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
