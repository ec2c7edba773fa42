/**
 * A plain record for one drawing request: a type code, a position, a size and an optional payload.
 * The factories set type 2 for a point, 3 for a rect and 4 for a box, and leave unused fields at
 * 0.
 */
public final class DrawCommand {
   public int type = 0;
   public int x = 0;
   public int y = 0;
   public int width = 0;
   public int height = 0;
   public Object payload;

   /**
    * Package-private, so code outside the package builds commands only through the factories.
    */
   DrawCommand() {
   }

   public static DrawCommand ofPoint(int x, int y) {
      DrawCommand command;
      (command = new DrawCommand()).type = 2;
      command.x = x;
      command.y = y;
      return command;
   }

   public static DrawCommand ofRect(int x, int y, int width, int height) {
      DrawCommand command;
      (command = new DrawCommand()).type = 3;
      command.x = x;
      command.y = y;
      command.width = width;
      command.height = height;
      return command;
   }

   public static DrawCommand ofBox(int x, int y, int width, int height) {
      DrawCommand command;
      (command = new DrawCommand()).type = 4;
      command.x = x;
      command.y = y;
      command.width = width;
      command.height = height;
      return command;
   }
}
