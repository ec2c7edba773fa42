/**
 * Moves a point in a straight line from a start to an end point over a time derived from their
 * distance, applies splash damage once on arrival, then shows a fading square at the end point.
 * step adds 20 to elapsed per call and returns true only once elapsed passes duration plus 300, so
 * the caller can drop the object then. draw reads the same elapsed to choose between sparks along
 * the path and the fade. Positions and radii are 16.16 fixed point and go through PlayField to
 * reach screen coordinates.
 */
public final class Seeker {

	private int curX;

	private int curY;

	private int startX;

	private int startY;

	private int endX;

	private int endY;

	private int sparkTimer;

	private int duration;

	private int elapsed;

	private boolean resolved;

	private int splashRadius;

	private int damage;

	private boolean highlighted;

	private static int[] splashRadii = ResourceLoader.readInts(7);

	/**
	 * Divides the table entry by 100 as a fixed-point ratio, so an entry of 150 gives 1.5 (98304).
	 */
	public static final int getSplashRadius(int index) {
		return FixedMathReader.divFixed(splashRadii[index], 100);
	}

	private static final int threshold = FixedMathReader.divFixed(1, 3);

	Seeker(int startX, int startY, int endX, int endY, int splashRadius, int damage, boolean highlighted) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.curX = startX;
		this.curY = startY;
		int dx = endX - startX;
		int dy = endY - startY;
		int dist = FixedMathReader.sqrtFixed(
				FixedMathReader.mulFixed(dx, dx) + FixedMathReader.mulFixed(dy, dy));
		// Duration is the fixed-point distance times 150 with the fraction dropped, capped at 100:
		// a distance of 0.5 (32768) gives 75, and any distance of 2/3 or more gives 100. When
		// start equals end, duration is 0, so step never divides by it and damage lands on the
		// first call.
		this.duration = MathUtil.min(FixedMathReader.mulFixed(dist, 9830400) >> 16, 100);
		this.splashRadius = splashRadius;
		this.damage = damage;
		this.highlighted = highlighted;
		this.elapsed = 0;
		this.resolved = false;
		this.sparkTimer = 0;
	}

	public final int getDuration() {
		return this.duration;
	}

	public final boolean step() {
		if (this.elapsed > this.duration + 300) {
			return true;
		}
        if (this.elapsed < this.duration) {
            // t is elapsed over duration in fixed point; 40 of 75 gives about 0.53.
            int t = FixedMathReader.divFixed(this.elapsed, this.duration);
            this.curX = Interpolator.lerp(this.startX, this.endX, t);
            this.curY = Interpolator.lerp(this.startY, this.endY, t);
        } else {
            // resolved limits the splash to one pass over the mover list, on the first step where
            // elapsed reaches duration, although step keeps running for 300 more.
            if (!this.resolved) {
				ObjectVector list;
				int count = (list = GameDataStore.getMoverList()).size;
				for (int idx = 0; idx < count; idx++) {
					MovingEntity ent;
					int dist;
					// Null and airborne movers are skipped, and a mover is hit only if it passes
					// isWithinRange and scaledDistance does not return -1.
					if ((ent = (MovingEntity) list.get(idx)) != null && !ent.isAirborne()
							&& ent.isWithinRange(this.endX,this.endY,this.splashRadius,-1)
							&& (dist = GeometryUtil.scaledDistance(this.endX, this.endY, ent.posX,ent.posY, this.splashRadius)) != -1) {
						int amount;
						// Targets within a third of the scaled distance take full damage; farther
						// ones take damage scaled by dist.
						if (dist < threshold) {
							amount = this.damage;
						} else {
							// With damage 10 and dist 0.5 (32768), the product is 5<<16, so 5
							// after the shift.
							amount = FixedMathReader.mulFixed(this.damage << 16, dist) >> 16;
						}
						ent.takeDamage(amount);
					}
				}
				this.resolved = true;
			}
			this.curX = this.endX;
			this.curY = this.endY;
		}
		this.elapsed += 20;
		return false;
	}

	/**
	 * Because step adds 20 after resolving, this turns true right after the step call that applied
	 * the damage.
	 */
	public final boolean hasLanded() {
		// Finished once the travel time is over, as isInFlight below reads it.
		if (this.elapsed > this.duration) {
			return true;
		}
		return false;
	}

	public final boolean isInFlight() {
		return !(this.elapsed > this.duration);
	}

	public final void draw() {
		int screenX = PlayField.toScreenX(this.curX);
		int screenY = PlayField.toScreenY(this.curY);
		if (!(this.elapsed > this.duration)) {
			// A new spark is added whenever the timer is 0; each later draw takes 20 off 250 and
			// clamps at 0, so a spark is added every 14 draws.
			if (this.sparkTimer == 0) {
				EffectManager.addSpark(this.startX, this.startY, this.endX, this.endY,
						16384,
						15809880,
						11607352,
						16777215,
						212);
				this.sparkTimer = 250;
			} else {
				this.sparkTimer -= 20;
				if (this.sparkTimer <= 0) {
					this.sparkTimer = 0;
				}
			}
		} else {
			int radius = FixedMathReader.mulFixed(this.splashRadius, 983040) >> 16;
			// Alpha falls from 255 to 0 over the 300 after duration; 150 past duration gives 127.
			int alpha = FixedMathReader.mulFixed(
					MathUtil.clamp(65536 - FixedMathReader.divFixed(this.elapsed - this.duration, 300), 0, 65536),
					16711680) >> 16;
			int fillBase = this.highlighted ? 16711904 : 441384909;
			int strokeBase = this.highlighted ? 16711872 : 11206634;
			// Masking off the base colour's top byte lets only the computed alpha apply.
			Gfx.setColorArgb(alpha << 24 | fillBase & 16777215);
			Gfx.fillRect(screenX - radius, screenY - radius, radius << 1, radius << 1);
			Gfx.setColorArgb(alpha << 24 | strokeBase & 16777215);
			Gfx.drawRect(screenX - radius, screenY - radius, radius << 1, radius << 1);
		}
	}

	/**
	 * Four filled triangles, 7 long and 6 wide, sit 10 pixels to the left, right, above and below
	 * the end point, each with its tip toward it.
	 */
	public final void drawCrosshair() {
		int screenX = PlayField.toScreenX(this.endX);
		int screenY = PlayField.toScreenY(this.endY);
		Gfx.setColor(16711680);
		int gap = 10;
		Gfx.fillTriangle(screenX - gap, screenY,
				screenX - gap - 7, screenY + 3,
				screenX - gap - 7, screenY - 3);
		Gfx.fillTriangle(screenX + gap, screenY,
				screenX + gap + 7, screenY - 3,
				screenX + gap + 7, screenY + 3);
		Gfx.fillTriangle(screenX, screenY - gap,
				screenX - 3, screenY - gap - 7,
				screenX + 3, screenY - gap - 7);
		Gfx.fillTriangle(screenX, screenY + gap,
				screenX + 3, screenY + gap + 7,
				screenX - 3, screenY + gap + 7);
	}

}
