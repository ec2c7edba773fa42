import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Helpers of the online tests (GoOnlineTest, ServerFaultsTest, FetchLocationsTest, MapTest,
 * LocationScanTest, LevelEndTest): the user's way online, the map's camera icons, and a scripted
 * server on port 1337 that records the requests.
 */
final class OnlineDriver {

   /** Boots to the first-run intro and continues to the start screen. */
   static void bootToStartScreen() {
      GameHarness.boot(4);
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(6);
   }

   /** From the start screen: go online, accept what is asked and log in. */
   static void goOnline(String login, String password, boolean allowImei) {
      GameHarness.key(GameHarness.FIRE);
      answerPrompt(login, password, allowImei);
   }

   /** With the "go online?" dialog coming: yes, accept the terms, answer the IMEI consent, fill both boxes. */
   static void answerPrompt(String login, String password, boolean allowImei) {
      waitForDialog(22);
      GameHarness.key(GameHarness.SOFT_LEFT);
      // After "yes" the terms step and the consent dialog each appear only when still unanswered,
      // so wait for whichever screen comes first.
      until(() -> GameHarness.top() == 5 || GameHarness.top() == 14 || GameHarness.top() == 33);
      if (GameHarness.top() == 5) {
         GameHarness.key(GameHarness.LEFT);
         GameHarness.key(GameHarness.FIRE);
         waitForDialog(11);
      }
      // After the terms step the top screen may be the consent dialog, so this check also covers
      // that path.
      if (GameHarness.top() == 33) {
         GameHarness.key(allowImei ? GameHarness.SOFT_LEFT : GameHarness.SOFT_RIGHT);
      }
      GameHarness.waitFor(14);
      enter(login);
      GameHarness.waitFor(15);
      enter(password);
   }

   /** Boots, logs in as agent and closes the server's message: the online map with its list. */
   static void logIn() {
      bootToStartScreen();
      goOnline("agent", "secret", true);
      waitForDialog(17);
      GameHarness.key(GameHarness.SOFT_LEFT);
      GameHarness.waitFor(22);
   }

   /** Picks item n of the main menu (0 back, 1 online/offline, 2 sound, 3 location, 4 help, 5 about). */
   static void mainMenu(int n) {
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(24);
      // Six UP presses first, because the menu keeps its selection between visits. DOWN n then
      // counts from item 0.
      GameHarness.keys(GameHarness.UP, 6);
      GameHarness.keys(GameHarness.DOWN, n);
      GameHarness.key(GameHarness.FIRE);
   }

   /** The map's scroll view; its child is the map with the camera icons. */
   static Scroller mapScroller() {
      for (int i = 0; i < ScreenViews.mainView.childCount(); i++) {
         if (ScreenViews.mainView.getChild(i) instanceof Scroller) {
            return (Scroller) ScreenViews.mainView.getChild(i);
         }
      }
      throw new AssertionError("no map shown");
   }

   /** The n-th camera icon on the map (icons are made for cameras of state 1 to 3, in list order). */
   static StatusIcon icon(int n) {
      Component map = mapScroller().getChild(0);
      for (int i = 0; i < map.childCount(); i++) {
         // n counts down only on StatusIcons; other children of the map are skipped.
         if (map.getChild(i) instanceof StatusIcon && n-- == 0) {
            return (StatusIcon) map.getChild(i);
         }
      }
      throw new AssertionError("no icon " + n);
   }

   /** Where the middle of the n-th camera icon is on the screen now. */
   static int[] iconOnScreen(int n) {
      Scroller view = mapScroller();
      Component map = view.getChild(0);
      StatusIcon c = icon(n);
      // These are screen coordinates: scroller, map and icon offsets plus half the icon's size.
      return new int[] { view.bounds[0] + map.bounds[0] + c.bounds[0] + c.bounds[2] / 2,
            view.bounds[1] + map.bounds[1] + c.bounds[1] + c.bounds[3] / 2 };
   }

   /**
    * Waits until the view holds the n-th camera icon (nearly) still inside the map area, then taps
    * it. The view can keep swinging by some pixels while it follows the keypad cursor; the icon's
    * 20-pixel margin absorbs that.
    */
   static void tapIcon(int n) {
      // last starts at 0,0. A first sample "still" against it would need x below 8, which onScreen
      // rejects (x > 10). So at least two samples 100 ms apart are always compared.
      int[] last = new int[2];
      until(() -> {
         GameHarness.pause(100);
         int[] now = iconOnScreen(n);
         boolean still = Math.abs(now[0] - last[0]) < 8 && Math.abs(now[1] - last[1]) < 8;
         System.arraycopy(now, 0, last, 0, 2);
         return still && onScreen(now);
      });
      GameHarness.tap(last[0], last[1]);
   }

