/*
 * Estimates a camera pose from matched 2D image points and 3D points. It uses a robust PnP fit
 * with least median of squares, configured from the stored camera intrinsic.
 */
package com.talrerel.pose.solver;

import boofcv.factory.geo.ConfigLMedS;
import boofcv.factory.geo.ConfigPnP;
import boofcv.factory.geo.FactoryMultiViewRobust;
import boofcv.struct.calib.CameraPinholeRadial;
import boofcv.struct.geo.Point2D3D;
import com.talrerel.detection.BlanksheetDetector;

import java.util.List;
import java.util.Random;

import georegression.struct.se.Se3_F64;

import org.ddogleg.fitting.modelset.ModelMatcher;

public final class RansacPoseSolver extends PoseSolver
{
    private CameraPinholeRadial intrinsic = null;

    @Override
    public final void setIntrinsic(CameraPinholeRadial intrinsic)
    {
        this.intrinsic = intrinsic;
    }

    @Override
    public final Se3_F64 solve(List<Point2D3D> observations)
    {
        // setIntrinsic must be called before solve. Without it, solve throws an Error, not an
        // exception.
        if (this.intrinsic == null)
        {
            throw new Error("PnpRansac: intrinsic is null, use setIntrinsic()");
        }
        if (observations == null)
        {
            throw new Error("PnpRansac: observations must not be null !");
        }
        BlanksheetDetector.ensureInitialized();
        // A new estimator with a random seed is built on each call, so repeated solves on the same
        // input may return different poses. The second config argument, 50, is the LMedS cycle
        // count.
        final ModelMatcher<Se3_F64, Point2D3D> pnp = FactoryMultiViewRobust.pnpLMedS(new ConfigPnP(this.intrinsic),
                new ConfigLMedS(new Random().nextLong(), 50));
        // A failed fit is reported as a RuntimeException, unlike the Error thrown above for
        // missing setup.
        if (!pnp.process(observations))
        {
            throw new RuntimeException("Probably got bad input data with NaN inside of it");
        }
        return pnp.getModelParameters();
    }
}
