/**
 * Lays out children from an int array that attachAnchored or attachFilled fills before adding each
 * child, and that setSize reads back with getArray(i). Slots 0–1 are pixel offsets, 2–3 the
 * group-side anchor fraction, 4–5 the child-side fraction, and 6–7 flags that stretch the child to
 * the group's width or height. setSize stores the group size, packs each child while keeping the
 * largest touch margin, and sizes the stretched children. It then places each child at ((groupSize
 * × anchor − childSize × anchor) >> 16) + offset. Example: addChild uses 0x8000, so a 50-wide
 * child in a 200-wide group lands at x = 75.
 */
public final class SpriteGroup extends PoolingComponent {

   private int maxTouchMargin = 0;

   public final void addChild(Component child) {
      attachAnchored(child, 0x8000, 0x8000, 0, 0);
   }

   public final void attachAt(Component child, int alignX, int alignY) {
      attachAnchored(child, alignX, alignY, 0, 0);
   }
   
   // alignX and alignY are 16.16 fractions of the parent and child sizes
   public final void attachAnchored(Component child, int alignX, int alignY, int offsetX, int offsetY) {
      int[] layout = newClearedArray();
      layout[2] = layout[4] = alignX;
      layout[3] = layout[5] = alignY;
      layout[0] = offsetX;
      layout[1] = offsetY;
      super.addChild(child);
   }

   public final void attachFilled(Component child) {
      int[] layout = newClearedArray();
      layout[6] = layout[7] = 1;
      super.addChild(child);
   }

   public final void pack() {
      super.pack();
   }

   public final void setSize(int width, int height) {

      bounds[2] = width;
      bounds[3] = height;

      Component child;
      for (int i = 0; (child = getChild(i)) != null; i++) {
         child.pack();
         // The largest touch margin is kept and reported by getTouchMargin; it never
         // shrinks.
         if (child.getTouchMargin() > maxTouchMargin) {
            maxTouchMargin = child.getTouchMargin();
         }
      }
      for (int i = 0; (child = getChild(i)) != null; i++) {
         int[] layout = getArray(i);
         if (layout[6] > 0 || layout[7] > 0) {
            int[] widthSource = (layout[6] > 0) ? this.bounds : child.bounds;
            int[] heightSource = (layout[7] > 0) ? this.bounds : child.bounds;
            child.setSize(widthSource[2], heightSource[3]);
         }
         for (int j = 0; j < 2; j++) {
            child.bounds[j] = ((((this.bounds[j+2] * layout[j+2]) - (child.bounds[j+2] * layout[j+4])) >> 16) + layout[j]);
         }
      }
   }

   public final int getTouchMargin() {
      return maxTouchMargin;
   }

}
