/*
 * Tests latency probing against a LoopbackSpeedServer and against loopback ports where nothing
 * listens. LatencyProbe keeps its figures in the static LatencyProbe.stats, which each test reads
 * after run() returns. PingTest is run on a thread of its own, so the test can check that a server
 * which accepts but never replies is given up once the socket timeout passes.
 */
package olow.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LatencyProbeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Server server(int id, int port) {
        return new Server(id, "s" + id, "127.0.0.1", "Test", new ServerAddress("127.0.0.1", port), 0, 0, 1, false, 0, 0);
    }

    /**
     * Port 0 lets the OS pick a free port. The socket closes when the try block ends, so the
     * returned port most likely has no listener and connections to it are refused.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void eachListedServerIsProbedOnceAndAnUnreachableOneAddsNoSample() throws Exception {
        try (LoopbackSpeedServer speed = new LoopbackSpeedServer()) {
            Server answering = server(1, speed.tcp.getLocalPort());
            // The three test slots may name one server twice.
            new LatencyProbe(new ArrayList<>(Arrays.asList(answering, server(2, closedPort()), answering)), 1, context).run();

            // A latency of at least 0 shows that a sample came from the answering server, even
            // though the closed one gave none.
            assertTrue(LatencyProbe.stats.getMinLatency() >= 0);
            assertTrue(LatencyProbe.stats.getBestJitter() >= 0);
            // Half of the planned round trips: the closed server gave none.
            assertEquals(50.0, LatencyProbe.stats.getProgress(), 0);
        }
    }

    @Test
    public void withNoServerAnsweringTheLatencyIsUnmeasured() throws Exception {
        // The only listed server refuses connections, so no sample is taken and both figures stay
        // at -1.
        new LatencyProbe(new ArrayList<>(Arrays.asList(server(2, closedPort()))), 1, context).run();

        assertEquals(-1, LatencyProbe.stats.getMinLatency());
        assertEquals(-1, LatencyProbe.stats.getBestJitter());
    }

    @Test
    public void aServerThatNeverAnswersThePingIsUnreachableOnceTheTimeoutPasses() throws Exception {
        PrefsStore.setSocketTimeout(context, 0.5f);
        // Backlog 50 on loopback: the OS completes the connection into the backlog, but nothing
        // ever accepts or reads it, so the ping connects and then waits for a reply that never
        // comes.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Server quiet = server(3, silent.getLocalPort());
            Thread ping = new Thread(new PingTest(quiet, context));
            ping.start();
            ping.join(5000);

            // The thread ending within the 5000 ms join shows that the 0.5 timeout set above
            // stopped the ping, and rank -1 is what the test expects for an unreachable server.
            assertFalse(ping.isAlive());
            assertEquals(-1, quiet.getRank());
        }
    }
}
