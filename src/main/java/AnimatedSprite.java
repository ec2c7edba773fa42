/**
 * Shows a looping animation whose frames are consecutive image ids starting at imageId. Each tick
 * adds 20 to the elapsed time. paint turns that time, speed and the phase offset into a frame
 * index. The index wraps modulo length, or in ping-pong mode runs forward and then back. The
 * chosen frame is drawn centered in the widget's absolute bounds.
 */
public final class AnimatedSprite extends ImageWidget {

  private int time;

  private static final int[] scratch = new int[4];

  private int length;
  private int speed;
  private int offset;
  private boolean pingPong;
  private boolean visible = true;

  public AnimatedSprite(int imageId, int numLoops, int loopsPerSecond ) {
    super( imageId );
    this.pingPong = false;
    this.length = numLoops;
    this.speed = loopsPerSecond;
  }
  
  public AnimatedSprite(int imageId, int numLoops, int loopsPerSecond, int transform) {
    super(imageId, transform);
    this.pingPong = false;
    this.length = numLoops;
    this.speed = loopsPerSecond;
  }

  public final AnimatedSprite setPhase( int loopOffset ) {
    this.offset = loopOffset;
    return this;
  }

  public final AnimatedSprite enablePingPong() {
    pingPong = true;
    return this;
  }

  public final void setVisible( boolean visible ) {
    this.visible = visible;
  }

  public final boolean isVisible() {
    return visible;
  }

  public final void tick() {
    // With speed 10, fifty ticks bring time to 1000, and 1000 * 10 / 1000 advances the loop by 10
    // frames.
    time += 20;
  }

  public final void paint( int offsetX, int offsetY ) {
    if ( !visible ) return;
    int loop = ( time * speed / 1000 ) + offset;
    if ( pingPong ) {
      if ( loop != 0 ) loop = loop % ( length * 2 );
      // Reflects the second half: with length 4, loop 5 becomes 4 - (5 - 4) - 1 = 2, so the frames
      // run 0,1,2,3,3,2,1,0.
      if ( loop >= length ) loop = length - ( loop - length ) - 1;
    }
    else {
      if ( loop != 0 ) loop = loop % length;
    }
    if ( imageId > 0 ) {
      // scratch is shared by every instance and is read below as x, y, width, height.
      getAbsoluteBounds( scratch, offsetX, offsetY );
      if ( transform == 0 ) {
        ImageDrawer.drawImageCentered( imageId + loop, scratch );
      }
      else {
        // The base image's size centers every frame, whatever loop is.
        int w = Gfx.getImageWidth( imageId );
        int h = Gfx.getImageHeight( imageId );
        int x = scratch[ 0 ] + ( scratch[ 2 ] - w ) / 2;
        int y = scratch[ 1 ] + ( scratch[ 3 ] - h ) / 2;
        Gfx.drawImageRegion( imageId + loop, w, h, transform, x, y );
      }
    }
  }
}
