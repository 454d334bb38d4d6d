/*
 * Advances a physics world once per frame and draws it with legacy OpenGL: polygon bodies as
 * outlines plus lit filled faces, joints as segments from body centres to their world anchors, and
 * contacts as red points with blue normal lines. update turns the measured frame rate into a step
 * and publishes it on TesterComponent before stepping. draw needs a GL context and pushes and pops
 * one matrix.
 */
package main;

import collision.geom.CollisionShape;
import collision.geom.Poly;
import collision.geom.PolyFace;
import collision.geom.PolyVertex;

import common.MathUtils;

import dynamics.Body;
import dynamics.World;
import dynamics.constraints.ContactConstraint;
import dynamics.constraints.Joint;

import java.util.Set;

import javax.media.opengl.GL;

import runtime.DrawableComponent;
import runtime.LogicComponent;
import runtime.MainLoop;

public class WorldComponent implements LogicComponent, DrawableComponent {

	/**
	 * Light 0 settings; a w of 0 in the position makes it a directional light.
	 */
	private static final float[] LIGHT0_AMBIENT	= { 0.8f, 0.8f, 0.9f, 1.0f };
	private static final float[] LIGHT0_DIFFUSE	= { 0.8f, 0.8f, 0.9f, 1.0f };
	private static final float[] LIGHT0_SPECULAR = { 1.0f, 1.0f, 1.0f, 1.0f };
	private static final float[] LIGHT0_POSITION = { -100.0f, 100.0f, 300.0f, 0.0f };

	private final World WORLD;
	
	public WorldComponent(World world) {
		WORLD = world;
	}

	@Override
	public void update() {
		long fps = MainLoop.getRealFrameRate();
		// Step is the reciprocal of the real frame rate, so 60 fps gives about 0.0167; a rate of 0
		// yields a zero step instead of a division by zero.
		float dt = fps > 0 ? 1f / fps : 0;
		// Kept in a static field, so the last step used can be read through TesterComponent.
		TesterComponent.timeStep = dt;
		WORLD.step(TesterComponent.timeStep);
	}

