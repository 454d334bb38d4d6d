/*
 * Holds bodies, joints and persistent contacts and advances them with step. A step tests body
 * pairs for contacts, adds force, gravity and damping to velocities, runs preSolve once on each
 * contact and joint, then ITERATIONS rounds of solve, then integrates pose, rebuilds world
 * inertia, clears force and torque and updates sleep counters.
 */
package dynamics;

import common.MathUtils.Mat33;
import common.MathUtils.Vec3;

import dynamics.constraints.ContactConstraint;
import dynamics.constraints.Joint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 *
 * Contains:
 * - Ground and objets
 * - Constraints
 *
 */
public class World {

	public Vec3 GRAVITY;
	public int ITERATIONS;

	public final ArrayList<Body> BODIES;
	public final ArrayList<Joint> JOINTS;
	/**
	 * Keyed by constraint id so one pair's constraint survives across steps and is updated rather
	 * than replaced.
	 */
	public final HashMap<String, ContactConstraint> CONTACTS;

	public World( Vec3 gravity, int iterations ) {

		GRAVITY = new Vec3( gravity.x, gravity.y, gravity.z );
		ITERATIONS = iterations;
		BODIES = new ArrayList<Body>();
		JOINTS = new ArrayList<Joint>();
		CONTACTS = new HashMap<String, ContactConstraint>();
	}

	public void clear() {
		CONTACTS.clear();
		JOINTS.clear();
		BODIES.clear();
	}

	/**
	 * Tests each of the n(n-1)/2 pairs, e.g. 6 for 4 bodies.
	 */
	private void broadPhase() {
		int numBodies = BODIES.size();
		for( int i=0; i<numBodies; i++) {
			Body bi = BODIES.get(i);
			for( int j=i+1; j<numBodies; j++){
				Body bj = BODIES.get(j);

				if( (bi.invMass == 0f || bi.sleep == Body.SLEEP_LVL) && (bj.invMass == 0f || bj.sleep == Body.SLEEP_LVL) ) continue;

				ContactConstraint cc = new ContactConstraint( bi, bj );
				if( cc.contactPoints.size() > 0 ){

					// Only contact between two dynamic bodies resets their sleep counters;
					// touching a static body wakes nothing.
					if( bi.invMass != 0 && bj.invMass != 0 ) {
						bj.sleep = 0;
						bi.sleep = 0;
					}

					if( !CONTACTS.containsKey( cc.id ) )
						CONTACTS.put( cc.id, cc );
					else
						CONTACTS.get( cc.id ).update( cc.contactPoints );
				}
				else
					CONTACTS.remove(cc.id);

			}
		}
	}

	public void step( float dt ) {

		// Returns before 1/dt would be infinite.
		if( dt == 0 ) return;

		float invDt = 1f / dt;

		// broad-phase
		broadPhase();

		// apply forces & gravity
		for( Body b : BODIES ) {

			if( b.invMass == 0 || b.sleep == Body.SLEEP_LVL ) continue;

			// velocity
			Vec3.VR[0].set( b.force );
			// Velocity change is (force·invMass + gravity − 0.05·velocity)·dt; e.g. no force,
			// gravity (0,-10,0), velocity (0,-2,0) and dt 0.01 give (0,-0.099,0).
			Vec3.VR[1].set( b.velocity ); Vec3.VR[1].mul( 0.05f );
			Vec3.VR[0].mul( b.invMass );
			Vec3.VR[0].add( GRAVITY );
			Vec3.VR[0].sub( Vec3.VR[1] ); // -damp
			Vec3.VR[0].mul( dt );

			b.velocity.add( Vec3.VR[0] );

			// angular velocity
			Vec3.VR[0].set( b.torque );
			// Uses the world inverse inertia left by the previous step's integration.
			b.invI.mul( Vec3.VR[0] );
			Vec3.VR[0].mul( dt );
			b.angularVelocity.add( Vec3.VR[0] );

		}

		Set<String>  ids = CONTACTS.keySet();

		// preSolve
		for( String id : ids )
			CONTACTS.get( id ).preSolve( invDt );

		for( Joint joint: JOINTS )
			joint.preSolve( invDt );

		// solve
		for( int i=0; i<ITERATIONS; i++) {

			for(String id : ids)
				CONTACTS.get( id ).solve();

			for( Joint joint : JOINTS )
				joint.solve();

		}

		// integration
		for( Body b : BODIES ) {

			if( b.invMass == 0 || b.sleep == Body.SLEEP_LVL ) continue;

			// position
			Vec3.VR[10].set( b.position );
			// Moves with the post-solver velocity; VR[10] keeps the old position for the sleep
			// test.
			Vec3.VR[0].set( b.velocity );
			Vec3.VR[0].mul( dt );
			b.position.add( Vec3.VR[0] );

			// orientation
			// w matrix
			Mat33.MR[0].col1.x = 0;
			Mat33.MR[0].col1.y = b.angularVelocity.z;
			Mat33.MR[0].col1.z = -b.angularVelocity.y;
			Mat33.MR[0].col2.x = -b.angularVelocity.z;
			Mat33.MR[0].col2.y = 0;
			Mat33.MR[0].col2.z = b.angularVelocity.x;
			Mat33.MR[0].col3.x = b.angularVelocity.y;
			Mat33.MR[0].col3.y = -b.angularVelocity.x;
			Mat33.MR[0].col3.z = 0;
			Mat33.MR[0].mul( b.rotation );
			Mat33.MR[0].mul(dt);
			b.rotation.add( Mat33.MR[0] );
			b.rotation.orthogonalize();

			// inertial tensor
			Mat33.MR[0].set( b.rotation );
			Mat33.MR[0].transpose();
			b.I.set( b.rotation );
			b.I.mul( b.Ibody ); b.I.mul( Mat33.MR[0] );
			b.invI.set( b.rotation );
			b.invI.mul( b.invIbody ); b.invI.mul( Mat33.MR[0] );

			// update
			b.force.set( 0, 0, 0 );
			b.torque.set( 0, 0, 0 );
			b.collisionShape.transform( b.position, b.rotation );

			// sleep
			Vec3.VR[10].sub( b.position );
			// The counter rises on each step that moves at most 0.001 and resets otherwise. Only
			// Body.SLEEP_LVL excludes a body from stepping.
			if( Vec3.VR[10].length() <= 0.001f )
				b.sleep++;
			else
				b.sleep = 0;

		}


	}

}
