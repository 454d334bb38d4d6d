/*
 * Checks Poly built from generated vertex and face lists: element counts, outward normals, closed
 * topology, recentring of the volume and surface samples, the inertia tensor, overlap results
 * while one box moves between calls, and the direction of contact normals from collide. The
 * helpers build each shape through buildGeometry at a sampling resolution and then place it with
 * transform. Each test builds its own shapes, so no state is shared between tests.
 */
package collision.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import collision.geom.query.CollisionQuery;

import common.MathUtils.Mat33;
import common.MathUtils.Vec3;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Polyhedron geometry, overlap and contact generation.
 */
public class PolyTest {

	/**
	 * Takes the coordinates as one flat list of x, y, z triples and the faces as integer lists,
	 * and builds them at the given resolution.
	 */
	private static Poly build(ArrayList<Float> v, ArrayList<ArrayList<Integer>> f, int resolution) {
		Poly p = new Poly();
		p.buildGeometry(resolution, v, f);
		return p;
	}

	/**
	 * Builds a box of sides w, h and d at resolution 8, then places it with the translation (x, y,
	 * z) and the rotation rot.
	 */
	private static Poly box(float w, float h, float d, float x, float y, float z, Mat33 rot) {
		ArrayList<Float> v = new ArrayList<>();
		ArrayList<ArrayList<Integer>> f = new ArrayList<>();
		Poly.genBox(w, h, d, v, f);
		Poly p = build(v, f, 8);
		p.transform(new Vec3(x, y, z), rot);
		return p;
	}

	private static Poly regularPolyhedron(int sides, int slices, int resolution) {
		ArrayList<Float> v = new ArrayList<>();
		ArrayList<ArrayList<Integer>> f = new ArrayList<>();
		Poly.genRegularPolyhedron(1, sides, slices, v, f);
		return build(v, f, resolution);
	}

	private static Mat33 eye() {
		Mat33 m = new Mat33();
		m.eye();
		return m;
	}

	/**
	 * The box is moved to (3, 4, 5), so the outward check measures from the moved centroid, not
	 * from the origin.
	 */
	@Test
	public void boxHasEightVerticesSixOutwardFacesAndTwelveEdges() {
		Poly p = box(2, 1, 1, 3, 4, 5, eye());
		assertEquals(8, p.vertices.length);
		assertEquals(6, p.faces.length);
		assertEquals(12, p.edges.length);
		// For a convex shape with outward normals, the vector from the centroid to any vertex of a
		// face has a positive dot product with that face's normal.
		for (PolyFace f : p.faces) {
			Vec3 out = new Vec3(0, 0, 0);
			out.set(f.vertices[0].p);
			out.sub(p.centroid);
			assertTrue(f.normal.dot(out) > 0);
		}
	}

	@Test
	public void regularPolyhedronIsAClosedSurface() {
		Poly p = regularPolyhedron(5, 7, 8);
		// Every edge must join two different faces; an edge left open would have a null neighbour.
		for (PolyEdge e : p.edges) {
			assertNotNull(e.adjacentFace0);
			assertNotNull(e.adjacentFace1);
			assertNotSame(e.adjacentFace0, e.adjacentFace1);
		}
		// Euler's formula for a closed surface without holes: V − E + F = 2, for example 8 − 12 +
		// 6 for a box.
		assertEquals(2, p.vertices.length - p.edges.length + p.faces.length);
	}

	@Test
	public void polyhedronOffCentreOnTheNegativeSideIsRecentred() {
		Poly p = regularPolyhedron(3, 8, 16);
		Vec3 mean = new Vec3(0, 0, 0);
		for (Vec3 s : p.localVolume)
			mean.add(s);
		mean.mul(1.0f / p.localVolume.size());
		// Both the centroid and the plain mean of the local volume samples are expected within
		// 0.0015 of the origin after the build.
		for (Vec3 c : new Vec3[] { p.centroid, mean }) {
			assertEquals(0.0f, c.x, 0.0015f);
			assertEquals(0.0f, c.y, 0.0015f);
			assertEquals(0.0f, c.z, 0.0015f);
		}
	}

	@Test(timeout = 10000)
	public void flatBoxIsSampledOnItsPlane() {
		ArrayList<Float> v = new ArrayList<>();
		ArrayList<ArrayList<Integer>> f = new ArrayList<>();
		// Height 0 gives a box with no thickness; the test fails if building it takes more than 10
		// seconds.
		Poly.genBox(2, 0, 2, v, f);
		Poly p = build(v, f, 8);
		// 81 is 9 × 9, a grid of volume samples lying in the one plane.
		assertEquals(81, p.localVolume.size());
		assertEquals(0.0f, p.centroid.length(), 0.0015f);
	}

	@Test
	public void thinPlateThatNoSampleHitsIsStillCentred() {
		ArrayList<Float> v = new ArrayList<>();
		ArrayList<ArrayList<Integer>> f = new ArrayList<>();
		// A plate 0.1 thick is turned 90° about the unit axis (1, 1, 0)/√2 and shifted to x = 1.
		// At resolution 5 no volume sample lands inside it, so the centre has to come from the
		// surface samples. Their mean and the centroid are still expected at the origin.
		Poly.genBox(2, 0.1f, 2, v, f);
		Mat33 turn = new Mat33();
		Vec3 axis = new Vec3(1, 1, 0);
		axis.normalize();
		turn.rot((float) (Math.PI / 2), axis);
		for (int i = 0; i < v.size(); i += 3) {
			Vec3 p = new Vec3(v.get(i), v.get(i + 1), v.get(i + 2));
			turn.mul(p);
			v.set(i, p.x + 1);
			v.set(i + 1, p.y);
			v.set(i + 2, p.z);
		}
		Poly p = build(v, f, 5);
		assertTrue(p.localVolume.isEmpty());
		Vec3 mean = new Vec3(0, 0, 0);
		for (Vec3 s : p.localSurface)
			mean.add(s);
		assertEquals(0.0f, mean.length() / p.localSurface.size(), 0.0015f);
		assertEquals(0.0f, p.centroid.length(), 0.0015f);
	}

