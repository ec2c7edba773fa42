/**
 * Angles handled here are whole degrees in 0..359 unless noted; fixed-point values are 16.16, so
 * 1.0 is 65536.
 */
public final class GeometryUtil {

  // 16.16 fixed-point sine and cosine for each whole degree
  public static int[] sinTable = new int[ 360 ];
  public static int[] cosTable = new int[ 360 ];
  static {
    for ( int i = 0; i < 360; i++ ) {
      // 0.0174533 is pi/180 rounded, so 90 degrees gives about 1.5708 radians.
      float rads = i * 0.0174533f; // convert to radians
      float sin = (float)Math.sin( rads );
      float cos = (float)Math.cos( rads );
      // Scaling by 65536 turns the float into 16.16; sinTable[90] comes out as 65536.
      sinTable[ i ] = MathBox.round( sin * 65536.0f );
      cosTable[ i ] = MathBox.round( cos * 65536.0f );
    }
  }

  // Approximates the angle of the vector from (ox, oy) to (nx, ny) and returns
  // it rounded to whole degrees.
  public final static int atan2Degrees( int ox, int oy, int nx, int ny )
  {
    float dx, dy, angle;
    dx = nx - ox;
    dy = ny - oy;
    // Exact zero checks are valid because dx and dy come from int differences.
    if( dy == .0 ) {
      if( dx >= .0 )
        angle = 0f;
      else if( dx < .0 )
        angle = (float) Math.PI;
      else
        angle = 0f;
    }
    else {
      if( dx == .0 ) {
        if( dy > 0 )
          angle = (float) Math.PI / 2.0f;
        else
          angle = (float) Math.PI * (-1f) / 2.0f;
      }
      else {
        // Only the first-quadrant size of the angle is computed here; the signs of dx and dy pick
        // the quadrant below.
        float ratio = Math.abs( dy / dx );
        // Converts the tangent to a sine: ratio 1 gives 1/sqrt(2), about 0.7071.
        float sine = ratio / (float) Math.sqrt( ratio * ratio + 1.0f );
        // polynomial approximation of the first quadrant angle
        float base = (float) Math.PI / 2.0f - (float) Math.sqrt( 1.0f - sine )
            * ( 1.5707288f + sine * ( -0.2121144f + sine * ( 0.074261f + sine * -0.0187293f ) ) );
        // Result range is -pi..pi, so the returned degrees run from -180 to 180 and may be
        // negative.
        if( dx > .0 ) {
          angle = dy > .0 ? base : -base;
        }
        else {
          angle = dy > .0 ? (float) Math.PI - base : base - (float) Math.PI;
        }
      }
    }
    // Adding 0.5 before floor rounds to nearest; 0.7854 rad gives 45.0 + 0.5, floored to 45.
    return (int) Math.floor( angle * 57.29578f + .5f );
  }

  // Given a start angle and a desired angle, return an angle that turns towards
  // the desired angle at the given rate.  The start angle and the rate are in
  // fixed point format; the desired angle and the allowed variance are in
  // whole degrees.
  public final static int turnToward(int fixedStartAngle,
                                     int fixedRate,
                                     int allowedVariance,
                                     int desiredAngle) {
    // Adding 720 to both sides cancels out, so this is a plain difference with no wrap-around; 359
    // and 1 count as 358 apart.
    if (MathUtil.abs((desiredAngle + 720) - ((fixedStartAngle >> 16) + 720)) < allowedVariance) {
      // The provided startAngle is to close to the desired angle, just
      // change the angle.  Note: this is the only place in this function
      // that we use the allowed variance
      return (desiredAngle << 16);
    }
    int endAngle;
    int unfixedStartAngle = (fixedStartAngle >> 16);
    if (unfixedStartAngle > desiredAngle) {
      // Distance going upward through 360: start 350, desired 10 gives 20, against 340 going down.
      int upDistance = (desiredAngle + 360) - unfixedStartAngle;
      int downDistance = unfixedStartAngle - desiredAngle;
      if (upDistance < downDistance) {
        // Increasing the angle is the shorter way round.
        endAngle = (fixedStartAngle + fixedRate);
        // Keeps the result inside 0..360<<16 after crossing the top.
        if (endAngle >= (360 << 16)) {
          endAngle = (endAngle - (360 << 16));
        }
      } else {
        endAngle = (fixedStartAngle - fixedRate);
        if (endAngle < 0) {
          endAngle = (endAngle + (360 << 16));
        }
      }
    } else {
      // Distance going downward through 0: start 10, desired 350 gives 20, so the angle decreases.
      int downDistance = (unfixedStartAngle + 360) - desiredAngle;
      int upDistance = desiredAngle - unfixedStartAngle;
      if (downDistance > upDistance) {
        // Increasing the angle is the shorter way round.
        endAngle = (fixedStartAngle + fixedRate);
        if (endAngle >= (360 << 16)) {
          endAngle = (endAngle - (360 << 16));
        }
      } else {
        endAngle = (fixedStartAngle - fixedRate);
        if (endAngle < 0) {
          endAngle = (endAngle + (360 << 16));
        }
      }
    }
    return endAngle;
  }

