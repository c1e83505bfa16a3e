/*
 * Measures upload throughput. Each UploadTask runs on its own thread, connects a socket to its
 * Server and writes strings from BackgroundScheduler.buffers until the time limit passes or the
 * stop flag is set, adding each write's size to a shared byte total. Tasks of one run share the
 * static start time, first-reply time, byte counters and stop flag, and UploadStats turns these
 * into a rate and a score. The constructor clears only the stop flag; the other counters carry
 * over until resetCounters zeroes them.
 */
package olow.speedtest;

import android.content.Context;
import android.net.TrafficStats;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class UploadTask
  implements Runnable
{
  public static int threadCount = 5;
  /**
   * Loop deadline in ms, counted from the first connection. It is static, so a value lowered by
   * adjustTimeout stays for later runs.
   */
  public static int timeLimitMs = 9000;
  public static int levelCount = 9;
  /**
   * 125,829,120 bytes; adjustTimeout compares txBytes to half of it.
   */
  public static long maxBufferBytes = 120L * 1024L * 1024L;
  /**
   * Each constructor overwrites these, so the last task built decides them for all tasks.
   */
  static int networkType;
  static boolean useMobileBytes;
  /**
   * volatile, so upload loops on other threads see setStopped promptly.
   */
  static volatile boolean stopped;
  /** The current run's figures; UploadStats' members are shared by all threads. */
  static UploadStats stats;
  static long startTimeMs;
  /**
   * Set by the first thread to read a reply. Rates are measured from this moment, not from
   * startTimeMs.
   */
  static long firstReplyTimeMs;
  /**
   * Interface counter snapshot taken when thread 0 creates UploadStats.
   */
  static long startTxBytes;
  static double peakRate;
  static double lastRate;
  /**
   * Bytes the tasks have written, summed under the class lock.
   */
  static long txBytes;
  private static double scale = 1.0D;
  boolean running = true;
  /**
   * Index into BackgroundScheduler.buffers, which each task moves up or down after every packet.
   */
  int packetIndex;
  Server target;
  int threadIndex;
  
  public UploadTask(Server serverEntry, int threadIndex, int networkType, Context context, int packetIndex, boolean useMobileBytes)
  {
    stopped = false;
    this.threadIndex = threadIndex;
    // A null serverEntry is replaced by a new Server().
    if (serverEntry == null) {
      target = new Server();
    } else {
      target = serverEntry;
    }
    UploadTask.networkType = networkType;
    UploadTask.useMobileBytes = useMobileBytes;
    this.packetIndex = packetIndex;
  }
  
  public static boolean hasTimeLeft()
  {
    return UploadStats.getElapsedMillis() < timeLimitMs;
  }
  
  public static void adjustTimeout()
  {
    // Shortens the run on a fast link. With the defaults, more than 62,914,560 bytes sent within
    // 3000 ms (a third of 9000) sets the limit to 5000 ms.
    if ((UploadStats.getElapsedMillis() < timeLimitMs / 3) && (txBytes > maxBufferBytes / 2L)) {
      timeLimitMs = 5000;
    }
  }
  
  public static long getTotalBytes()
  {
    return txBytes;
  }
  
  // Bytes sent so far on the interface that matches the current network type
  public static long getTxBytes()
  {
    long mobileTxBytes = TrafficStats.getMobileTxBytes();
    long totalTxBytes = TrafficStats.getTotalTxBytes();
    // If both counters are unsupported the result is 0. Network types 2 and 3 read the mobile
    // counter, and any other type reads total minus mobile; a non-positive result becomes 0.
    if ((mobileTxBytes == TrafficStats.UNSUPPORTED) && (totalTxBytes == TrafficStats.UNSUPPORTED)) {
      return 0L;
    }
    long otherTxBytes = totalTxBytes - mobileTxBytes;
    if ((networkType != 2) && (networkType != 3))
    {
      if (otherTxBytes > 0L) {
        return otherTxBytes;
      }
      return 0L;
    }
    if (mobileTxBytes > 0L) {
      return mobileTxBytes;
    }
    return 0L;
  }
  
  public static void resetCounters()
  {
    // Needed between runs for fresh figures, because the constructor leaves these fields
    // untouched.
    startTimeMs = 0L;
    firstReplyTimeMs = 0L;
    startTxBytes = 0L;
    txBytes = 0L;
  }
  
  public void run()
  {
    if (BackgroundScheduler.logEnabled)
    {
      new StringBuilder("upload start run thread: ").append(threadIndex);
    }
    // running is true only while uploadPackets executes on this thread.
    running = true;
    uploadPackets();
    running = false;
    if (BackgroundScheduler.logEnabled)
    {
      new StringBuilder("upload end run thread: ").append(threadIndex);
    }
  }
  
  public static class UploadStats
  {
    public UploadStats()
    {
      // Snapshots the interface counter as the baseline for the useMobileBytes rate.
      startTxBytes = UploadTask.getTxBytes();
      peakRate = 0.0D;
      lastRate = 0.0D;
    }
    
    public static double getSpeed()
    {
      if (stopped) {
        return 0.0D;
      }
      long txBytesDiff;
      long timeDiff;
      // Uses the interface counter delta when useMobileBytes is set and the counter reads
      // positive, and the app's own txBytes otherwise; both divide by the time since the first
      // reply. For example, 3,000,000 bytes over 2000 ms gives 3,000,000 × 8 / 2 / 1000 = 12,000
      // kilobits per second.
      if ((useMobileBytes) && (UploadTask.getTxBytes() > 0L))
      {
        txBytesDiff = UploadTask.getTxBytes() - startTxBytes;
        timeDiff = System.currentTimeMillis() - firstReplyTimeMs;
        if ((timeDiff <= 0L) || (txBytesDiff <= 0L)) {
          return 0.0D;
        }
      }
      else
      {
        txBytesDiff = txBytes;
        timeDiff = System.currentTimeMillis() - firstReplyTimeMs;
        // The txBytes path also requires more than 200 ms since the start.
        if ((getElapsedMillis() <= 200L) || (timeDiff <= 0L) || (txBytesDiff <= 0L)) {
          return 0.0D;
        }
      }
      return scale * (txBytesDiff * 8.0D / (timeDiff / 1000.0D) / 1000.0D);
    }
    
    public static void setStopped(boolean stopped)
    {
      UploadTask.stopped = stopped;
    }
    
    // Maps the current speed onto a 0..240 scale, 30 per threshold band
    public static double getSpeedScore()
    {
        // Computes the same rate as getSpeed but does not check the stop flag.
        double speedKbps = 0;
      long txBytesDiff;
      long timeDiff;
      if ((useMobileBytes) && (UploadTask.getTxBytes() > 0L))
      {
        txBytesDiff = UploadTask.getTxBytes() - startTxBytes;
        timeDiff = System.currentTimeMillis() - firstReplyTimeMs;
        if ((timeDiff > 0L) && (txBytesDiff > 0L)) {
          speedKbps = scale * (txBytesDiff * 8.0D / (timeDiff / 1000.0D) / 1000.0D);
        }
      }
      else
      {
        txBytesDiff = txBytes;
        timeDiff = System.currentTimeMillis() - firstReplyTimeMs;
        if ((getElapsedMillis() > 200L) && (timeDiff > 0L) && (txBytesDiff > 0L)) {
          speedKbps = scale * (txBytesDiff * 8.0D / (timeDiff / 1000.0D) / 1000.0D);
        }
      }
      double[] thresholds = new double[] {0,2000,5000,10000,25000,50000,100000,250000,500000};

        int count = 0;

        // count is how many thresholds the speed exceeds, and index picks the band's lower edge.
        // For example, 7000 exceeds 0, 2000 and 5000, so count is 3, index is 2 and the score is
        // (2 + 2000 / 5000) × 30 = 72. Above 500000 all nine thresholds are passed and the score
        // is 240.
        for (int i = 0; i < 9; i++) {
            if (speedKbps > thresholds[i]) {count++;}
        }
        double score = 0.0;
        if(count == 0){
            score = 0.0;
        }else if(count == 9){
            score = 8.0*30.0;
        }else{
            int index = count - 1;
            score = (index + (speedKbps - thresholds[index])/(thresholds[count] - thresholds[index]))*30.0;
        }
        if (score < 0.0) {
            score = 0.0;
        }
        if (score > 8.0*30.0) {
            score = 8.0*30.0;
        }
        return score;
    }
    
    public static long getElapsedMillis()
    {
      long elapsed;
      // The result is never below 1: before a connection sets startTimeMs, or if the clock reads
      // at or before it, 1 is returned. That keeps hasTimeLeft true and the 200 ms check failing.
      if (startTimeMs > 0L) {
        elapsed = System.currentTimeMillis() - startTimeMs;
      } else {
        elapsed = 1L;
      }
      if (elapsed > 0L) {
        return elapsed;
      }
      return 1L;
    }
  }
  
  public void uploadPackets()
  {
    Socket localSocket = new Socket();
    try
    {
      if (BackgroundScheduler.logEnabled)
      {
        new StringBuilder("socket upload host: ").append(target);
      }
      // Only thread 0 creates UploadStats, so the baseline counter is taken once per run.
      if (threadIndex == 0) {
        stats = new UploadStats();
      }
      int packetCounter = 0;
      // The send buffer is sized for the first packet before connecting, and the connect waits up
      // to 15000 ms.
      localSocket.setSendBufferSize(BackgroundScheduler.bufferSize(packetIndex));
      localSocket.connect(new InetSocketAddress(target.getLocation().getHost(), target.getLocation().getPort()), 15000);
      if (localSocket.isConnected())
      {
        // The first thread to connect sets the shared start time that the deadline and elapsed
        // time count from.
        if (startTimeMs == 0L) {
          startTimeMs = System.currentTimeMillis();
        }
        BufferedWriter dataToServer = new BufferedWriter(new OutputStreamWriter(localSocket.getOutputStream(), "UTF-8"));
        BufferedReader dataFromServer = new BufferedReader(new InputStreamReader(localSocket.getInputStream(), "UTF-8"));
        if (BackgroundScheduler.logEnabled) {
          new StringBuilder("socket upload time diff: ").append(UploadStats.getElapsedMillis());
        }
        if (BackgroundScheduler.logEnabled) {
          new StringBuilder("socket upload stop flag: ").append(stopped);
        }
        while ((hasTimeLeft()) && (!stopped))
        {
          long packetStart = System.nanoTime();
          if (BackgroundScheduler.logEnabled) {
            new StringBuilder("socket upload write length: ").append(BackgroundScheduler.buffers[packetIndex].getBytes("UTF-8").length);
          }
          dataToServer.write(BackgroundScheduler.buffers[packetIndex]);
          dataToServer.flush();
          // Several tasks add to txBytes, so the update is serialized on the class. It adds
          // bufferSize for the index, not the encoded length of the string written.
          synchronized (UploadTask.class) {
            txBytes += BackgroundScheduler.bufferSize(packetIndex);
          }
          // A reply line is read, blocking, only for the first 10 packets or while packetIndex is
          // below 10; other packets are written without waiting.
          if ((packetIndex < 10) || (packetCounter < 10))
          {
            dataFromServer.readLine();
            if (firstReplyTimeMs == 0L) {
              firstReplyTimeMs = System.currentTimeMillis();
            }
          }
          long packetDuration = System.nanoTime() - packetStart;
          if (BackgroundScheduler.logEnabled) {
            new StringBuilder("socket upload packet time: ").append(packetDuration / 1000L / 1000L).append(" size: ").append(BackgroundScheduler.bufferSize(packetIndex));
          }
          // Grow the packet when it went out quickly, shrink it when it was slow
          if ((packetIndex < -1 + BackgroundScheduler.buffers.length) && (packetDuration < 500000000L))
          {
            // A packet sent in under 0.5 s moves to the next buffer unless the index is already at
            // the last one. A packet taking over 1 s moves back unless the index is 0, and between
            // the two the index stays.
            packetIndex = (1 + packetIndex);
            int nextBufSize = BackgroundScheduler.bufferSize(packetIndex);
            localSocket.setSendBufferSize(nextBufSize);
          }
          else if ((packetIndex > 0) && (packetDuration > 1000000000L))
          {
            packetIndex = (-1 + packetIndex);
            int nextBufSize = BackgroundScheduler.bufferSize(packetIndex);
            localSocket.setSendBufferSize(nextBufSize);
          }
          packetCounter++;
        }
        // Streams and socket are closed here only after the loop ends normally; an IOException
        // goes to the catch, which closes the socket.
        dataToServer.close();
        dataFromServer.close();
        if (localSocket.isConnected()) {
          localSocket.close();
        }
      }
      return;
    }
    catch (IOException e)
    {
      if (BackgroundScheduler.logEnabled) {
        new StringBuilder("upload exception: ").append(e.getLocalizedMessage());
      }
      // Any failure while closing is ignored.
      try {
        localSocket.close();
      } catch (IOException closeError) {}
    }
  }
}
