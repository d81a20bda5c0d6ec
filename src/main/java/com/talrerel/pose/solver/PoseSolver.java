package com.talrerel.pose.solver;

import boofcv.struct.calib.CameraPinholeRadial;
import boofcv.struct.geo.Point2D3D;

import georegression.struct.se.Se3_F64;

import java.util.List;

/**
 * Base class for pose solvers. Each subclass turns associated 2D–3D observations into one pose.
 */
public abstract class PoseSolver
{
    /**
     * The default ignores the intrinsic. Only solvers that need it override this to keep it.
     */
    public void setIntrinsic(CameraPinholeRadial intrinsic)
    {
        //The intrinsic argument is made available for Classes that needs them.
        //is not used in all pose_solvers
    }

    /**
     * This method performs the solver action
     * @param observations The set of associated 2D points with 3D points
     * @return the estimated pose
     */
    public abstract Se3_F64 solve(List<Point2D3D> observations);
}
