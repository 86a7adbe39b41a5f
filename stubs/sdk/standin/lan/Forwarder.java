/*
 * Stand-in: the local end of a P2P tunnel (TUTK, WeiWei and IoTC port mappings). It listens on
 * 127.0.0.1:<local port> and forwards each TCP connection to <device address>:<remote port>. When
 * the device refuses, the accepted connection is closed, as a real tunnel does.
 */
package standin.lan;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Forwarder implements Closeable {
    private final ServerSocket server = new ServerSocket();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final String host;
    private final int port;
    private final Runnable refused;
    private final Thread acceptor;

    /**
     * Starts listening; throws if the local port is taken. A null host is a device that cannot be
     * reached. refused (may be null) runs each time the device cannot be reached.
     */
    public Forwarder(int localPort, String host, int port, Runnable refused) throws IOException {
        this.host = host;
        this.port = port;
        this.refused = refused;
        try {
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), localPort));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        acceptor = start(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        });
    }

    private static Thread start(Runnable task) {
        Thread thread = new Thread(task, "forwarder");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void accept() {
        while (true) {
            final Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            open.add(client);
            start(new Runnable() {
                @Override
                public void run() {
                    forward(client);
                }
            });
        }
    }

    private void forward(final Socket client) {
        final Socket device = new Socket();
        open.add(device);
        try {
            if (host == null)
                throw new IOException("unreachable");
            device.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException e) {
            close(client, device);
            if (refused != null)
                refused.run();
            return;
        }
        Thread up = start(new Runnable() {
            @Override
            public void run() {
                pump(client, device);
            }
        });
        pump(device, client);
        try {
            up.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close(client, device);
    }

    /** Copies until end of stream, then half-closes; on an error closes both sockets. */
    private void pump(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0)
                out.write(buffer, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            close(from, to);
        }
    }

    private void close(Socket... sockets) {
        for (Socket socket : sockets) {
            open.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Stops listening and closes every forwarded connection. */
    @Override
    public void close() {
        try {
            server.close();
            // The port is free only once the thread waiting in accept has let go of it.
            acceptor.join(1000);
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close(open.toArray(new Socket[0]));
    }
}
