/*
 * Pins a point on one body to a point on another with a soft ball-and-socket constraint solved by
 * iterative impulses. set fixes the anchor in each body's local frame. preSolve runs once per
 * step: it rotates the anchors back into world lever arms, builds and inverts the 3x3
 * effective-mass matrix, computes a position-error bias and re-applies the impulse accumulated
 * earlier. solve, called repeatedly afterwards, applies a corrective impulse and adds it to that
 * accumulation. All three methods write the shared MathUtils scratch matrices and vectors, whose
 * contents only mean something within one call.
 */
package dynamics.constraints;

import common.MathUtils;

import dynamics.Body;

public class Joint {	
	/**
	 * Per-joint state kept between calls: local anchors, world lever arms r1 and r2, the inverted
	 * effective mass M, the bias and the accumulated impulse P.
	 */
	public Anchor anchor;	
	public Body body1;
	public Body body2;	
	/**
	 * Fraction of the positional gap fed back as velocity each step; set resets it to 0.2.
	 */
	public float biasFactor;	
	/**
	 * Added to the effective-mass diagonal and fed back as softness·P in solve; zero makes the
	 * joint rigid.
	 */
	public float softness;	
	
	public Joint() {
		this.anchor = new Anchor();
	}
	
	public void set(Body body1, Body body2, float wx, float wy, float wz) {
		this.body1 = body1;
		this.body2 = body2;
		
		// The transposed rotations undo each body's orientation, so the world offset of the anchor
		// from each body's center becomes a body-local vector that later rotations carry along
		// with the body.
		MathUtils.Mat33.MR[2].set(this.body1.rotation);
		MathUtils.Mat33.MR[2].transpose();
		MathUtils.Mat33.MR[3].set(this.body2.rotation);
		MathUtils.Mat33.MR[3].transpose();
		
		MathUtils.Vec3.VR[0].set(wx, wy, wz);
		MathUtils.Vec3.VR[0].sub(this.body1.position);
		this.anchor.localAnchor1.set(MathUtils.Vec3.VR[0]);
		MathUtils.Mat33.MR[2].mul(this.anchor.localAnchor1);
		
		MathUtils.Vec3.VR[0].set(wx, wy, wz);
		MathUtils.Vec3.VR[0].sub(this.body2.position);
		this.anchor.localAnchor2.set(MathUtils.Vec3.VR[0]);
		MathUtils.Mat33.MR[3].mul(this.anchor.localAnchor2);
		
		this.softness = 0.0f;
		this.biasFactor = 0.2f;
		// A joint set again starts with no accumulated impulse to warm-start from.
		this.anchor.P.set(0.0f, 0.0f, 0.0f);
	}	
	
	public void preSolve(float inv_dt) {		
		MathUtils.Mat33.MR[0].set(this.body1.rotation);
		MathUtils.Mat33.MR[1].set(this.body2.rotation);
		
		this.anchor.r1.set(this.anchor.localAnchor1);
		MathUtils.Mat33.MR[0].mul(this.anchor.r1);
		
		this.anchor.r2.set(this.anchor.localAnchor2);
		MathUtils.Mat33.MR[1].mul(this.anchor.r2);
		
		// Builds K = (invMass1+invMass2)·I − [r1]× invI1 [r1]× − [r2]× invI2 [r2]×, mapping an
		// impulse at the anchor to the change in relative anchor velocity; MR[3] and MR[4] are the
		// skew matrices that give r × v.
		float mass = this.body1.invMass + this.body2.invMass;		
		MathUtils.Mat33.MR[2].zero();
		MathUtils.Mat33.MR[2].col1.x = mass;
		MathUtils.Mat33.MR[2].col2.y = mass;
		MathUtils.Mat33.MR[2].col3.z = mass;
		
		MathUtils.Mat33.MR[3].zero();
		MathUtils.Mat33.MR[3].col1.y =  this.anchor.r1.z;		
		MathUtils.Mat33.MR[3].col1.z = -this.anchor.r1.y;
		MathUtils.Mat33.MR[3].col2.x = -this.anchor.r1.z;		
		MathUtils.Mat33.MR[3].col2.z =  this.anchor.r1.x;
		MathUtils.Mat33.MR[3].col3.x =  this.anchor.r1.y;		
		MathUtils.Mat33.MR[3].col3.y = -this.anchor.r1.x;

		MathUtils.Mat33.MR[4].zero();
		MathUtils.Mat33.MR[4].col1.y =  this.anchor.r2.z;		
		MathUtils.Mat33.MR[4].col1.z = -this.anchor.r2.y;
		MathUtils.Mat33.MR[4].col2.x = -this.anchor.r2.z;		
		MathUtils.Mat33.MR[4].col2.z =  this.anchor.r2.x;
		MathUtils.Mat33.MR[4].col3.x =  this.anchor.r2.y;		
		MathUtils.Mat33.MR[4].col3.y = -this.anchor.r2.x;
		
		MathUtils.Mat33.MR[5].set(MathUtils.Mat33.MR[3]);
		MathUtils.Mat33.MR[5].mul(this.body1.invI);
		MathUtils.Mat33.MR[5].mul(MathUtils.Mat33.MR[3]);
		
		MathUtils.Mat33.MR[6].set(MathUtils.Mat33.MR[4]);
		MathUtils.Mat33.MR[6].mul(this.body2.invI);
		MathUtils.Mat33.MR[6].mul(MathUtils.Mat33.MR[4]);
		
		MathUtils.Mat33.MR[2].sub(MathUtils.Mat33.MR[5]);
		MathUtils.Mat33.MR[2].sub(MathUtils.Mat33.MR[6]);
		
		MathUtils.Mat33.MR[2].col1.x += this.softness;
		MathUtils.Mat33.MR[2].col2.y += this.softness;
		MathUtils.Mat33.MR[2].col3.z += this.softness;
		
		// M holds K inverted, so solve turns a velocity error into an impulse with one multiply.
		this.anchor.M.set(MathUtils.Mat33.MR[2]);
		this.anchor.M.invert();
		
		MathUtils.Vec3.VR[0].set(this.body1.position);
		MathUtils.Vec3.VR[0].add(this.anchor.r1);
		
		MathUtils.Vec3.VR[1].set(this.body2.position);
		MathUtils.Vec3.VR[1].add(this.anchor.r2); 
		
		// The bias pulls the two world anchor points together: with points 0.1 apart, inv_dt 60
		// and biasFactor 0.2 it is −0.2·60·0.1 = −1.2 along the gap from anchor 1 to anchor 2.
		MathUtils.Vec3.VR[2].set(MathUtils.Vec3.VR[1]);
		MathUtils.Vec3.VR[2].sub(MathUtils.Vec3.VR[0]);
		this.anchor.bias.set(MathUtils.Vec3.VR[2]);
		this.anchor.bias.mul(inv_dt);
		this.anchor.bias.mul(-this.biasFactor);
		
		// Apply accumulated impulse.	
		MathUtils.Vec3.VR[0].set(this.anchor.P);
		// Body 1 receives −P and body 2 +P, so warm starting from the previous total impulse
		// leaves their combined linear momentum unchanged.
		MathUtils.Vec3.VR[0].mul(this.body1.invMass);
		this.body1.velocity.sub(MathUtils.Vec3.VR[0]);
		MathUtils.Vec3.VR[0].set(this.anchor.r1);
		MathUtils.Vec3.VR[0].cross(this.anchor.P);
		this.body1.invI.mul(MathUtils.Vec3.VR[0]);
		this.body1.angularVelocity.sub(MathUtils.Vec3.VR[0]);
		
		MathUtils.Vec3.VR[0].set(this.anchor.P);
		MathUtils.Vec3.VR[0].mul(this.body2.invMass);
		this.body2.velocity.add(MathUtils.Vec3.VR[0]);
		MathUtils.Vec3.VR[0].set(this.anchor.r2);
		MathUtils.Vec3.VR[0].cross(this.anchor.P);
		this.body2.invI.mul(MathUtils.Vec3.VR[0]);
		this.body2.angularVelocity.add(MathUtils.Vec3.VR[0]);
	}
	
