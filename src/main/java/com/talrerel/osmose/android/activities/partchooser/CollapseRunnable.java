/*
 * Wraps a PartChooserFragment3, and running it calls that target's onCollapsed. Since the
 * constructor is private, other classes obtain one through create.
 */
package com.talrerel.osmose.android.activities.partchooser;

final class CollapseRunnable implements Runnable
{
  private final PartChooserFragment3 target;

  private CollapseRunnable( final PartChooserFragment3 target )
  {
    this.target = target;
  }

  public static Runnable create( final PartChooserFragment3 target )
  {
    return new CollapseRunnable( target );
  }

  @Override
  public final void run()
  {
    target.onCollapsed();
  }
}