	/**
	 * For a uniform 2 × 1 × 1 box, Ixx ∝ 1² + 1² = 2, while Iyy and Izz ∝ 2² + 1² = 5. So col2.y
	 * exceeds 2 × col1.x (5 > 4), and col2.y matches col3.z to within 1%.
	 */
	@Test
	public void boxInertiaIsDiagonalAndLargerAcrossTheLongSide() {
		Mat33 i = box(2, 1, 1, 0, 0, 0, eye()).computeInertialTensor(12);
		float[] offDiagonal = { i.col1.y, i.col1.z, i.col2.x, i.col2.z, i.col3.x, i.col3.y };
		for (float o : offDiagonal)
			assertEquals(0.0f, o, 0.01f);
		assertTrue(i.col2.y > 2 * i.col1.x);
		assertEquals(i.col2.y, i.col3.z, 0.01f * i.col2.y);
	}

	/**
	 * Unit boxes overlap when their centres are less than 1 apart along an axis. The test relies
	 * on transform setting the pose rather than adding to it: at x = 3 the boxes are apart, at x =
	 * 0.5 they overlap. The calls alternate the receiver and swing between touching and apart, so
	 * the result of one call must not decide the next.
	 */
	@Test
	public void separatedBoxesDoNotOverlapAlsoWhenTheCacheReplays() {
		Poly a = box(1, 1, 1, 0, 0, 0, eye());
		Poly b = box(1, 1, 1, 3, 0, 0, eye());
		assertFalse(a.overlap(b).overlap);
		b.transform(new Vec3(0.5f, 0.2f, 0), eye());
		assertTrue(b.overlap(a).overlap);
		b.transform(new Vec3(3, 0, 0), eye());
		assertFalse(a.overlap(b).overlap);
		b.transform(new Vec3(0, 0, 0.9f), eye());
		assertTrue(a.overlap(b).overlap);
		b.transform(new Vec3(0, 0, 2), eye());
		assertFalse(a.overlap(b).overlap);
		// For a separated pair, collide must give an empty manifold.
		assertTrue(a.collide(b).manifold.isEmpty());
	}

	@Test
	public void boxesApartOnlyAlongTheCrossOfMirroredEdgesDoNotOverlap() {
		Vec3 axis = new Vec3(1, 0, 1);
		axis.normalize();
		Mat33 turn = new Mat33();
		// Both boxes are turned 45° about (1, 0, 1)/√2, in opposite senses. That axis is also the
		// line joining the centres, which lie 1.2√2 ≈ 1.70 apart.
		turn.rot((float) (Math.PI / 4), axis);
		Mat33 back = new Mat33();
		back.rot((float) (-Math.PI / 4), axis);
		Poly a = box(1, 1, 1, 0, 0, 0, turn);
		Poly b = box(1, 1, 1, 1.2f, 0, 1.2f, back);
		assertFalse(a.overlap(b).overlap);
	}

	/**
	 * Calls collide in both orders. Each call must report overlap with a non-empty manifold, and
	 * every contact normal must have a positive dot product with first→second. Normals therefore
	 * point from first to second whichever shape collide is called on.
	 */
	private static void assertNormalsPointFromFirstTowardSecond(Poly first, Poly second) {
		Vec3 between = new Vec3(0, 0, 0);
		between.set(second.centroid);
		between.sub(first.centroid);
		for (Poly caller : new Poly[] { first, second }) {
			CollisionQuery q = caller.collide(caller == first ? second : first);
			assertTrue(q.overlap && !q.manifold.isEmpty());
			for (ContactPoint cp : q.manifold.values())
				assertTrue(cp.normal.dot(between) > 0);
		}
	}

	@Test
	public void contactNormalsPointFromTheLowerIdShapeTowardTheOther() {
		// The big box below is the lower ID: its top face is the reference.
		Poly floor = box(10, 1, 10, 0, 0, 0, eye());
		// With heights of 1 and a centre 0.9 above the floor's centre, the boxes overlap by 0.1.
		assertNormalsPointFromFirstTowardSecond(floor, box(1, 1, 1, 0, 0.9f, 0, eye()));
		// A tilted box above is the lower ID: the big box's face is the reference, its normal flipped.
		Mat33 tilt = new Mat33();
		Vec3 axis = new Vec3(1, 0, 1);
		axis.normalize();
		tilt.rot(0.3f, axis);
		// Turned 0.3 rad about (1, 0, 1)/√2, the box's lowest corner sits 0.5 × (0.209 + 0.955 +
		// 0.209) ≈ 0.687 below its centre, at y ≈ 0.413. That is 0.087 into the floor, whose top
		// is at 0.5.
		Poly tilted = box(1, 1, 1, 0, 1.1f, 0, tilt);
		assertNormalsPointFromFirstTowardSecond(tilted, box(10, 1, 10, 0, 0, 0, eye()));
	}
}