	public void solve() {
		// dv is the relative anchor velocity v2 + w2×r2 − v1 − w1×r1; the impulse M·(bias − dv −
		// softness·P) drives it toward the bias.
		MathUtils.Vec3.VR[0].set(this.body2.angularVelocity);
		MathUtils.Vec3.VR[0].cross(this.anchor.r2); 
		
		MathUtils.Vec3.VR[1].set(this.body1.angularVelocity);
		MathUtils.Vec3.VR[1].cross(this.anchor.r1);
		
		MathUtils.Vec3.VR[2].set(this.body2.velocity);
		MathUtils.Vec3.VR[2].add(MathUtils.Vec3.VR[0]);
		MathUtils.Vec3.VR[2].sub(this.body1.velocity);
		MathUtils.Vec3.VR[2].sub(MathUtils.Vec3.VR[1]);
		
		MathUtils.Vec3.VR[3].set(this.anchor.P);
		MathUtils.Vec3.VR[3].mul(this.softness);
		
		MathUtils.Vec3.VR[4].set(this.anchor.bias);
		MathUtils.Vec3.VR[4].sub(MathUtils.Vec3.VR[2]);
		MathUtils.Vec3.VR[4].sub(MathUtils.Vec3.VR[3]);
		this.anchor.M.mul(MathUtils.Vec3.VR[4]);
		
		MathUtils.Vec3.VR[0].set(MathUtils.Vec3.VR[4]);		
		MathUtils.Vec3.VR[0].mul(this.body1.invMass);
		this.body1.velocity.sub(MathUtils.Vec3.VR[0]);
		
		MathUtils.Vec3.VR[0].set(this.anchor.r1);
		MathUtils.Vec3.VR[0].cross(MathUtils.Vec3.VR[4]);
		this.body1.invI.mul(MathUtils.Vec3.VR[0]);			
		this.body1.angularVelocity.sub(MathUtils.Vec3.VR[0]);
		
		MathUtils.Vec3.VR[0].set(MathUtils.Vec3.VR[4]);
		MathUtils.Vec3.VR[0].mul(this.body2.invMass);
		this.body2.velocity.add(MathUtils.Vec3.VR[0]);
		
		MathUtils.Vec3.VR[0].set(this.anchor.r2);
		MathUtils.Vec3.VR[0].cross(MathUtils.Vec3.VR[4]);
		this.body2.invI.mul(MathUtils.Vec3.VR[0]);
		this.body2.angularVelocity.add(MathUtils.Vec3.VR[0]);
		
		// P sums every solve impulse, so the next preSolve warm starts from it; set clears it.
		this.anchor.P.add(MathUtils.Vec3.VR[4]);
	}
}