   /** Whether a point lies well inside the map area, between the top and bottom bars. */
   static boolean onScreen(int[] at) {
      // The 31 px margins keep clear of the top and bottom bars, and 10 px keeps clear of the
      // sides.
      return at[0] > 10 && at[0] < Viewport.width - 10 && at[1] > 31 && at[1] < Viewport.height - 31;
   }

   /** Waits until the map view has stopped moving. */
   static void settle() {
      Component map = mapScroller().getChild(0);
      // Integer.MIN_VALUE never matches a real position, so at least two samples are taken.
      int[] last = { Integer.MIN_VALUE, 0 };
      until(() -> {
         GameHarness.pause(100);
         boolean still = map.bounds[0] == last[0] && map.bounds[1] == last[1];
         last[0] = map.bounds[0];
         last[1] = map.bounds[1];
         return still;
      });
   }

   /** Types the text into the shown TextBox and presses its OK, as the device does. */
   static void enter(String text) {
      TextInputScreen.textBox.setString(text);
      command(TextInputScreen.okCommand);
   }

   /** Fires the command on the TextBox's listener, the one GameMidlet set. */
   static void command(Command c) {
      try {
         // Displayable offers no public getter for its listener, so it is read by reflection.
         Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
         listener.setAccessible(true);
         ((CommandListener) listener.invoke(TextInputScreen.textBox)).commandAction(c, TextInputScreen.textBox);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** The text the shown dialog draws. */
   static String dialogText() {
      return GameHarness.text(Dialog.class, null);
   }

   static void waitForDialog(int id) {
      until(() -> GameHarness.top() == 33 && Dialog.getCurrentScreen() == id);
   }

   static void until(BooleanSupplier c) {
      // Give up after 15 s. The failure names the top screen and the dialog to show where it
      // stopped.
      long end = System.currentTimeMillis() + 15000;
      while (!c.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("not reached; top " + GameHarness.top() + ", dialog " + Dialog.getCurrentScreen());
         }
         GameHarness.pause(20);
      }
      // The caller goes on only 150 ms after the condition first held.
      GameHarness.pause(150);
   }

   // ---- a server on port 1337 that records requests and answers from a script ----

   static final List<String> requests = new CopyOnWriteArrayList<>();
   /** Path to its next answers, each used once; "~" splits an answer into writes 300 ms apart. */
   private static final Map<String, List<String>> script = new ConcurrentHashMap<>();

   /** The next answers the server gives on this path. */
   static void script(String path, String... answers) {
      // This replaces any answers left for the path. Each answer is used once, in order.
      script.put(path, new CopyOnWriteArrayList<>(answers));
   }

   /** An answer in the form the stand-in writes: status line with a reason, Content-Length, body. */
   static String reply(int status, String body) {
      // Content-Length counts chars. That equals the byte count only because answers are written
      // as ISO-8859-1, one byte per char up to 0xFF.
      return "HTTP/1.0 " + status + " Reason\r\nContent-Type: text/xml\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
   }

   /** Starts the server; a path with no scripted answer goes to the stand-in on forwardPort (0: none). */
   static void serve(int forwardPort) {
      Thread t = new Thread(() -> {
         // The server listens on loopback only and serves one connection at a time, each fully
         // before the next.
         try (ServerSocket server = new ServerSocket(1337, 50, InetAddress.getLoopbackAddress())) {
            while (true) {
               try (Socket s = server.accept()) {
                  InputStream in = s.getInputStream();
                  StringBuilder head = new StringBuilder();
                  // Only the head up to the blank line is read and forwarded. A request body is
                  // neither read nor passed on.
                  for (int b; head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0;) {
                     head.append((char) b);
                  }
                  // The first line is the request line, for example "GET /path HTTP/1.0". Every
                  // one is recorded.
                  String line = head.substring(0, head.indexOf("\r"));
                  requests.add(line);
                  // The script key is the bare path: a leading scheme and host and any query are
                  // removed first.
                  List<String> answers = script.get(line.split(" ")[1].replaceAll("^http://[^/]*|\\?.*$", ""));
                  OutputStream out = s.getOutputStream();
                  if (answers != null && !answers.isEmpty()) {
                     // remove(0) uses the answer up. Each "~" part is flushed and followed by 300
                     // ms, including the last.
                     for (String part : answers.remove(0).split("~")) {
                        out.write(part.getBytes(ISO_8859_1));
                        out.flush();
                        Thread.sleep(300);
                     }
                  } else if (forwardPort > 0) {
                     try (Socket f = new Socket(InetAddress.getLoopbackAddress(), forwardPort)) {
                        f.getOutputStream().write(head.toString().getBytes(ISO_8859_1));
                        out.write(f.getInputStream().readAllBytes());
                     }
                  }
               } catch (Exception e) {
                  // A failed exchange is only logged; the loop goes on to the next connection.
                  System.out.println("scripted server: " + e);
               }
            }
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
      // As a daemon thread the endless accept loop does not keep the JVM alive after the tests.
      t.setDaemon(true);
      t.start();
   }
}
