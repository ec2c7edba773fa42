/*
 * Builds query strings for a login call, a result submission and a session call, and pulls a
 * session key out of a parsed markup reply. Callers set login, password and imei directly, and
 * these are percent-encoded into the login query. parseSessionKey reads the key from a reply tree,
 * and setSessionKey stores it so the result and session queries can append it. The result query
 * reads static state from GameScreen, PlayField and MapController at the moment it is called.
 * sessionKey starts empty, so a query built before setSessionKey carries an empty session_key
 * value.
 */
import java.io.UnsupportedEncodingException;

public final class ApiRequest {
   private String sessionKey = "";
   public String login = "";
   public String password = "";
   public String imei = "AA-BBBBBB-CCCCCC-D-EE";

   public final void setSessionKey(String sessionKey) {
      this.sessionKey = sessionKey;
   }

   /**
    * Returns a relative "login?..." string. Only login, password and imei go through encode, so an
    * & or = inside them cannot split the query; format and api_key are fixed text.
    */
   public final String buildLoginUrl() {
      StringBuffer url;
      (url = new StringBuffer()).append("login").append("?login=").append(encode(this.login));
      url.append("&password=").append(encode(this.password));
      url.append("&imei=").append(encode(this.imei));
      url.append("&format=xml");
      url.append("&api_key=").append("YOUR_API_KEY");
      return url.toString();
   }

   // Percent-encodes the UTF-8 bytes of a query value, all but letters, digits and "-_.~".
   private static String encode(String value) {
      // If UTF-8 is reported as unsupported, the platform default charset is used instead, so
      // non-ASCII bytes may then come out differently.
      byte[] bytes;
      try {
         bytes = value.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
         bytes = value.getBytes();
      }
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < bytes.length; ++i) {
         // Masking with 255 turns a signed byte into 0..255, so b >> 4 stays within 0..15. For
         // example, byte -61 becomes 195 and is written as %C3, and a space becomes %20, not +.
         int b = bytes[i] & 255;
         if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
            out.append((char)b);
         } else {
            out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
         }
      }
      return out.toString();
   }

   /**
    * Follows the first-child chain from root to a "login" node and returns its session_key
    * attribute. If that yields null, it follows the same chain to an "error" node, reports the
    * text of its first "code" child with 404, and returns null.
    */
   public static String parseSessionKey(MarkupNode root) {
      MarkupNode node = root;

      String key;
      while(true) {
         if(node.tag.equals("login")) {
            key = (String)node.getAttribute("session_key");
            break;
         }

         if(node.children.size == 0 || 0 >= node.children.size) {
            key = null;
            break;
         }

         // Only the first child is followed at each level, so sibling nodes are never examined.
         node = node.getChild(0);
      }

      if(key == null) {
         node = root;

         while(true) {
            if(node.tag.equals("error")) {
               for(int i = 0; i < node.children.size; ++i) {
                  MarkupNode child;
                  if((child = node.getChild(i)).tag.equals("code")) {
                     ErrorReporter.report(child.text, 404);
                     // Only the first code child is reported; the outer break then ends the walk
                     // whether or not a code child was found.
                     break;
                  }
               }
               break;
            }

            if(node.children.size == 0 || 0 >= node.children.size) {
               break;
            }

            node = node.getChild(0);
         }
      }

      return key;
   }

   /**
    * Starts with "?" rather than a path, so the endpoint comes from elsewhere.
    */
   public final String buildGameUrl() {
      int cameraId;
      // The camera id is -1 whenever parsedCameraCount is not a valid index below cameraCount.
      if(GameScreen.parsedCameraCount >= 0 && GameScreen.parsedCameraCount < GameScreen.cameraCount) {
         cameraId = GameScreen.cameras[GameScreen.parsedCameraCount].id;
      } else {
         cameraId = -1;
      }

      int score;
      // Only boost charges above 5 count, at 125 each, plus 75 per life plus bonusScore. For
      // example, 7 charges, 2 lives and bonus 100 give 2*125 + 150 + 100 = 500.
      score = 0 + MathUtil.max(0, PlayField.boostCharges - 5) * 125 + PlayField.lives * 75 + PlayField.bonusScore;
      boolean scanned = MapController.foundByScan;
      // This is levelRow minus 11, so levelRow 12 reports level 1.
      int level = GameScreen.levelRow - 8 - 4 + 1;
      StringBuffer url;
      (url = new StringBuffer()).append("?camera_id=").append(cameraId);
      url.append("&score=").append(score);
      // Both tries values are failure counts plus one, so a first-time success reports 1.
      url.append("&tries_scan=").append(GameScreen.failedScans + 1);
      url.append("&tries_hack=").append(GameScreen.failedHacks + 1);
      url.append("&scanned=").append(scanned?1:0);
      url.append("&level=").append(level);
      url.append("&session_key=").append(this.sessionKey);
      url.append("&api_key=").append("YOUR_API_KEY");
      url.append("&format=xml");
      return url.toString();
   }

   /**
    * Also starts with "?", and carries only the stored key and the XML format flag.
    */
   public final String buildSessionUrl() {
      StringBuffer url;
      (url = new StringBuffer()).append("?session_key=").append(this.sessionKey);
      url.append("&format=xml");
      return url.toString();
   }
}
