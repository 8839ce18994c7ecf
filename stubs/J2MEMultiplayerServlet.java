/*
 * Stand-in for the studio's J2MEMultiplayerServlet, the game's server, which is not rebuilt here.
 * It keeps high scores, chat players and chat messages in memory and answers the commands that
 * PokerSolitaire and ChatScreen send through HttpUtil: each request is a POST to ?c=<command>
 * whose body is strings written with DataOutputStream.writeUTF; the reply is text lines.
 * Run: java stubs/J2MEMultiplayerServlet.java PORT (it listens on localhost).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class J2MEMultiplayerServlet {

    private final List<String[]> scores = new ArrayList<>();
    private final Set<String> players = new HashSet<>();
    private final List<String> messages = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Starts the stand-in on localhost at port (0 takes a free one). */
    public static HttpServer start(int port) throws IOException {
        J2MEMultiplayerServlet servlet = new J2MEMultiplayerServlet();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", servlet::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
        List<String> data = new ArrayList<>();
        while (in.available() > 0)
            data.add(in.readUTF());
        byte[] reply = String.join("\n", answer(query == null ? "" : query.substring(query.indexOf('=') + 1), data))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** data: version, name, title, then the command's own values. */
    private synchronized List<String> answer(String command, List<String> data) {
        List<String> lines = new ArrayList<>();
        String name = data.size() > 1 ? data.get(1) : "";
        switch (command) {
            case "ss":
                scores.add(new String[]{name, data.get(4)});
                lines.add("ok");
                break;
            case "s":
                scores.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
                for (String[] score : scores)
                    lines.add(score[0] + " " + score[1]);
                break;
            case "l":
                String unique = name;
                for (int i = 2; players.contains(unique); i++)
                    unique = name + i;
                players.add(unique);
                lines.add(unique);
                break;
            case "lo":
                players.remove(name);
                lines.add("ok");
                break;
            case "c":
                if (data.size() > 4)
                    messages.add(name + ": " + data.get(4));
                // a first line, then the messages newer than lastId, newest first, as "id text"
                lines.add("ok");
                for (int id = messages.size(); id > Integer.parseInt(data.get(3)); id--)
                    lines.add(id + " " + messages.get(id - 1));
                break;
            default:
                lines.add("unknown command");
        }
        return lines;
    }
}
