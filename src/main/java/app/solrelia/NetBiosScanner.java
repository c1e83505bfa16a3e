/*
 * Sends one NetBIOS probe datagram to each of the 254 host addresses in the device's /24 subnet
 * through one shared UDP socket and a fixed-size thread pool. scanNetwork throttles itself to one
 * scan every ten seconds unless forced. It builds the subnet prefix from the wifi IP and queues
 * one send task per host. Tasks refused by a full queue and sends that fail are dropped without
 * notice.
 */
package app.solrelia;

import android.os.SystemClock;

import com.zennora.scan.util.WifiUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetBiosScanner {
    // NetBIOS node status (NBSTAT) query for the wildcard name "*"
    private static final byte[] probePacket = new byte[50];
    static {
        probePacket[0] = (byte) 0;
        probePacket[1] = (byte) 0;
        probePacket[2] = (byte) 0;
        probePacket[3] = (byte) 16;
        probePacket[4] = (byte) 0;
        probePacket[5] = (byte) 1;
        probePacket[6] = (byte) 0;
        probePacket[7] = (byte) 0;
        probePacket[8] = (byte) 0;
        probePacket[9] = (byte) 0;
        probePacket[10] = (byte) 0;
        probePacket[11] = (byte) 0;
        probePacket[12] = (byte) 32;
        probePacket[13] = (byte) 67;
        probePacket[14] = (byte) 75;
        Arrays.fill(probePacket, 15, 45, (byte) 65);
        probePacket[45] = (byte) 0;
        probePacket[46] = (byte) 0;
        probePacket[47] = (byte) 33;
        probePacket[48] = (byte) 0;
        probePacket[49] = (byte) 1;
    }
    /**
     * This must stay declared before executor, because field initializers run in order and the
     * pool reads it.
     */
    int threadCount = Runtime.getRuntime().availableProcessors();
    /**
     * Core and maximum sizes are equal, so the pool never grows; up to 512 tasks wait in the queue
     * and any beyond that go to ScanRejectHandler.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(this.threadCount, this.threadCount, 1, TimeUnit.SECONDS, new LinkedBlockingDeque(512), new ScanRejectHandler());

    class ScanRejectHandler implements RejectedExecutionHandler {
        ScanRejectHandler() {
        }

        /**
         * Empty body: tasks beyond the queue limit are discarded without an exception.
         */
        public final void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        }
    }

    /**
     * Opened once by the constructor on an ephemeral local port and shared by every send task.
     */
    static DatagramSocket socket;
    private static volatile NetBiosScanner instance;
    private long lastScanTime;

    private NetBiosScanner() {
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked locking; instance is volatile, so other threads see a fully constructed
     * scanner.
     */
    private static NetBiosScanner getInstance() {
        if (instance == null) {
            synchronized (NetBiosScanner.class) {
                if (instance == null) {
                    instance = new NetBiosScanner();
                }
            }
        }
        return instance;
    }

    public static void scanNetwork(final boolean force) {
        if (getInstance() != null) {
            final NetBiosScanner scanner = getInstance();
            // Uptime ignores wall-clock changes, so moving the system clock cannot skip or trigger
            // the throttle.
            long now = SystemClock.uptimeMillis();
            // For example, a last scan at 5000 ms and now 12000 ms gives 7000, which is below
            // 10000, so nothing runs unless force is true.
            if (force || now - scanner.lastScanTime >= 10000) {
                scanner.lastScanTime = now;
                int ip = WifiUtils.getIpAddress();
                // The code takes the lowest byte as the first octet and drops the top byte;
                // 0x1701A8C0 gives 192, 168 and 1, so the prefix is "192.168.1.".
                String prefix = "" + (ip & 255) + "." + ((ip >> 8) & 255) + "." + ((ip >> 16) & 255) + ".";
                List<Runnable> tasks = new ArrayList(254);
                // 1 to 254 skips .0 and .255, the network and broadcast addresses of a /24.
                for (int i = 1; i <= 254; i++) {
                    final String host = prefix + i;
                    tasks.add(new Runnable() {
                        public final void run() {
                            // A numeric address string is parsed without a DNS lookup; an
                            // IOException for one host is swallowed so the remaining hosts are
                            // still probed.
                            try {
                                // NetBIOS name service port
                                NetBiosScanner.socket.send(new DatagramPacket(NetBiosScanner.probePacket, NetBiosScanner.probePacket.length, InetAddress.getByName(host), 137));
                            } catch (IOException e) {
                            }
                        }
                    });
                }
                for (Runnable task : tasks) {
                    // The Future returned by submit is discarded, so nothing waits for the sends.
                    scanner.executor.submit(task);
                }
            }
        }
    }
}
