/*
 * Checks Mat33 inversion, rotation about a unit axis and orthogonalization, and the Vec3 cross
 * product, to 1e-5 per component.
 */
package common;

import static org.junit.Assert.assertEquals;

import common.MathUtils.Mat33;
import common.MathUtils.Vec3;

import org.junit.Test;

public class MathUtilsTest {

	private static void assertVec(float x, float y, float z, Vec3 v) {
		assertEquals(x, v.x, 1e-5f);
		assertEquals(y, v.y, 1e-5f);
		assertEquals(z, v.z, 1e-5f);
	}

	@Test
	public void invertGivesTheInverse() {
		Mat33 m = new Mat33();
		m.set(new Vec3(2, 1, 0), new Vec3(0, 3, 1), new Vec3(1, 0, 4));
		Mat33 product = new Mat33();
		// invert works in place, so product keeps a copy of m; m × m⁻¹ must then give the
		// identity.
		product.set(m);
		m.invert();
		product.mul(m);
		assertVec(1, 0, 0, product.col1);
		assertVec(0, 1, 0, product.col2);
		assertVec(0, 0, 1, product.col3);
	}

	@Test
	public void rotTurnsAboutAUnitAxis() {
		Mat33 r = new Mat33();
		r.rot((float) (Math.PI / 2), new Vec3(0, 0, 1));
		Vec3 v = new Vec3(1, 0, 0);
		r.mul(v);
		assertVec(0, 1, 0, v);
		Vec3 axis = new Vec3(1, 1, 1);
		axis.normalize();
		// A rotation leaves its own axis unchanged, so v must come back equal to the axis. This
		// also shows that rot sets the matrix anew instead of composing with the earlier turn.
		r.rot(1.3f, axis);
		v.set(axis);
		r.mul(v);
		assertVec(axis.x, axis.y, axis.z, v);
	}

	@Test
	public void orthogonalizeKeepsTheFirstColumnsDirection() {
		Mat33 m = new Mat33();
		m.set(new Vec3(2, 0, 0), new Vec3(0.1f, 1, 0), new Vec3(0, 0.2f, 1));
		// The first column (2, 0, 0) is only normalized to (1, 0, 0); the other two columns become
		// unit vectors perpendicular to it and to each other.
		m.orthogonalize();
		assertVec(1, 0, 0, m.col1);
		assertEquals(0.0f, m.col1.dot(m.col2), 1e-6f);
		assertEquals(0.0f, m.col2.dot(m.col3), 1e-6f);
		assertEquals(0.0f, m.col1.dot(m.col3), 1e-6f);
		assertEquals(1.0f, m.col2.length(), 1e-6f);
		assertEquals(1.0f, m.col3.length(), 1e-6f);
	}

	@Test
	public void crossIsRightHandedAndZeroWithItself() {
		Vec3 v = new Vec3(1, 0, 0);
		v.cross(new Vec3(0, 1, 0));
		assertVec(0, 0, 1, v);
		Vec3 w = new Vec3(1, 2, 3);
		w.cross(w);
		assertVec(0, 0, 0, w);
	}
}