	@Override
	public void draw(Object graphicContext) {
		// Any context that is not a GL instance throws ClassCastException here.
		GL gl = (GL) graphicContext;		
				
		gl.glFrontFace(GL.GL_CCW);		
		gl.glEnable(GL.GL_CULL_FACE);
		gl.glPushMatrix();
						
		// The first body in iteration order is drawn green and every later one black.
		boolean first = true;
		for(Body b : WORLD.BODIES) {
			if(first) {
				gl.glColor3f(0.4f, 0.9f, 0.4f);
				first = false;
			}
			else
				gl.glColor3f(0f, 0f, 0f);
			CollisionShape shape = b.collisionShape;
			if(shape.getClass().isAssignableFrom(Poly.class)) {
				Poly polyShape = (Poly)shape;

				for(PolyFace f : polyShape.faces) {
					gl.glBegin(GL.GL_LINE_STRIP);
					for(PolyVertex v : f.vertices) {
						gl.glVertex3f(v.p.x, v.p.y, v.p.z);
					}
					gl.glEnd();
				}

				// Lighting is enabled for each Poly body's faces and disabled after them, so the
				// next body's outlines and the joint and contact lines stay unlit.
				gl.glLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, LIGHT0_AMBIENT, 0);
				gl.glLightfv(GL.GL_LIGHT0, GL.GL_DIFFUSE, LIGHT0_DIFFUSE, 0);
				gl.glLightfv(GL.GL_LIGHT0, GL.GL_SPECULAR, LIGHT0_SPECULAR, 0);
				gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, LIGHT0_POSITION, 0);
				gl.glEnable(GL.GL_CULL_FACE);
				// With counter-clockwise set as front, counter-clockwise faces are culled and only
				// clockwise ones are filled.
				gl.glCullFace(GL.GL_FRONT);
				gl.glEnable(GL.GL_LIGHTING);
				gl.glEnable(GL.GL_LIGHT0);	
				for(PolyFace f : polyShape.faces) {
					gl.glBegin(GL.GL_POLYGON);
					// One normal per face gives flat shading.
					gl.glNormal3f(f.normal.x, f.normal.y, f.normal.z);
					for(PolyVertex v : f.vertices) {
						gl.glVertex3f(v.p.x, v.p.y, v.p.z);
					}
					gl.glEnd();
				}
				gl.glDisable(GL.GL_LIGHTING);
			}
		}
		gl.glColor3f(0.5f, 0.5f, 0.8f);		
		for(Joint joint : WORLD.JOINTS) {
			// MR and VR are shared scratch slots: VR[1] becomes body1's local anchor transformed
			// by its rotation and offset by its position, and VR[3] does the same for body2.
			MathUtils.Mat33.MR[0].set(joint.body1.rotation);
			MathUtils.Mat33.MR[1].set(joint.body2.rotation);
			MathUtils.Vec3.VR[0].set(joint.body1.position);
			MathUtils.Vec3.VR[1].set(joint.anchor.localAnchor1);
			MathUtils.Mat33.MR[0].mul(MathUtils.Vec3.VR[1]);
			MathUtils.Vec3.VR[1].add(MathUtils.Vec3.VR[0]);
			MathUtils.Vec3.VR[2].set(joint.body2.position);
			MathUtils.Vec3.VR[3].set(joint.anchor.localAnchor2);
			MathUtils.Mat33.MR[1].mul(MathUtils.Vec3.VR[3]);
			MathUtils.Vec3.VR[3].add(MathUtils.Vec3.VR[2]);
			// Two separate segments, each from a body's position to its anchor.
			gl.glBegin(GL.GL_LINES);
			gl.glVertex3f(MathUtils.Vec3.VR[0].x, MathUtils.Vec3.VR[0].y, MathUtils.Vec3.VR[0].z);
			gl.glVertex3f(MathUtils.Vec3.VR[1].x, MathUtils.Vec3.VR[1].y, MathUtils.Vec3.VR[1].z);
			gl.glVertex3f(MathUtils.Vec3.VR[2].x, MathUtils.Vec3.VR[2].y, MathUtils.Vec3.VR[2].z);
			gl.glVertex3f(MathUtils.Vec3.VR[3].x, MathUtils.Vec3.VR[3].y, MathUtils.Vec3.VR[3].z);
			gl.glEnd();
		}		
		gl.glPointSize(4f);
		gl.glColor3f(1f, 0f, 0f);
		gl.glBegin(GL.GL_POINTS);
		// Points and normal lines need separate glBegin blocks, so the same key set is walked
		// twice.
		Set<String> ids = WORLD.CONTACTS.keySet();
		for(String id : ids) {
			ContactConstraint cc = WORLD.CONTACTS.get(id);
			for(int i = 0;i < cc.contactPoints.size();i++) {
				gl.glVertex3f(cc.contactPoints.get(i).position.x, cc.contactPoints.get(i).position.y, cc.contactPoints.get(i).position.z);
			}
		}
		gl.glEnd();
		gl.glPointSize(1f);
		gl.glColor3f(0f, 0f, 1f);
		gl.glBegin(GL.GL_LINES);
		for(String id : ids) {
			ContactConstraint cc = WORLD.CONTACTS.get(id);
			for(int i = 0;i < cc.contactPoints.size();i++) {
				gl.glVertex3f(cc.contactPoints.get(i).position.x, cc.contactPoints.get(i).position.y, cc.contactPoints.get(i).position.z);
				// Ends one normal length from the point, e.g. point (0,0,0) with normal (0,1,0)
				// ends at (0,1,0).
				gl.glVertex3f(cc.contactPoints.get(i).position.x + 1f * cc.contactPoints.get(i).normal.x, 
						cc.contactPoints.get(i).position.y + 1f * cc.contactPoints.get(i).normal.y, 
						cc.contactPoints.get(i).position.z + 1f * cc.contactPoints.get(i).normal.z);
			}
		}
		gl.glEnd();
		// Matches the push at the start of draw.
		gl.glPopMatrix();
	}
}
