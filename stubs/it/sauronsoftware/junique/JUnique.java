// Stand-in for it.sauronsoftware.junique.JUnique, which no package registry serves: only the
// members the project calls. A lock is an OS file lock on "<id>.lock" in the ".junique" folder of the user home
// folder; its holder listens on a loopback port written to "<id>.port", so sendMessage from
// another launch reaches the holder's MessageHandler and gets its answer back.
package it.sauronsoftware.junique;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JUnique {
    private static final File LOCK_DIR = new File(System.getProperty("user.home"), ".junique");
    private static final int CONNECT_TIMEOUT = 3000;

    /**
     * Locks held by this process, kept so that neither channel nor server is collected.
     */
    private static final Map<String, Object[]> HELD = new ConcurrentHashMap<>();

    public static void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
        LOCK_DIR.mkdirs();
        try {
            FileChannel channel = FileChannel.open(file(id, ".lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock;
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                // this process holds it already
                lock = null;
            }
            if (lock == null) {
                channel.close();
                throw new AlreadyLockedException(id);
            }
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Files.write(file(id, ".port").toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
            HELD.put(id, new Object[]{channel, lock, server});
            Thread thread = new Thread(() -> serve(server, handler), "JUnique-" + id);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sends a message to the process holding the lock id and returns its handler's answer; null
     * when no process answers on that lock.
     */
    public static String sendMessage(String id, String message) {
        File portFile = file(id, ".port");
        try (Socket socket = new Socket()) {
            int port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.UTF_8).trim());
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(message);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            return in.readBoolean() ? in.readUTF() : null;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static void serve(ServerSocket server, MessageHandler handler) {
        while (true) {
            try (Socket socket = server.accept()) {
                String message = new DataInputStream(socket.getInputStream()).readUTF();
                String answer = handler.handle(message);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeBoolean(answer != null);
                if (answer != null) {
                    out.writeUTF(answer);
                }
                out.flush();
            } catch (IOException e) {
                // a broken connection only ends that exchange
            }
        }
    }

    private static File file(String id, String suffix) {
        return new File(LOCK_DIR, id.replaceAll("[^A-Za-z0-9._-]", "_") + suffix);
    }
}
