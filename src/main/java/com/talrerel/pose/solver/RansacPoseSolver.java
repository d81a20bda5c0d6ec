package com.talrerel.pose.solver;

import a.d.d.d_2;
import a.d.d.l;
import a.f.a.c_2;
import a.f.e.f_2;
import com.talrerel.detection.BlanksheetDetector;

import java.util.List;
import java.util.Random;

import org.b.a.a.e_2;

public final class RansacPoseSolver extends PoseSolver
{
    private c_2 intrinsic = null;

    @Override
    public final void setIntrinsic2(c_2 intrinsic)
    {
        this.intrinsic = intrinsic;
    }

    @Override
    public final c.e.f.b_2 solve(List<f_2> observations)
    {
        // setIntrinsic2 must be called before solve. Without it, solve throws an Error, not an
        // exception.
        if (this.intrinsic == null)
        {
            throw new Error("PnpRansac: intrinsic is null, use setIntrinsic()");
        }
        if (observations == null)
        {
            throw new Error("PnpRansac: observations must not be null !");
        }
        // Runs on every call, before the solver object is built.
        BlanksheetDetector.ensureInitialized();
        // A new random seed is drawn on each call.
        final e_2 pnp = l.pnpLMedS(new d_2(this.intrinsic),
                new a.d.d.c_2(new Random().nextLong(), 50));
        // A false result becomes an unchecked exception. The message takes bad input such as NaN
        // as the likely cause.
        if (!pnp.a(observations))
        {
            throw new RuntimeException("Probably got bad input data with NaN inside of it");
        }
        return (c.e.f.b_2) pnp.a();
    }
}
