package dynamics.constraints;

import common.MathUtils.Mat33;
import common.MathUtils.Vec3;

/** Defines an anchor for the position constraint joint.*/
public class Anchor
{
    /** Effective-mass matrix.*/
	public Mat33 M;
	/** The position of the anchor relative to BodyA's centroid and orientation.*/
	public Vec3 localAnchor1;
	/** The position of the anchor relative to BodyB's centroid and orientation.*/
	public Vec3 localAnchor2;
	/** The world position of the anchor relative to BodyA's centroid.*/
	public Vec3 r1;
	/** The world position of the anchor relative to BodyB's centroid.*/
	public Vec3 r2;
	/** The bias for solving the constraint.*/
	public Vec3 bias;
	/** The total impulse applied by the constraint solver.*/
	public Vec3 P;

    /**
     * Every vector starts at zero, so a new anchor has no local offsets and no accumulated impulse
     * P until they are set. M is left as the Mat33 default.
     */
    public Anchor(){
        M = new Mat33();
        localAnchor1 = new Vec3(0,0,0);
        localAnchor2 = new Vec3(0,0,0);
        r1 = new Vec3(0,0,0);
        r2 = new Vec3(0,0,0);
        bias = new Vec3(0,0,0);
        P = new Vec3(0,0,0);
    }
}//end Anchor
