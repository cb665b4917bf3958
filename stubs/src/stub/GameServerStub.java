package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's server: a plain local HTTP server on 127.0.0.1, not the real one.
 * The game reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
 * so requests arrive with absolute URIs and are matched on their path only.
 * GET .../download/sony/k700_version.txt answers the version as raw bytes; POST .../gamedb/GameServer
 * carries one writeUTF request, "code_field_..._pin", handed to the handler registered for its code.
 *
 * Run: java stub.GameServerStub [port] [--version X.Y.Z]
 */
public class GameServerStub {
    /** One request kind: the fields of the request split on "_"; returns a String (sent with
     * writeUTF) or a byte[] (sent as it is). */
    public interface Handler {
        Object handle(String[] fields) throws IOException;
    }

    public static final String CURRENT_VERSION = "1.0.0";

    private final HttpServer server;
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    public volatile String version = CURRENT_VERSION;
    /** The last request received, for the log. */
    public volatile String lastRequest;

    public GameServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public GameServerStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers the handler of a request code such as "200" or "700_704". */
    public void register(String code, Handler handler) {
        handlers.put(code, handler);
    }

    /** Registers the handler unless another area already answers this code. */
    public void registerIfAbsent(String code, Handler handler) {
        handlers.putIfAbsent(code, handler);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        try {
            if (path.endsWith("/download/sony/k700_version.txt")) {
                body = version.getBytes(StandardCharsets.US_ASCII);
            } else if (path.endsWith("/gamedb/GameServer") && "POST".equals(ex.getRequestMethod())) {
                String request = new DataInputStream(ex.getRequestBody()).readUTF();
                lastRequest = request;
                System.out.println("stub <- " + request);
                Object reply = dispatch(request);
                body = reply instanceof byte[] ? (byte[]) reply : utf((String) reply);
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        } catch (World.SessionException e) {
            body = utf(World.error(9999, "您的帐号已在另一台机器登陆"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            body = utf("0:1:0:" + e);
        }
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Finds the handler of the longest registered code that prefixes the request. */
    Object dispatch(String request) throws IOException {
        String[] fields = request.split("_", -1);
        for (int n = Math.min(3, fields.length); n > 0; n--) {
            StringBuilder code = new StringBuilder(fields[0]);
            for (int i = 1; i < n; i++) {
                code.append('_').append(fields[i]);
            }
            Handler h = handlers.get(code.toString());
            if (h != null) {
                return h.handle(fields);
            }
        }
        return "0:1:0:unknown request";
    }

    public static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(s);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = 18080;
        String version = CURRENT_VERSION;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--version")) {
                version = args[++i];
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        GameServerStub stub = new GameServerStub(port);
        stub.version = version;
        new World(stub);
        stub.start();
        System.out.println("stand-in game server on 127.0.0.1:" + stub.port() + ", version " + version);
    }
}
