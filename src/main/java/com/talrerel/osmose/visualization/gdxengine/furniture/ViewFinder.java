/*
 * A hidden group that builds and adds a model chosen by viewfinder kind, either an AlarmClockModel
 * scaled to 0.33 or a SquareModel, and then turns itself -90° about Y.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.objects.AlarmClockModel;
import com.talrerel.osmose.visualization.gdxengine.objects.SquareModel;

public final class ViewFinder extends Group {
    public ViewFinder(int viewfinderKind) {
        super();
        this.setName("viewFinder");
        this.visible = false;
        // Kind 0 falls back to FIXED. Any other value besides FIXED and SLIDING leaves the group
        // with no model and no rotation.
        if (viewfinderKind == 0) {
            viewfinderKind = ViewFinderKind.FIXED;
        }
        switch (viewfinderKind) {
            case ViewFinderKind.FIXED: {
                final AlarmClockModel clockModel = new AlarmClockModel();
                clockModel.setTarget(this);
                clockModel.create();
                this.addChild(clockModel);
                final Vector3 scale = new Vector3(0.33f, 0.33f, 0.33f);
                // The scale is set and the transform updated before the rotation is applied.
                this.scale.set(scale);
                super.updateTransform();
                this.rotate(Vector3.Y, -90, false);
                break;
            }
            case ViewFinderKind.SLIDING: {
                final SquareModel viewModel = new SquareModel();
                viewModel.setTarget(this);
                viewModel.create();
                this.addChild(viewModel);
                this.rotate(Vector3.Y, -90, false);
                break;
            }
            default:
                break;
        }
    }

    // Viewfinder kinds, kept as int constants
    public static final class ViewFinderKind {
        public static final int FIXED = 1;
        public static final int SLIDING = 2;
        private static final int[] VALUES = {FIXED, SLIDING};

        /**
         * Returns a copy, so callers cannot change the stored array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected ViewFinderKind() {
        }
    }
}
