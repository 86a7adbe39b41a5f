/*
 * Stand-in helper shared by the stand-in devices (camera and NVR): a server socket on the device's
 * own address, whose connections are each served on a daemon thread of their own.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Function;

public final class Listener implements Closeable {
    private final ServerSocket server = new ServerSocket();
    private final Thread acceptor;

    /** Listens on address:port; serve gives the work of each accepted connection. */
    public Listener(String address, int port, String name, Function<Socket, Runnable> serve) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        acceptor = daemon(() -> {
            try {
                while (true)
                    daemon(serve.apply(server.accept()), name + " connection");
            } catch (IOException e) {
                // closed
            }
        }, name + " " + address + ":" + port);
    }

    public static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Stops listening; the address is free when it returns. */
    @Override
    public void close() throws IOException {
        server.close();
        // The address is free only once the thread blocked in accept has left it.
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
