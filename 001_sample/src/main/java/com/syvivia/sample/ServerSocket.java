package com.syvivia.sample;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ServerSocket {

        private AsynchronousServerSocketChannel serverSock;
        private List<MyListener> listeners = new ArrayList<>();

        /**
         * Hold the values from the most recent announcement; each new client overwrites them.
         */
        private String dpg;
        private String cn;

        public ServerSocket(String host, int port) throws IOException {

            InetSocketAddress hostAddress = new InetSocketAddress(host, port);
            this.serverSock = AsynchronousServerSocketChannel.open().bind(hostAddress);

            serverSock.accept(this.serverSock, new CompletionHandler<AsynchronousSocketChannel, AsynchronousServerSocketChannel>() {
                @Override
                public void completed(final AsynchronousSocketChannel sockChannel, AsynchronousServerSocketChannel serverSock) {

                    // Each accept call yields only one connection, so accept is posted again
                    // first; without this only the first client would be served.
                    serverSock.accept(serverSock, this);

                    try {
                        notifyListeners("Socket client connected", MyListenerEvents.LOG);
                        startRead(sockChannel);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }

                @Override
                public void failed(Throwable ex, AsynchronousServerSocketChannel serverSock) {
                    System.out.println("fail to accept a connection");
                    notifyListeners("SocketServer stopped", MyListenerEvents.LOG);
                }
            });
        }

        public void stop() {
            notifyListeners("SocketServer stopping...", MyListenerEvents.LOG);
            try {
                if (this.serverSock.isOpen())
                    this.serverSock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void addListener(MyListener listener) {
            listeners.add(listener);
        }

    private void startRead(final AsynchronousSocketChannel sockChannel) {

        // Only one read is issued per client, so the parse below sees only the bytes that arrived
        // in that read, at most 4096.
        final ByteBuffer buf = ByteBuffer.allocate(4096);

        sockChannel.read(buf, sockChannel, new CompletionHandler<Integer, AsynchronousSocketChannel>() {

            @Override
            public void completed(Integer result, final AsynchronousSocketChannel channel) {

                // flip sets the limit to the number of bytes read, which the length checks below
                // rely on; the absolute gets below ignore the position.
                buf.flip();

                // acknowledge the client's announcement
                byte[] bytes = {(byte)0xC0, 0x02, 0x01, 0x00, 0x2F, (byte)0xC0};
                final ByteBuffer reply = ByteBuffer.wrap(bytes);
                // The reply is sent before the message is checked, so an incomplete message still
                // receives it.
                startWrite(channel, reply);

                // bytes 3-4: port, byte 5: TLS flag, byte 6: name length, then the name
                if (buf.limit() < 7) {
                    System.out.println("incomplete message from client");
                    return;
                }
                // Masking stops sign extension; for example, bytes 0x1F and 0x90 give 31*256+144 =
                // 8080, whereas an unmasked 0x90 would count as -112.
                int port = (buf.get(3) & 0xFF) * 256 + (buf.get(4) & 0xFF);
                // This byte is not masked, and only the exact value 1 selects TLS.
                int bTLS = buf.get(5);
                int strLen = buf.get(6) & 0xFF;
                // For example, a limit of 10 leaves 3 name bytes, so a strLen of 4 is rejected.
                if (strLen > buf.limit() - 7) {
                    System.out.println("incomplete message from client");
                    return;
                }
                byte[] cn = new byte[strLen];
                for (int i = 0; i < strLen; i++) {
                    cn[i] = buf.get(i + 7);
                }

                ServerSocket.this.cn = new String(cn, StandardCharsets.UTF_8);
                try {
                    // The host comes from the connection itself, not from the message; only the
                    // port is taken from the announcement.
                    InetSocketAddress sockAddr = (InetSocketAddress) sockChannel.getRemoteAddress();
                    String dns = sockAddr.getHostString();
                    dns = String.format("%s:%d/", dns, port);
                    if (bTLS == 1)
                        ServerSocket.this.dpg = String.format("tls12://" + dns);
                    else
                        ServerSocket.this.dpg = "ip://" + dns;
                    // dpg here is the field just assigned, since there is no local variable with
                    // that name.
                    onClientConnected(dpg, ServerSocket.this.cn);
                } catch (IOException err) {
                    err.printStackTrace();
                }
            }

            @Override
            public void failed(Throwable ex, AsynchronousSocketChannel channel) {
                System.out.println("fail to read message from client");
            }
        });
    }

    /**
     * The reply is sent without waiting for the result; only a failure is reported, on standard
     * output.
     */
    private void startWrite(final AsynchronousSocketChannel sockChannel, final ByteBuffer buf) {
        sockChannel.write(buf, sockChannel, new CompletionHandler<Integer, AsynchronousSocketChannel>() {
            @Override
            public void completed(Integer result, AsynchronousSocketChannel channel) {
            }

            @Override
            public void failed(Throwable ex, AsynchronousSocketChannel channel) {
                System.out.println("Fail to write message to client");
            }
        });
    }

    /**
     * Listeners run on whichever thread executes the completion handler, in the order they were
     * added.
     */
    private void notifyListeners(String message, MyListenerEvents event) {
            for (MyListener listener: listeners) {
                listener.somethingHappened(message, event);
            }
        }

    private void onClientConnected(String dpg, String cn) {
            for (MyListener listener: listeners) {
                listener.onConnected(dpg, cn);
            }
    }
}
