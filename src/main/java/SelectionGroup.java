/**
 * Holds child components and tracks one selected child by index, where -1 means none. setCurrent
 * moves focus from the old child to the new one. Keys and pointer events are offered to children,
 * and the child that handles one becomes current. Pointer coordinates are made local by
 * subtracting this group's origin, and focusBounds and paint add that origin back.
 */
public class SelectionGroup extends ToggleWidget {


  protected int selected;

  public SelectionGroup() {
    super();
    selected = -1;
  }

  public void clearChildren() {
    super.clearChildren();
    selected = -1;
  }

  public final Component getCurrent() {
    return getChild( selected );
  }

  protected final void setCurrent( int index ) {
    Component child;
    if ( selected >= 0 && (child = getChild( selected )) != null ) {
      child.setFocus( false );
    }
    selected = index;
    // setCurrent(-1) also reaches here, so focus is only set when getChild finds a child for the
    // index.
    if ( (child = getChild( selected )) != null ) {
      child.setFocus( true );
    }
  }

  public int handleKey( int event, int key ) {
    Component child;
    // Counts down from the last child and stops at the first index for which getChild gives null.
    int index = childCount();
    while (true) {
      index--;
      if ((child = getChild( index )) == null) {
        break;
      }
      int result = child.handleKey( event, key );
      if (result != 0) {
        setCurrent( index );
        return result;
      }
    }
    return 0;
  }


  public final int handlePointer( int type, int x, int y ) {
    x -= bounds[ 0 ];
    y -= bounds[ 1 ];
    
    // try the currently selected widget first
    Component child;
    int result;
    // Only a positive result keeps the event with the current child; zero or negative falls
    // through to the hit tests.
    if ( (child = getCurrent()) != null && child.isVisible() && selected != -1 && (result = child.handlePointer( type, x, y )) > 0 ) {
      if ( result >= 2 ) // a result of 2 or more clears the selection
        setCurrent( -1 );
      return result;
    }

    int index = childCount();
    // Tests in reverse of paint order, so the child painted last, on top, wins an overlap.
    while ( (child = getChild( --index )) != null ) {
      if ( child.containsPoint( x, y ) && child.isVisible() && (result = child.handlePointer( type, x, y )) != 0 ) {
        setCurrent( index );
        return result;
      }
    }

    // otherwise, check if anything is close
    int selection = -1;
    // For bounds (10,10,20,20) and point (20,34), the center is (20,20) and the distance is 14; on
    // a tie the strict < keeps the higher index.
    int distance = Integer.MAX_VALUE;

    index = childCount();
    while ( (child = getChild( --index )) != null ) {
      // Near-miss pass: a point outside the child but inside its bounds widened by its touch
      // margin picks the closest child by center distance.
      if ( child.isVisible() && !child.containsPoint( x, y ) && RectUtil.containsPoint( child.bounds, x, y, child.getTouchMargin() ) ) {
        int centerX = child.bounds[ 0 ] + child.bounds[ 2 ] / 2;
        int centerY = child.bounds[ 1 ] + child.bounds[ 3 ] / 2;
        int childDist = MathUtil.sqrt( ( centerX - x ) * ( centerX - x ) + ( centerY - y ) * ( centerY - y ) );
        if ( childDist < distance ) {
            distance = childDist;
            selection = index;
        }
      }
    }

    if ( selection >= 0 ) {
      if ( (child = getChild( selection )) == null ) {
        return 0;
      }
      else if ( (result = child.handlePointer( type, x, y )) != 0 ) {
        setCurrent( selection );
        return result;
      }
    }

    // When every pass misses, focus is removed from the old child.
    setCurrent( -1 );
    return 0;

  }

  public final boolean focusBounds( int[] out ) {
    Component child;
    if ( selected < 0 || (child = getCurrent()) == null || !child.focusBounds( out ) )
      return false;

    out[ 0 ] += bounds[ 0 ];
    out[ 1 ] += bounds[ 1 ];
    return true;
  }

  public final boolean selectChild( Component sub ) {
    Component child;
    for ( int i = 0; (child = getChild( i )) != null; i++ ) {
      if ( child.equals( sub ) ) {
        setCurrent( i );
        child.setFocus( true );
        return true;
      }
    }
    return false;
  }
  
  public final void selectFirst() {
    setCurrent( 0 );
  }

  public void paint( int x, int y ) {
    if ( !isVisible() ) return;
    Component child;
    for ( int i = 0; (child = getChild( i )) != null; i++ )
      child.paint( bounds[ 0 ] + x, bounds[ 1 ] + y );
  }
}
