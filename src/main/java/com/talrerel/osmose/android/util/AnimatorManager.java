/*
 * Tracks the animator driving each animated property of a view, keeping one manager per view as a
 * view tag keyed by the hash of a fixed string. animateProperty and animateProperties first cancel
 * whatever is already animating the same properties. They then build a new ObjectAnimator, record
 * it under each property it drives, and attach a listener that drops those entries when it ends or
 * is cancelled. cancelAll cancels everything recorded for a view. This per-property map is the
 * shared state that lets a new animation replace an older one on the same property.
 */
package com.talrerel.osmose.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import com.google.common.collect.Maps;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.util.Map;

public final class AnimatorManager implements Serializable
{
    /**
     * Maps each property to the animator currently driving it; several keys point to one animator
     * when animateProperties groups them.
     */
    private final Map<AnimatedProperty, ObjectAnimator> animators;

    public AnimatorManager()
    {
        animators = Maps.newHashMap();
    }

    /**
     * The returned animator is not started here; the caller configures and starts it. For example,
     * animating ALPHA while an earlier ALPHA animator is tracked cancels the earlier one first.
     */
    public static ObjectAnimator animateProperty( final View view, final AnimatedProperty animatedProperty, final float... array )
    {
        final AnimatorManager manager = getManager( view );
        // Cancelling first keeps at most one tracked animator per property on this view.
        manager.cancelAnimators( animatedProperty );
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat( view, animatedProperty.propertyName, array );
        objectAnimator.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public final void onAnimationEnd( final Animator animator )
            {
                // The listener removes itself and the property entry whether the animation ends or
                // is cancelled, so a finished animator does not stay in the map.
                objectAnimator.removeListener( this );
                manager.animators.remove( animatedProperty );
            }

            @Override
            public final void onAnimationCancel( final Animator animator )
            {
                objectAnimator.removeListener( this );
                manager.animators.remove( animatedProperty );
            }
        } );
        // Recorded under the property key so a later animate call or cancelAll can find and cancel
        // it.
        manager.animators.put( animatedProperty, objectAnimator );
        return objectAnimator;
    }

    /**
     * Builds one animator that drives several properties at once, each PropertyValue giving a
     * property and its float values; like animateProperty, it returns the animator unstarted.
     */
    public static ObjectAnimator animateProperties( final View view, final PropertyValue... array )
    {
        final AnimatorManager manager = getManager( view );
        // Cancels any animator tracked for each requested property before the new one is built.
        for ( int length = array.length, i = 0; i < length; ++i )
        {
            manager.cancelAnimators( array[ i ].first );
        }
        final PropertyValuesHolder[] holders = new PropertyValuesHolder[ array.length ];
        for ( int j = 0; j < holders.length; ++j )
        {
            // For example, new PropertyValue(ALPHA, 0f, 1f) becomes a holder animating "alpha"
            // from 0 to 1.
            holders[ j ] = PropertyValuesHolder.ofFloat( array[ j ].first.propertyName, array[ j ].second );
        }
        final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder( view, holders );
        // Every property key points at the same animator, so cancelling any one of those
        // properties cancels the whole group.
        for ( int k = 0; k < array.length; ++k )
        {
            manager.animators.put( array[ k ].first, objectAnimator );
        }
        objectAnimator.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public final void onAnimationEnd( final Animator animator )
            {
                objectAnimator.removeListener( this );
                for ( int length = array.length, i = 0; i < length; ++i )
                {
                    manager.animators.remove( array[ i ].first );
                }
            }

            @Override
            public final void onAnimationCancel( final Animator animator )
            {
                objectAnimator.removeListener( this );
                for ( int length = array.length, i = 0; i < length; ++i )
                {
                    manager.animators.remove( array[ i ].first );
                }
            }
        } );
        return objectAnimator;
    }

    /**
     * Does nothing for a null view or a view that never got a manager.
     */
    public static void cancelAll( final View view )
    {
        if ( view != null )
        {
            // Reads the tag directly rather than through getManager, so no manager is created just
            // to be cancelled.
            final AnimatorManager animatorManager = (AnimatorManager) view.getTag( "AnimatorManagerTag".hashCode() );
            if ( animatorManager != null )
            {
                animatorManager.cancelAnimators();
            }
        }
    }

    // With no properties given, every property is cancelled
    private void cancelAnimators( final AnimatedProperty... array )
    {
        AnimatedProperty[] values;
        if ( array.length > 0 )
        {
            values = array;
        }
        else
        {
            values = AnimatedProperty.values();
        }
        for ( int length = values.length, i = 0; i < length; ++i )
        {
            final AnimatedProperty animatedProperty = values[ i ];
            // Properties with no tracked animator are skipped.
            final ObjectAnimator objectAnimator = this.animators.get( animatedProperty );
            if ( objectAnimator != null )
            {
                objectAnimator.cancel();
                this.animators.remove( animatedProperty );
            }
        }
    }

    /**
     * Returns the view's manager, creating and storing one on first use; the tag key is the same
     * string hash that cancelAll reads.
     */
    private static AnimatorManager getManager( final View view )
    {
        AnimatorManager animatorManager;
        if ( ( animatorManager = (AnimatorManager) view.getTag( "AnimatorManagerTag".hashCode() ) ) == null )
        {
            animatorManager = new AnimatorManager();
            view.setTag( "AnimatorManagerTag".hashCode(), animatorManager );
        }
        return animatorManager;
    }

    /**
     * View properties this class can animate; each name is passed to ObjectAnimator or
     * PropertyValuesHolder to select the property on the view.
     */
    public enum AnimatedProperty
    {
        ALPHA( "alpha" ),
        TRANSLATION_X( "translationX" ),
        TRANSLATION_Y( "translationY" ),
        SCALE_X( "scaleX" ),
        SCALE_Y( "scaleY" );

        private final String propertyName;

        private AnimatedProperty( final String propertyName )
        {
            this.propertyName = propertyName;
        }
    }

    /**
     * Pairs a property, as first, with the values to animate through, as second.
     */
    public static final class PropertyValue extends Pair<AnimatedProperty, float[]>
    {
        public PropertyValue( final AnimatedProperty animatedProperty, final float... array )
        {
            super( animatedProperty, array );
        }
    }
}
