package dynamics;

import collision.geom.CollisionShape;
import collision.geom.Poly;

import common.MathUtils.Mat33;
import common.MathUtils.Vec3;

import java.util.ArrayList;

/**
 * A Body is composed by its geometry and physical properties
 *
 */
public class Body {
	
	public static final int SLEEP_LVL = Integer.MAX_VALUE;

	private static long nextId = 0;
	public final long ID;
	
	public Vec3 position;
	public Mat33 rotation;
	public Vec3 velocity;
	public Vec3 angularVelocity;
	public Vec3 force;
	public Vec3 torque;
	public float restitution;
	public float friction;
	public float mass;
	public float invMass;	
	public Mat33 Ibody;		// inertial tensor
	public Mat33 invIbody;	// inverse inertial tensor
	public Mat33 I;			// inertial tensor
	public Mat33 invI;		// inverse inertial tensor
	public CollisionShape collisionShape;
	public int sleep;
	
	/**
	 * A new body is static: infinite mass, zero inverse mass, zero inverse inertia, and sleep at
	 * SLEEP_LVL, which World skips. No collision shape exists until a set call, so calling
	 * transform first throws NullPointerException.
	 */
	public Body(){
		ID = nextId++;
		position = new Vec3(0, 0, 0);
		rotation = new Mat33();
		rotation.eye();
		velocity = new Vec3(0, 0, 0);
		angularVelocity = new Vec3(0, 0, 0);
		force = new Vec3(0, 0, 0);
		torque = new Vec3(0, 0, 0);
		friction = 0.2f;
		restitution = 0;
		mass = Float.MAX_VALUE;
		invMass = 0;
		Ibody = new Mat33();
		invIbody = new Mat33();
		I = new Mat33();
		invI = new Mat33();
		sleep = SLEEP_LVL;
	}
	
	/**
	 * Creates a box shape
	 * @param w : width
	 * @param h : height
	 * @param d : depth
	 * @param mass : static if Float.MAX_VALUE
	 */
	public void set( float w, float h, float d, float mass ) {
		// Replaces the shape and resets all motion state, friction and restitution to defaults, so
		// call it before transform.
		ArrayList<Float> vgeom = new ArrayList<Float>();
		ArrayList<ArrayList<Integer>> fgeom = new ArrayList<ArrayList<Integer>>();
		Poly.genBox( w, h, d, vgeom, fgeom );
		collisionShape = new Poly();
		collisionShape.buildGeometry( 8, vgeom, fgeom );
		this.mass = mass;
		invMass = mass < Float.MAX_VALUE ? 1f / mass : 0f;
		// MR[0] becomes Float.MAX_VALUE times identity, the inertia tensor used for static bodies.
		// MR[0] and MR[1] are shared scratch and get overwritten.
		Mat33.MR[0].eye();
		Mat33.MR[0].mul( Float.MAX_VALUE );
		Mat33.MR[1].set( mass < Float.MAX_VALUE ? collisionShape.computeInertialTensor(this.mass) : Mat33.MR[0] );
		Ibody.set( Mat33.MR[1] );
		I.set( Ibody );
		// A static body keeps zero inverse inertia instead of inverting the huge tensor, so
		// torques cannot rotate it.
		if( mass < Float.MAX_VALUE ) {
			invIbody.set( Ibody );
			invIbody.invert();
			invI.set( invIbody );
		}
		else {
			invIbody.zero();
			invI.zero();
		}
		position.set(0,0,0);
		rotation.eye();
		velocity.set(0,0,0);
		angularVelocity.set(0,0,0);
		force.set(0,0,0);
		torque.set(0,0,0);
		friction = 0.2f;
		restitution = 0;
		// Dynamic bodies start awake at 0. Static ones get the value World skips.
		sleep = mass < Float.MAX_VALUE ? 0 : SLEEP_LVL;
	}
	
	/**
	 * General discrete shape
	 * @param vgeom : vertex coordinates
	 * @param fgeom : faces as lists of vertex indices
	 * @param resolution : resolution passed to the collision geometry
	 * @param mass : static if Float.MAX_VALUE
	 */
	public void set( ArrayList<Float> vgeom, ArrayList<ArrayList<Integer>> fgeom, int resolution, float mass ) {
		// Same as the box form, but with caller geometry and altInertialTensor.
		collisionShape = new Poly();
		collisionShape.buildGeometry( resolution, vgeom, fgeom );
		this.mass = mass;
		invMass = mass < Float.MAX_VALUE ? 1f / mass : 0f;
		Mat33.MR[0].eye();
		Mat33.MR[0].mul( Float.MAX_VALUE );
		Mat33.MR[1].set( mass < Float.MAX_VALUE ? collisionShape.altInertialTensor(this.mass) : Mat33.MR[0] );
		Ibody.set( Mat33.MR[1] );
		I.set( Ibody );
		if( mass < Float.MAX_VALUE ) {
			invIbody.set( Ibody );
			invIbody.invert();
			invI.set( invIbody );
		}
		else {
			invIbody.zero();
			invI.zero();
		}
		position.set(0,0,0);
		rotation.eye();
		velocity.set(0,0,0);
		angularVelocity.set(0,0,0);
		force.set(0,0,0);
		torque.set(0,0,0);
		friction = 0.2f;
		restitution = 0f;
		sleep = mass < Float.MAX_VALUE ? 0 : SLEEP_LVL;
	}
	
	/**
	 * Update the global geometry
	 * @param pos : new position
	 * @param rot : new rotation
	 */
	public void transform( Vec3 pos, Mat33 rot ) {
		position.set(pos);
		rotation.set(rot);
		collisionShape.transform( position, rotation );
	}
	
	public void transform( float posX, float posY, float posZ, Mat33 rot ) {
		position.set(posX, posY, posZ);
		rotation.set(rot);
		collisionShape.transform( position, rotation );
	}
		
	/**
	 * Keeps the current rotation and changes only the position.
	 */
	public void transform( Vec3 pos ) {
		position.set(pos);
		collisionShape.transform( position, rotation );
	}
	
	public void transform( float posX, float posY, float posZ ) {
		position.set(posX, posY, posZ);
		collisionShape.transform( position, rotation );
	}
	
	public void transform( Mat33 rot ) {
		rotation.set( rot );
		collisionShape.transform( position, rotation );
	}
	
	
	
}