  // Returns -1 when the points are farther apart than the given limit.
  public final static int scaledDistance(int x, int y, int cx, int cy, int range) {
    int dx = x - cx;
    int dy = y - cy;
    // The sum of squares can overflow int when dx or dy is large in fixed point.
    int distance = FixedMathReader.sqrtFixed(FixedMathReader.mulFixed(dx, dx) + FixedMathReader.mulFixed(dy, dy));
    if (distance > range) {
      return -1;
    }
    // The result is kept in 0..65536, i.e. 0 to 1.0 in 16.16.
    return MathUtil.clamp(FixedMathReader.divFixed(distance, range),
        0, 65536);
  }


  /**
   * Splits grid into row and column; odd rows 1, 3, 5, 7 mirror the column, and rows 0 or 8 and
   * above keep orientation 0. width must be nonzero.
   */
  public final static void gridToCell( int[] out, int grid, int width )
  {
    int row = grid / width;
    int col = grid % width;
    int orientation = 0; // default

    // row 1
    if( row == 1 ) {
      col = (width - 1) - col;
      orientation = 7;
    }
    // row 2
    else if( row == 2 ) {
      orientation = 5;
    }
    // row 3
    else if( row == 3 ) {
      orientation = 1;
      col = (width - 1) - col;
    }
    // row 4
    else if( row == 4 ) {
      orientation = 3;
    }
    // row 5
    else if( row == 5 ) {
      orientation = 4;
      col = (width - 1) - col;
    }
    // row 6
    else if( row == 6 ) {
      orientation = 6;
    }
    // row 7
    else if( row == 7 ) {
      orientation = 2;
      col = (width - 1) - col;
    }

    out[ 0 ] = col;
    out[ 1 ] = orientation;
  }


  /**
   * Same layout as gridToCell with a fixed width of 4, but a different orientation for each row;
   * the default is 3.
   */
  public final static void indexToCell( int[] out, int index )
  {
    int row = index / 4;
    int col = index % 4;
    int orientation = 3; // default

    // row 1
    if( row == 1 ) {
      col = 3 - col;
      orientation = 7;
    }
    // row 2
    else if( row == 2 ) {
      orientation = 6;
    }
    // row 3
    else if( row == 3 ) {
      orientation = 1;
      col = 3 - col;
    }
    // row 4
    else if( row == 4 ) {
      orientation = 0;
    }
    // row 5
    else if( row == 5 ) {
      orientation = 4;
      col = 3 - col;
    }
    // row 6
    else if( row == 6 ) {
      orientation = 5;
    }
    // row 7
    else if( row == 7 ) {
      orientation = 2;
      col = 3 - col;
    }

    out[ 0 ] = col;
    out[ 1 ] = orientation;
  }

  /**
   * Shared buffer: each polarOffset call overwrites the previous result, and concurrent callers
   * interfere.
   */
  private static int[] scratch = new int[2]; // reuse this
  public static int[] polarOffset( int magnitude, int side, int angle )
  {
    int sin, cos;
    // angle must be 0..359, or the array index throws.
    sin = sinTable[ angle ];
    cos = cosTable[ angle ];

    int x, y;
    // Rotates (magnitude, side) by angle; at 90 degrees x becomes -side and y becomes
    // magnitude.
    x = FixedMathReader.mulFixed( cos, magnitude ) - FixedMathReader.mulFixed( sin, side );
    y = FixedMathReader.mulFixed( sin, magnitude ) + FixedMathReader.mulFixed( cos, side );
    scratch[ 0 ] = x;
    scratch[ 1 ] = y;
    return scratch;
  }
}
