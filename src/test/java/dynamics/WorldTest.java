/*
 * Checks World.step on bodies made with set(width, height, depth, mass) and placed with transform:
 * free fall with damping, static bodies, a zero step, clear, resting, bounce, friction, dropping
 * contacts that end, contact bookkeeping for pairs with tricky IDs, and a box resting edge on edge
 * on another. A body of mass Float.MAX_VALUE is expected never to move. worldWithFloor adds a 100
 * × 20 × 100 such floor centred at y = −10, so its top is at y = 0 and a unit box rests with its
 * centre at 0.5.
 */
package dynamics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.MathUtils.Mat33;
import common.MathUtils.Vec3;

import dynamics.constraints.Joint;

import org.junit.Test;

/**
 * The world step and the contacts it builds, with the tester's floor and gravity.
 */
public class WorldTest {

	private static final float DT = 1 / 60f;

	private static World worldWithFloor() {
		World world = new World(new Vec3(0, -10, 0), 10);
		Body floor = new Body();
		floor.set(100, 20, 100, Float.MAX_VALUE);
		floor.transform(0, -10, 0);
		world.BODIES.add(floor);
		return world;
	}

	private static Body box(World world, float size, float mass, float x, float y, float z) {
		Body b = new Body();
		b.set(size, size, size, mass);
		b.transform(x, y, z);
		world.BODIES.add(b);
		return b;
	}

	/**
	 * Runs about seconds × 60 steps of DT.
	 */
	private static void run(World world, float seconds) {
		for (int i = 0; i < seconds / DT; i++)
			world.step(DT);
	}

	@Test
	public void freeBodyFallsWithGravityAndDamping() {
		World world = new World(new Vec3(0, -10, 0), 10);
		Body b = box(world, 1, 1, 0, 10, 0);
		// After one 0.1 s step, v = −10 × 0.1 = −1, and the position 10 + (−1) × 0.1 = 9.9 uses
		// the updated velocity.
		world.step(0.1f);
		assertEquals(-1.0f, b.velocity.y, 1e-5f);
		assertEquals(9.9f, b.position.y, 1e-5f);
		// v += (g - 0.05 v) dt
		world.step(0.1f);
		// With v = −1, the damping term −0.05v is +0.05, so v becomes −1 + (−9.95) × 0.1 = −1.995.
		assertEquals(-1.0f + (-10.0f + 0.05f) * 0.1f, b.velocity.y, 1e-5f);
	}

	@Test
	public void staticBodiesNeverMove() {
		World world = worldWithFloor();
		Body floor = world.BODIES.get(0);
		// The floor is given velocities and a mass-50 box is dropped on it, yet after 2 s its
		// position and rotation must be exactly unchanged.
		floor.velocity.set(1, 0, 0);
		floor.angularVelocity.set(0, 1, 0);
		box(world, 1, 50, 0, 3, 0);
		run(world, 2);
		assertEquals(-10.0f, floor.position.y, 0.0f);
		assertEquals(0.0f, floor.position.x, 0.0f);
		assertEquals(1.0f, floor.rotation.col1.x, 0.0f);
	}

	@Test
	public void stepOfZeroDoesNothing() {
		World world = worldWithFloor();
		// A box at 0.4 sinks 0.1 into the floor. A zero step must still leave position and
		// velocity exactly as they were and build no contact.
		Body b = box(world, 1, 1, 0, 0.4f, 0);
		b.velocity.set(1, 2, 3);
		world.step(0);
		assertEquals(0.4f, b.position.y, 0.0f);
		assertEquals(2.0f, b.velocity.y, 0.0f);
		assertTrue(world.CONTACTS.isEmpty());
	}

	@Test
	public void clearEmptiesBodiesJointsAndContacts() {
		World world = worldWithFloor();
		// At 0.45 the box overlaps the floor by 0.05. One step gives one entry in CONTACTS for the
		// pair, even though the pair is also joined by a joint.
		Body b = box(world, 1, 1, 0, 0.45f, 0);
		Joint joint = new Joint();
		joint.set(world.BODIES.get(0), b, 0, 1, 0);
		world.JOINTS.add(joint);
		world.step(DT);
		assertEquals(1, world.CONTACTS.size());
		world.clear();
		assertTrue(world.BODIES.isEmpty() && world.JOINTS.isEmpty() && world.CONTACTS.isEmpty());
	}

	@Test
	public void droppedBoxComesToRestOnTheFloor() {
		World world = worldWithFloor();
		Body b = box(world, 1, 10, 0, 3, 0);
		run(world, 3);
		// Resting within the allowed penetration of 0.02.
		assertEquals(0.5f, b.position.y, 0.025f);
		assertEquals(0.0f, b.velocity.length(), 0.05f);
	}

	/**
	 * A mass-200 box dropped from 15 (bottom at 14.5) lands after about 1.7 s at about 17 m/s,
	 * well within the 150 steps (2.5 s). Restitution 0.65 should send it back up faster than 8,
	 * while none leaves it under 2.
	 */
	@Test
	public void restitutionMakesABoxBounce() {
		float[] upward = new float[2];
		for (int i = 0; i < 2; i++) {
			World world = worldWithFloor();
			Body b = box(world, 1, 200, 0, 15, 0);
			b.restitution = i == 0 ? 0.0f : 0.65f;
			for (int s = 0; s < 150; s++) {
				world.step(DT);
				upward[i] = Math.max(upward[i], b.velocity.y);
			}
		}
		assertTrue("without restitution: " + upward[0], upward[0] < 2.0f);
		assertTrue("with restitution: " + upward[1], upward[1] > 8.0f);
	}

