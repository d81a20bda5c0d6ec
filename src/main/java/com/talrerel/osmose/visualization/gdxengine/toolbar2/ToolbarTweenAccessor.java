/*
 * Lets the tween engine read and write a `HudToolbar`'s x and y for tween type 1, the only type
 * handled, as used by `SlidingMenu`. Any other type trips the assertion when assertions are
 * enabled; otherwise `setValues` does nothing and `getValues` returns -1.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar2;

import aurelienribon.tweenengine.TweenAccessor;

public class ToolbarTweenAccessor
	implements
		TweenAccessor<HudToolbar>
{

	/* (non-Javadoc)
	 * @see aurelienribon.tweenengine.TweenAccessor#setValues(java.lang.Object, int, float[])
	 */
	@Override
	public void setValues(final HudToolbar target, 
						  final int tweenType,
						  final float[] newValues) {
		switch (tweenType) {
			case 1: // x/y position
				target.setX(newValues[0]);
				target.setY(newValues[1]);
				break;
	
			default:
				assert false;
				break;
		}
	}


	/* (non-Javadoc)
	 * @see aurelienribon.tweenengine.TweenAccessor#getValues(java.lang.Object, int, float[])
	 */
	@Override
	public int getValues(final HudToolbar target, final int tweenType, final float[] returnValues) {
		int returnValue = -1;
		
		switch (tweenType) {
			case 1: // x/y position
				returnValues[0] = target.getX();
				returnValues[1] = target.getY();
				// Tells the engine that two entries of `returnValues`, x then y, are in use,
				// matching the two targets passed to `target` in `SlidingMenu`.
				returnValue = 2;
				break;

			default:
				assert false;
				
				break;
		}
	
		return returnValue;
	}

}
