// Stand-in for the game's online score server, for play and tests on this machine only: a
// single-file Java program (java stubs/ScoreServer.java PORT) that listens on the loopback address
// and keeps a top-10 table in memory for as long as it runs.
//
// Each request is a POST of one exchange in the game's DataOutputStream style: a boolean (true:
// an upload follows), then for an upload the name (writeUTF) and the score (writeInt). The answer
// is the table (count, then a name and a score each, best first) and the rank the upload took,
// 1-based, or -1 when it did not enter the table or nothing was uploaded.
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
    private static final int TABLE_SIZE = 10;
    private static final List<String> names = new ArrayList<>();
    private static final List<Integer> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
                answer = answer(in);
            } catch (IOException ex) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("score server listening on " + server.getAddress());
    }

    static synchronized byte[] answer(DataInputStream in) throws IOException {
        int rank = -1;
        if (in.readBoolean()) {
            String name = in.readUTF();
            int score = in.readInt();
            // As in the game's own tables, a tie ranks above the score already there.
            int slot = 0;
            while (slot < scores.size() && score < scores.get(slot)) slot++;
            if (slot < TABLE_SIZE) {
                names.add(slot, name);
                scores.add(slot, score);
                if (scores.size() > TABLE_SIZE) {
                    names.remove(TABLE_SIZE);
                    scores.remove(TABLE_SIZE);
                }
                rank = slot + 1;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            out.writeUTF(names.get(i));
            out.writeInt(scores.get(i));
        }
        out.writeInt(rank);
        return bytes.toByteArray();
    }
}