	@Test
	public void frictionHoldsABoxOnARampThatAFrictionlessOneSlidesDown() {
		float[] moved = new float[2];
		for (int i = 0; i < 2; i++) {
			World world = new World(new Vec3(0, -10, 0), 10);
			Mat33 tilt = new Mat33();
			// The static ramp is tilted −0.25 rad about z. The box starts on the ramp's local y
			// axis at 0.38, just above 0.125 + 0.25 = 0.375, the sum of the two half thicknesses.
			// Without friction it should slide more than 1 m in 1.5 s; g·sin 0.25 ≈ 2.47 alone
			// gives about 2.8 m.
			tilt.rot(-0.25f, new Vec3(0, 0, 1));
			Body ramp = new Body();
			ramp.set(13, 0.25f, 4, Float.MAX_VALUE);
			ramp.transform(0, 0, 0, tilt);
			ramp.friction = 1.0f;
			world.BODIES.add(ramp);
			Vec3 start = new Vec3(0, 0.38f, 0);
			tilt.mul(start);
			Body b = new Body();
			b.set(0.5f, 0.5f, 0.5f, 25);
			b.transform(start, tilt);
			b.friction = i == 0 ? 0.0f : 1.0f;
			world.BODIES.add(b);
			run(world, 1.5f);
			// sub works in place, so this leaves the displacement from the start.
			b.position.sub(start);
			moved[i] = b.position.length();
		}
		assertTrue("frictionless: " + moved[0], moved[0] > 1.0f);
		assertTrue("with friction: " + moved[1], moved[1] < 0.1f);
	}

	@Test
	public void aPairNoLongerTouchingLosesItsConstraint() {
		World world = worldWithFloor();
		// At 0.49 the box overlaps the floor by 0.01. Moving it to y = 5 must drop the pair's
		// constraint on the next step.
		Body b = box(world, 1, 1, 0, 0.49f, 0);
		world.step(DT);
		assertEquals(1, world.CONTACTS.size());
		b.transform(0, 5, 0);
		world.step(DT);
		assertTrue(world.CONTACTS.isEmpty());
	}

	@Test
	public void pairsWhoseIdsReadAlikeSideBySideKeepTheirOwnContacts() {
		// IDs a and 1(10a + 2), written one after the other, read as 10a + 1 and 10a + 2 do.
		Body[] pair = new Body[4];
		// A must not be 0: with a = 0, ids[1] is 102, and "0" followed by "102" reads 0102, not
		// 12.
		do
			pair[0] = new Body();
		while (pair[0].ID == 0);
		long a = pair[0].ID;
		// For example, with a = 3: ids[1] = 10² + 32 = 132, and "3132" reads the same as "31"
		// followed by "32".
		long[] ids = { a, (long) Math.pow(10, Long.toString(a).length() + 1) + 10 * a + 2, 10 * a + 1, 10 * a + 2 };
		// Creates bodies until one's ID passes ids[1], keeping those that get the three wanted
		// IDs.
		for (Body next = new Body(); next.ID <= ids[1]; next = new Body())
			for (int i = 1; i < 4; i++)
				if (next.ID == ids[i])
					pair[i] = next;
		World world = new World(new Vec3(0, -10, 0), 10);
		for (int i = 0; i < 4; i++) {
			pair[i].set(1, 1, 1, 1);
			// Bodies 0 and 1 go to x = 0 and bodies 2 and 3 to x = 10. The second of each pair
			// sits 0.9 up, so only these two pairs overlap, by 0.1 each, and two contacts are
			// expected.
			pair[i].transform(i / 2 * 10, i % 2 * 0.9f, 0);
			world.BODIES.add(pair[i]);
		}
		world.step(DT);
		assertEquals(2, world.CONTACTS.size());
	}

	@Test
	public void boxRestsOnTheCrossingEdgesOfAnother() {
		World world = worldWithFloor();
		Mat33 rot = new Mat33();
		rot.rot((float) (Math.PI / 4), new Vec3(1, 0, 0));
		Body lower = new Body();
		lower.set(1, 1, 1, Float.MAX_VALUE);
		lower.transform(0, 2, 0, rot);
		world.BODIES.add(lower);
		// rot is set anew, so the upper box is turned 45° about z only. Its lowest edge runs along
		// z and crosses the lower box's top edge, which runs along x.
		rot.rot((float) (Math.PI / 4), new Vec3(0, 0, 1));
		Body upper = new Body();
		upper.set(1, 1, 1, 10);
		upper.transform(0, 4, 0, rot);
		world.BODIES.add(upper);
		run(world, 2);
		// 0.707 + 0.707 above the lower box's centre, less the allowed penetration.
		assertEquals(3.41f, upper.position.y, 0.03f);
		assertEquals(0.0f, upper.position.z, 0.05f);
		assertEquals(0.0f, upper.position.x, 0.05f);
	}
}
