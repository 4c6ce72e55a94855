/*
 * Wraps one stream socket. The constructor opens it and at once starts a reader thread, which
 * loops reading packets and passes each to GameMIDlet.onPacket until the stream fails or is
 * closed. Writes go through the synchronized send, so packets written from different threads never
 * interleave.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * 与游戏服务器的连接 (socket://). A reader thread hands each packet to the MIDlet.
 */
public final class Connection implements Runnable {

    public long retryDelay;

    private StreamConnection socket;

    private DataInputStream in;

    private OutputStream out;

    private GameMIDlet owner;

    private boolean closed;

    public Connection(String url, GameMIDlet owner) throws IOException {
        this.owner = owner;
        this.socket = (StreamConnection) Connector.open(url);
        this.in = this.socket.openDataInputStream();
        this.out = this.socket.openOutputStream();
        new Thread(this).start();
    }

    public final synchronized boolean send(byte[] data, int off, int len) {
        // After disconnect, every send returns false without touching the stream.
        if (this.closed) {
            return false;
        }
        try {
            this.out.write(data, off, len);
            this.out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 发送整个包; timeout -1 means no wait for an answer.
     */
    public final boolean sendPacket(Packet packet, int timeout) {
        return send(packet.data, 0, packet.data.length);
    }

    public final boolean keepAlive() {
        Packet packet = new Packet(8);
        packet.writeInt(0, 3);
        return sendPacket(packet, -1);
    }

    public final void disconnect() {
        this.closed = true;
        try {
            this.socket.close();
            this.in.close();
            this.out.close();
        } catch (IOException e) {
        }
    }

    public final void run() {
        try {
            while (true) {
                int id = this.in.readInt();
                // Each packet is an int id, an int payload length, then the payload. The Packet is
                // rebuilt with that 8-byte header, so a header of id 4 and length 22 gives a
                // 30-byte Packet.
                Packet packet = new Packet(8 + this.in.readInt());
                packet.writeInt(0, id);
                packet.writeInt(4, packet.data.length - 8);
                this.in.readFully(packet.data, 8, packet.data.length - 8);
                this.owner.onPacket(packet);
            }
        } catch (IOException e) {
            // disconnect sets closed before closing the streams, so the exception this causes here
            // ends the thread without a message.
            if (!this.closed) {
                System.out.println("Connection lost: " + e);
            }
        }
    }
}
