/**
 * Animates a beam from an origin to a target point, drawn as a filled quadrilateral band with edge
 * lines, a centre line and end sprites. advance adds 20 to progress on each call and reports
 * completion once progress passes the duration (350 for wide beams, 150 otherwise). It uses the
 * squared progress ratio to halve the band's width after one third and then to drop the band fill
 * after two thirds. cacheCorners writes screen positions into a static buffer shared by every
 * instance, so it must run for an effect right before isVisible and draw read that buffer.
 */
final class SweepEffect {
  private int[] corners = new int[8];
  private int originX;
  private int originY;
  private int targetX;
  private int targetY;
  private int colorA;
  private int colorB;
  private int colorC;
  private int progress;
  private boolean wide;
  private int spriteBase;
  private int rawScale;
  private int angle;
  private int phase;
  /**
   * Shared by all instances; holds only the corners of the effect cached most recently.
   */
  private static int[] screenCorners = new int[8];
  private static final int ONE_THIRD;

  SweepEffect(int originX, int originY, int targetX, int targetY, int scale, int colorA, int colorB, int colorC, int spriteBase) {
    // A scale of at least 32768 (0.5 in 16.16) selects the longer 350 duration.
    this.wide = scale >= 32768;
    this.originX = originX;
    this.originY = originY;
    this.targetX = targetX;
    this.targetY = targetY;
    this.rawScale = scale;
    // Adding 90 turns the band perpendicular to the beam; the extra 720 keeps the modulo operand
    // non-negative for negative angles.
    this.angle = (GeometryUtil.atan2Degrees(originX, originY, targetX, targetY) + 90 + 720) % 360;
    this.colorA = colorA;
    this.colorB = colorB;
    this.colorC = colorC;
    this.progress = 0;
    this.spriteBase = spriteBase;
    this.phase = 3;
    this.computeCorners(this.originX, this.originY, this.targetX, this.targetY, this.rawScale);
  }

  private void computeCorners(int fromX, int fromY, int toX, int toY, int scale) {
    // The half-width is scale * 0.5 along the perpendicular; corners 0 to 3 flank the origin and 4
    // to 7 flank the target.
    int[] offset = GeometryUtil.polarOffset(FixedMathReader.mulFixed(scale, 32768), 0, this.angle);
    this.corners[0] = fromX - offset[0];
    this.corners[1] = fromY - offset[1];
    this.corners[2] = fromX + offset[0];
    this.corners[3] = fromY + offset[1];
    this.corners[4] = toX - offset[0];
    this.corners[5] = toY - offset[1];
    this.corners[6] = toX + offset[0];
    this.corners[7] = toY + offset[1];
  }

  private final int getDuration() {
    return this.wide?350:150;
  }

  final boolean advance() {
    this.progress += 20;
    int ratio = MathUtil.clamp(FixedMathReader.divFixed(this.progress, this.getDuration()), 0, 65536);
    // Squaring eases the timing. For a wide beam at progress 220, 0.63 squared is 0.40, past a
    // third, so the corners are rebuilt at half the scale; at 300, 0.86 squared is 0.73, and the
    // phase becomes 1.
    if((ratio = FixedMathReader.mulFixed(ratio, ratio)) > ONE_THIRD && ratio < ONE_THIRD << 1) {
      if(this.phase == 3) {
        this.computeCorners(this.originX, this.originY, this.targetX, this.targetY, FixedMathReader.mulFixed(this.rawScale, 32768));
        this.phase = 2;
      }
    } else if(ratio >= ONE_THIRD << 1 && this.phase == 2) {
      this.phase = 1;
    }

    // A wide beam finishes on the 18th call (360 > 350) and a narrow one on the 8th (160 > 150).
    return this.progress > this.getDuration();
  }

  final void cacheCorners() {
    for(int i = 0; i < 4; ++i) {
      int index = i << 1;
      screenCorners[index] = PlayField.toScreenX(this.corners[index]);
      screenCorners[index + 1] = PlayField.toScreenY(this.corners[index + 1]);
    }

  }

  static boolean isVisible() {
    for(int i = 0; i < 2; ++i) {
      int index = i << 2;
      // Visible if the midpoint of either end edge is on screen, outside 21 pixel bands at the top
      // and bottom.
      int centerX = screenCorners[index] + screenCorners[index + 2] >> 1;
      int centerY = screenCorners[index + 1] + screenCorners[index + 3] >> 1;
      if(centerX >= 0 && centerX < Viewport.width && centerY > 21 && centerY < Viewport.height - 21) {
        return true;
      }
    }

    return false;
  }

  final void draw() {
    int remaining = 65536 - MathUtil.clamp(FixedMathReader.divFixed(this.progress, this.getDuration()), 0, 65536);
    // Multiplying by 255 << 16 maps the squared remaining fraction to a blend weight from 0 to
    // 255.
    int blend = FixedMathReader.mulFixed(FixedMathReader.mulFixed(remaining, remaining), 16711680) >> 16;
    if(this.phase > 1) {
      Gfx.setColor(this.colorA);
      Gfx.fillTriangle(screenCorners[0], screenCorners[1], screenCorners[4], screenCorners[5], screenCorners[2], screenCorners[3]);
      Gfx.fillTriangle(screenCorners[2], screenCorners[3], screenCorners[4], screenCorners[5], screenCorners[6], screenCorners[7]);
      Gfx.setColor(this.colorB);
      Gfx.drawLine(screenCorners[0], screenCorners[1], screenCorners[4], screenCorners[5]);
      Gfx.drawLine(screenCorners[2], screenCorners[3], screenCorners[6], screenCorners[7]);
    }

    Gfx.setColor(ColorBlend.blend(this.colorC, this.colorA, blend));
    int startX = screenCorners[0] + screenCorners[2] >> 1;
    int startY = screenCorners[1] + screenCorners[3] >> 1;
    int endX = screenCorners[4] + screenCorners[6] >> 1;
    int endY = screenCorners[5] + screenCorners[7] >> 1;
    Gfx.drawLine(startX, startY, endX, endY);
    // The remaining fraction times 4, clamped to 1 to 4, picks sprite frames 0 to 3, which shrink
    // as the beam ends; the sprites are offset by 4 pixels to centre them.
    int size = MathUtil.clamp(FixedMathReader.mulFixed(remaining, 262144) >> 16, 1, 4);
    int frame = size - 1;
    Gfx.setColor(16777215);
    Gfx.drawImage(this.spriteBase + frame, startX - 4, startY - 4);
    Gfx.drawImage(this.spriteBase + frame, endX - 4, endY - 4);
    // The burst is placed at the target end's midpoint, shifted by the SpriteEffects offsets, with
    // a random value between 100 and 199 and a random blend of two fixed colours.
    ParticleSystem.spawnBurst((screenCorners[4] + screenCorners[6] >> 1) - SpriteEffects.offsetX, (screenCorners[5] + screenCorners[7] >> 1) - SpriteEffects.offsetY, size, 100 + Platform.randomInt(100), ColorBlend.blend(15143956, 16756736, Platform.randomInt(255)));
  }

  static {
    ONE_THIRD = FixedMathReader.divFixed(1, 3);
  }
}
