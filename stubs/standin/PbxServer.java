// Stand-in for the PBX the softphone registers with: a SIP registrar and call relay over loopback UDP.
// OPTIONS: 200 with X-MPR-ID. REGISTER: 200 for a configured extension, 404 for any other user.
// INVITE to a registered extension is relayed to it; everything else with that Call-ID is relayed between
// the two legs. No auth, no TCP/TLS, no media.
// Run: java -cp target/classes standin.PbxServer <port> <mprId|-> <ext1,ext2,...>
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

public class PbxServer {
    private final int port;
    private final String mprId;
    private final Set<String> extensions;
    private final Map<String, InetSocketAddress> bindings = new ConcurrentHashMap<>();
    private final Map<String, InetSocketAddress[]> calls = new ConcurrentHashMap<>(); // Call-ID -> {caller, callee}
    private final List<String> received = new ArrayList<>();
    private DatagramSocket socket;
    private Thread thread;

    public PbxServer(int port, String mprId, String... extensions) {
        this.port = port;
        this.mprId = mprId;
        this.extensions = Set.copyOf(Arrays.asList(extensions));
    }

    public synchronized void start() throws IOException {
        DatagramSocket sock = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        socket = sock;
        thread = new Thread(() -> {
            byte[] buf = new byte[65535];
            while (!sock.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(p);
                } catch (IOException e) {
                    return;
                }
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                try {
                    handle(text, (InetSocketAddress) p.getSocketAddress());
                } catch (RuntimeException e) {
                    System.err.println("PBX: dropped a malformed message: " + e);
                }
            }
        }, "pbx");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized int getPort() {
        return socket == null ? port : socket.getLocalPort();
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
    }

    /** Every datagram text received so far, in order. */
    public List<String> receivedMessages() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(String text, InetSocketAddress src) {
        synchronized (received) {
            received.add(text);
        }
        String[] lines = text.split("\r\n\r\n", 2)[0].split("\r\n");
        String callId = header(lines, "Call-ID");
        boolean request = !lines[0].startsWith("SIP/2.0");
        String method = lines[0].split(" ")[0];
        if (request && !calls.containsKey(callId)) {
            if (method.equals("OPTIONS")) {
                reply(lines, src, 200, "OK", mprId == null ? "" : "X-MPR-ID: " + mprId + "\r\n");
                return;
            }
            if (method.equals("REGISTER")) {
                register(lines, src);
                return;
            }
            if (method.equals("INVITE")) {
                InetSocketAddress callee = bindings.get(user(lines[0].split(" ")[1]));
                if (callee == null) {
                    reply(lines, src, 404, "Not Found", "");
                    return;
                }
                calls.put(callId, new InetSocketAddress[] {src, callee});
                // The INVITE is forwarded unchanged: unlike an RFC 3261 proxy, no Via header is
                // added and Max-Forwards is not decremented, so responses find their way back
                // through the calls table rather than through Via.
                send(text, callee);
                return;
            }
        }
        InetSocketAddress[] legs = calls.get(callId);
        if (legs != null) send(text, src.equals(legs[0]) ? legs[1] : legs[0]);
        else if (request && !method.equals("ACK")) reply(lines, src, 481, "Call/Transaction Does Not Exist", "");
    }

    private void register(String[] lines, InetSocketAddress src) {
        String user = user(uri(header(lines, "To")));
        if (user.isEmpty()) user = user(uri(header(lines, "From")));
        if (!extensions.contains(user)) {
            reply(lines, src, 404, "Not Found", "");
            return;
        }
        // Only the Expires header counts, defaulting to 3600; an expires parameter on the Contact
        // is ignored here, though an RFC 3261 registrar uses it ahead of the header.
        String expires = header(lines, "Expires").isEmpty() ? "3600" : header(lines, "Expires");
        if (Integer.parseInt(expires) == 0) bindings.remove(user);
        else bindings.put(user, src);
        // The 200 echoes only this request's Contact, where RFC 3261 has the registrar list every
        // current binding of the address-of-record.
        String contact = header(lines, "Contact");
        reply(lines, src, 200, "OK", (contact.isEmpty() ? "" : "Contact: " + contact + "\r\n") + "Expires: " + expires + "\r\n");
    }

    private void reply(String[] lines, InetSocketAddress to, int code, String reason, String extra) {
        StringBuilder b = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
        for (String line : lines) {
            String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim() : "";
            if (name.equalsIgnoreCase("To") && !line.contains(";tag=")) {
                b.append(line).append(";tag=").append(Long.toHexString(ThreadLocalRandom.current().nextLong())).append("\r\n");
            } else if (name.matches("(?i)Via|From|To|Call-ID|CSeq")) {
                b.append(line).append("\r\n");
            }
        }
        send(b.append(extra).append("Content-Length: 0\r\n\r\n").toString(), to);
    }

    private void send(String text, InetSocketAddress to) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException e) {
            System.err.println("PBX: cannot send to " + to + ": " + e);
        }
    }

    private static String header(String[] lines, String name) {
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) return lines[i].substring(colon + 1).trim();
        }
        return "";
    }

    private static String uri(String header) {
        int a = header.indexOf('<'), b = header.indexOf('>', a + 1);
        return a >= 0 && b > a ? header.substring(a + 1, b) : header.split(";")[0].trim();
    }

    /** "sip:102@host:port" -> "102"; "" when the URI has no user part. */
    private static String user(String uri) {
        int colon = uri.indexOf(':'), at = uri.indexOf('@');
        return colon >= 0 && at > colon ? uri.substring(colon + 1, at) : "";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: PbxServer <port> <mprId|-> <ext1,ext2,...>");
            System.exit(2);
        }
        PbxServer pbx = new PbxServer(Integer.parseInt(args[0]), "-".equals(args[1]) ? null : args[1], args[2].split(","));
        pbx.start();
        System.out.println("PBX on udp 127.0.0.1:" + pbx.getPort() + ", MPR-ID " + args[1] + ", extensions " + args[2]);
        pbx.thread.join();
    }
}
