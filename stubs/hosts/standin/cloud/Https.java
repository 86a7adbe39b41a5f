/*
 * Stand-in: the web front of the vendor's cloud. A small HTTP/1.1 server over TLS, one request per
 * connection (the app sends "Connection: close"), that writes header names exactly as given: the
 * app reads its session cookie only under "Set-Cookie", which the JDK's own HttpServer re-spells.
 */
package standin.cloud;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

final class Https {

    /** What the server answers: status, content type, body and an optional cookie to set. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final String cookie;

        Reply(int status, String type, byte[] body, String cookie) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.cookie = cookie;
        }
    }

    /** Handles one request; header names in the map are compared ignoring case. */
    interface Handler {
        Reply handle(String method, String path, Map<String, String> headers, byte[] body);
    }

    private final SSLServerSocket socket;
    private final Handler handler;

    Https(String keystore, String address, int port, Handler handler) throws IOException {
        this.handler = handler;
        try (InputStream in = new FileInputStream(keystore)) {
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, pass);
            // The first provider's TLS: under Robolectric that is Conscrypt, whose EC parameters
            // the JDK's own TLS cannot initialise with.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            socket = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port), 50);
        Thread t = new Thread(this::accept, "cloud-https");
        t.setDaemon(true);
        t.start();
    }

    void close() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "cloud-request");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed, or a failed handshake of one client
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            InputStream in = c.getInputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0)
                    headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
            }
            String length = headers.get("Content-Length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
            for (int n = 0; n < body.length; ) {
                int r = in.read(body, n, body.length - n);
                if (r < 0)
                    throw new IOException("short body");
                n += r;
            }
            Reply reply = request.length < 2 ? new Reply(400, "text/plain", new byte[0], null)
                    : handler.handle(request[0], request[1], headers, body);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status)
                    .append(reply.status == 200 ? " OK" : reply.status == 403 ? " Forbidden"
                            : reply.status == 404 ? " Not Found" : " Bad Request")
                    .append("\r\nContent-Type: ").append(reply.type)
                    .append("\r\nContent-Length: ").append(reply.body.length)
                    .append("\r\nConnection: close\r\n");
            if (reply.cookie != null)
                head.append("Set-Cookie: ").append(reply.cookie).append("\r\n");
            OutputStream out = c.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no HTTP; nothing to answer
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            if (ch < 0)
                throw new IOException("end of stream");
            if (ch != '\r')
                b.write(ch);
        }
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
