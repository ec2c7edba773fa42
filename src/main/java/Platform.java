/*
 * Static bridge to the MIDlet environment. init stores the MIDlet, the initial free memory and a
 * fresh start time, and getProperty and openUrl use the stored MIDlet, so init must run first. The
 * rest are helpers for an exit flag, array copies and random numbers.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class Platform implements Constants, Hub {

  public static boolean exitRequested;
  private static Random random = new Random();
  private static MIDlet midlet;
  private static long freeMemInitial;
  // Set at class load too, so events queued before init (the canvas's showNotify resume) carry a
  // small relative time rather than an absolute one that would hold the queue.
  protected static long startTime = System.currentTimeMillis();

  public static void init(MIDlet app, long initMem) {
    midlet = app;
    freeMemInitial = initMem;
    startTime = System.currentTimeMillis();
  }

  public static long elapsedMillis() {
    return System.currentTimeMillis() - startTime;
  }

  public static void requestExit() {
    exitRequested = true;
  }

  public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int len) {
    System.arraycopy(src, srcPos, dst, dstPos, len);
  }

  public static void clearFour(int[] arr) {
    for (int i = 0; i < 4; i++) {
      arr[i] = 0;
    }
  }

  public static int randomInt(int max) {
    // The unsigned shift drops the sign bit, so the result lies in 0 to max - 1; max must be
    // positive, since zero divides by zero.
    return (random.nextInt() >>> 1) % max;
  }

  /**
   * Three keys read system properties, and sys.free_mem_initial returns the value given to init
   * boxed in a Long. Any other key is read from the application descriptor attributes.
   */
  public static Object getProperty(String key) {
    if (key.equals("sys.platform"))
      return System.getProperty("microedition.platform");
    if (key.equals("sys.user_name"))
      return System.getProperty("user.name");
    if (key.equals("sys.free_mem_initial"))
      return new Long(freeMemInitial);
    if (key.equals("com.nokia.mid.imei"))
      return System.getProperty("com.nokia.mid.imei");
    return midlet.getAppProperty(key);
  }

  /**
   * A URL the platform cannot handle is silently ignored.
   */
  public static void openUrl(String url) {
    try {
      midlet.platformRequest(url);
    } catch (ConnectionNotFoundException e) {
    }
  }

}
