/*
 * Checks that ContactConstraint.update carries accumulated impulses over to new points whose id
 * matches an old one, and that joints under gravity keep a pendulum's arm length and give more
 * when soft.
 */
package dynamics.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import common.MathUtils.Vec3;

import dynamics.Body;
import dynamics.World;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Warm starting of contact constraints, and joints under gravity.
 */
public class ConstraintsTest {

	private static final float DT = 1 / 60f;

	private static Body box(float mass, float x, float y, float z) {
		Body b = new Body();
		b.set(1, 1, 1, mass);
		b.transform(x, y, z);
		return b;
	}

	private static ContactPoint point(String id, float y, float pn) {
		ContactPoint cp = new ContactPoint();
		cp.id = id;
		cp.position.set(0, y, 0);
		cp.Pn = pn;
		// The tangent impulses are set to pn/2 and pn/4, so each carried value can be told apart.
		cp.Pt1 = pn / 2;
		cp.Pt2 = pn / 4;
		return cp;
	}

	@Test
	public void updateKeepsImpulsesOfMatchingIdsAndDropsTheRest() {
		ContactConstraint cc = new ContactConstraint(box(1, 0, 0, 0), box(1, 5, 0, 0));
		ContactPoint a = point("a", 1, 8);
		cc.contactPoints.addAll(Arrays.asList(a, point("b", 1, 8)));
		ContactPoint c = point("c", 3, 0);
		// Old points a and b are updated with a new a at y = 2 and a new point c. The old a object
		// must stay first, take the new position, and keep its impulses 8, 4 and 2 rather than the
		// new zeros. b is dropped and c is appended as given.
		cc.update(new ArrayList<>(Arrays.asList(point("a", 2, 0), c)));
		assertEquals(2, cc.contactPoints.size());
		assertSame(a, cc.contactPoints.get(0));
		assertEquals(2.0f, a.position.y, 0.0f);
		assertEquals(8.0f, a.Pn, 0.0f);
		assertEquals(4.0f, a.Pt1, 0.0f);
		assertEquals(2.0f, a.Pt2, 0.0f);
		assertSame(c, cc.contactPoints.get(1));
	}

	private static World hanging(Body anchor, Body weight, float softness, float x, float y) {
		World world = new World(new Vec3(0, -10, 0), 10);
		world.BODIES.add(anchor);
		world.BODIES.add(weight);
		Joint joint = new Joint();
		joint.set(anchor, weight, x, y, 0);
		joint.softness = softness;
		world.JOINTS.add(joint);
		return world;
	}

	@Test
	public void pendulumKeepsItsArmLength() {
		// The joint sits at (0, 11) and the bob at (9, 11), so the arm is 9 long and starts
		// horizontal. It must stay 9 ± 0.1 at every step and swing below y = 3; the lowest point
		// of the arc is 2.
		Body bob = box(100, 9, 11, 0);
		World world = hanging(box(Float.MAX_VALUE, 0, 0, 0), bob, 0.0f, 0, 11);
		float lowest = 11;
		for (int i = 0; i < 180; i++) {
			world.step(DT);
			Vec3 arm = new Vec3(bob.position.x, bob.position.y - 11, bob.position.z);
			assertEquals(9.0f, arm.length(), 0.1f);
			lowest = Math.min(lowest, bob.position.y);
		}
		assertTrue(lowest < 3);
	}

	@Test
	public void softJointGivesMoreThanARigidOne() {
		float[] stretch = new float[2];
		for (int i = 0; i < 2; i++) {
			// The weight starts with its centre at 8, 1 below the joint at 9, so the stretch
			// starts at 0 and measures how far the centre drops. The softness is i, that is 0 and
			// then 1.
			Body weight = box(10, 0, 8, 0);
			World world = hanging(box(Float.MAX_VALUE, 0, 10, 0), weight, i, 0, 9);
			for (int s = 0; s < 120; s++)
				world.step(DT);
			stretch[i] = 9 - (weight.position.y + 1);
		}
		assertEquals(0.0f, stretch[0], 0.01f);
		assertTrue("soft: " + stretch[1], stretch[1] > 0.05f);
	}
}
