/**
 * Animates short-lived sprite entities held in a ListPool layer. The spawn methods allocate an
 * entity and set its start time, frame count, rate and lifetime. update advances a clock by 20
 * units, expires old entities, and moves and animates the rest. draw renders each one at its
 * rounded position plus the shared offsetX and offsetY. Group 1 is drawn centred on its position,
 * and group 8 as four image regions placed around it.
 */
public final class SpriteEffects {
   private int elapsed;
   private int layer = 1;
   public static int offsetX;
   public static int offsetY;
   /**
    * Copied into each new entity's velocity, so spawned effects stay in place.
    */
   private static final float[] zeroVector = new float[]{0.0F, 0.0F, 0.0F};

   public final void reset() {
      this.elapsed = 0;
      ListPool.clearList(this.layer);
   }

   public final void update() {
      // Each call advances the clock by a fixed 20 units, regardless of real time.
      this.elapsed += 20;
      ListPool.expireBefore(this.elapsed, this.layer);
      Entity entity = null;

      while((entity = ListPool.nextOf(entity, this.layer)) != null) {
         int age = this.elapsed - entity.startTime;
         switch(entity.group) {
         case 1:
         case 8:
            IntTable.addVector(entity.position, IntTable.scaleDown(entity.velocity));
            // For example, a flash (5 frames at rate 20) at age 100 shows frame 100*20/1000 % 5 =
            // 2.
            entity.frame = age * entity.frameRate / 1000 % entity.frameCount;
            break;
         case 2:
            IntTable.addVector(entity.position, IntTable.scaleDown(entity.velocity));
         }
      }
   }

   public final void draw() {
      Entity entity = null;

      while((entity = ListPool.nextOf(entity, this.layer)) != null) {
         // Adding 0.5 before the cast rounds non-negative coordinates to the nearest pixel.
         int x = (int)(entity.position[0] + 0.5D) + offsetX;
         int y = (int)(entity.position[1] + 0.5D) + offsetY;
         switch(entity.group) {
         case 1:
            int w = Gfx.getImageWidth(entity.imageId) >> 1;
            int h = Gfx.getImageHeight(entity.imageId) >> 1;
            Gfx.drawImage(entity.imageId + entity.frame, x - w, y - h);
            break;
         case 2:
            ((TextLayout)null).draw(x, y);
            break;
         case 8:
            // Full image size; the four calls place the image at the top-left, top-right,
            // bottom-left and bottom-right of the position, each with a different argument from 0
            // to 3.
            w = Gfx.getImageWidth(entity.imageId);
            h = Gfx.getImageHeight(entity.imageId);
            Gfx.drawImageRegion(entity.imageId + entity.frame, w, h, 0, x - w, y - h);
            Gfx.drawImageRegion(entity.imageId + entity.frame, w, h, 2, x, y - h);
            Gfx.drawImageRegion(entity.imageId + entity.frame, w, h, 1, x - w, y);
            Gfx.drawImageRegion(entity.imageId + entity.frame, w, h, 3, x, y);
         }
      }

   }

   public final void spawnFlash(float[] position) {
      Entity e;
      IntTable.copyVector((e = ListPool.allocate(1, this.layer)).position, position);
      IntTable.copyVector(e.velocity, zeroVector);
      e.frame = 0;
      e.startTime = this.elapsed;
      e.frameCount = 5;
      e.frameRate = 20;
      e.imageId = 199;
      // Five frames at rate 20 take 5*1000/20 = 250 units, so the flash plays exactly once.
      e.lifetime = 250;
   }

   public final void spawnBurst(float[] position) {
      Entity e;
      IntTable.copyVector((e = ListPool.allocate(8, this.layer)).position, position);
      IntTable.copyVector(e.velocity, zeroVector);
      e.frame = 0;
      e.startTime = this.elapsed;
      e.frameCount = 8;
      e.frameRate = 15;
      e.imageId = 216;
      // At rate 15, age 400 reaches only frame 6, so the burst ends before all 8 frames have
      // played.
      e.lifetime = 400;
   }
}
