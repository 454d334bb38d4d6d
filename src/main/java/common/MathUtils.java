/*
 * Mutable 3D vector and 3x3 matrix types for the physics code, plus a few scalar helpers. Most
 * operations overwrite the receiver in place instead of returning a new object, and
 * Mat33.mul(Vec3) writes its result into the vector argument. A matrix is stored as three column
 * vectors, and products treat vectors as columns. Each type keeps a static pool of 16 preallocated
 * scratch instances that callers share as temporaries, so a slot's contents hold only until other
 * code writes the same slot.
 */
package common;

/**
 * 3D vectors and matrices
 * 
 */
public class MathUtils {

	public static class Vec3 {
		public static final int VR_LENGTH = 16;
		/**
		 * Shared scratch vectors; World uses slots 0, 1 and 10 during a step, so a value must not
		 * be kept in a slot across a call that writes the same slot.
		 */
		public static final Vec3[] VR = new Vec3[VR_LENGTH];
		static {
			for (int i=0; i<VR_LENGTH; i++ )
				VR[i] = new Vec3(0,0,0);
		}
		
		public float x,y,z;
		
		public Vec3(float x, float y, float z) {
			this.x = x; this.y = y; this.z = z;
		}
		
		public void set( Vec3 v ) {	this.x = v.x; this.y = v.y; this.z = v.z; }
		public void set( float x, float y, float z ) { this.x = x; this.y = y; this.z = z; }
		public void add( Vec3 v ) {	x += v.x; y += v.y; z += v.z; }
		public void sub( Vec3 v ) { 	x -= v.x; y -= v.y; z -= v.z; }
		public void mul( float k ) { x *= k; y *= k; z *= k; }
		public void opposite() { x = -x; y = -y; z = -z; }
		public float length() { return (float) Math.sqrt(x*x+y*y+z*z); }
		public void abs() { x = Math.abs(x); y = Math.abs(y); z = Math.abs(z); }
		
		public void swap( Vec3 v) {
			float aux = x;
			x = v.x;
			v.x = aux;
			aux = y;
			y = v.y;
			v.y = aux;
			aux = z;
			z = v.z;
			v.z = aux;
		}
		
		public float dot( Vec3 v ) { return x * v.x + y * v.y + z * v.z; }
		
		/**
		 * Replaces this with this × v. All three components are computed from the old values
		 * before any is written, since writing x first would corrupt the y and z formulas; e.g.
		 * (1,0,0) × (0,1,0) gives (0,0,1).
		 */
		public void cross( Vec3 v ) { 
			float s1 = y * v.z - z * v.y;
			float s2 = z * v.x - x * v.z;
			float s3 = x * v.y - y * v.x;
			x = s1;
			y = s2;
			z = s3;
		}
		
		/**
		 * A zero vector gives 0/0, so every component becomes NaN.
		 */
		public void normalize() { 
			float length = (float) Math.sqrt( x * x + y * y + z * z );
			x /= length;
			y /= length;
			z /= length;
		}
		
		@Override
		public String toString() {
			return "(" + x + ", " + y + ", " + z + ")";
		}
		
	}
	
	public static class Mat33 {
		public static final int MR_LENGTH = 16;
		public static final Mat33[] MR = new Mat33[MR_LENGTH];
		static {
			for (int i=0; i<MR_LENGTH; i++ )
				MR[i] = new Mat33();
		}
		
		/**
		 * The element at row r, column c is the r component of column c; e.g. the identity has
		 * col1 = (1,0,0).
		 */
		public Vec3 col1, col2, col3;
		
		public Mat33() {
			col1 = new Vec3(0,0,0);
			col2 = new Vec3(0,0,0);
			col3 = new Vec3(0,0,0);
		}

		public void set( Vec3 col1, Vec3 col2, Vec3 col3 ) {
			this.col1.x = col1.x;
			this.col1.y = col1.y;
			this.col1.z = col1.z;
			this.col2.x = col2.x;
			this.col2.y = col2.y;
			this.col2.z = col2.z;
			this.col3.x = col3.x;
			this.col3.y = col3.y;
			this.col3.z = col3.z;
		}	
		
		public void set( Mat33 m ) {
			col1.x = m.col1.x;
			col1.y = m.col1.y;
			col1.z = m.col1.z;
			col2.x = m.col2.x;
			col2.y = m.col2.y;
			col2.z = m.col2.z;
			col3.x = m.col3.x;
			col3.y = m.col3.y;
			col3.z = m.col3.z;			
		}	
		
		public void add( Mat33 m ) {
			col1.x += m.col1.x;
			col1.y += m.col1.y;
			col1.z += m.col1.z;
			col2.x += m.col2.x;
			col2.y += m.col2.y;
			col2.z += m.col2.z;
			col3.x += m.col3.x;
			col3.y += m.col3.y;
			col3.z += m.col3.z;
		}

		public void sub( Mat33 m ) {
			col1.x -= m.col1.x;
			col1.y -= m.col1.y;
			col1.z -= m.col1.z;
			col2.x -= m.col2.x;
			col2.y -= m.col2.y;
			col2.z -= m.col2.z;
			col3.x -= m.col3.x;
			col3.y -= m.col3.y;
			col3.z -= m.col3.z;
		}

		public void mul( float s ) {
			col1.x *= s;
			col1.y *= s;
			col1.z *= s;
			col2.x *= s;
			col2.y *= s;
			col2.z *= s;
			col3.x *= s;
			col3.y *= s;
			col3.z *= s;
		}
		
		/**
		 * Computes M·v and stores it in v, holding the results in locals because each sum reads
		 * all three old components. E.g. with col1 = (0,1,0), v = (1,0,0) becomes (0,1,0).
		 */
		public void mul( Vec3 v ) {
			float rx = col1.x * v.x + col2.x * v.y + col3.x * v.z;
			float ry = col1.y * v.x + col2.y * v.y + col3.y * v.z;
			float rz = col1.z * v.x + col2.z * v.y + col3.z * v.z;
			v.x = rx;
			v.y = ry;
			v.z = rz;
		}
		
		/**
		 * Sets this = this · m: result column j is this applied to column j of m. All nine
		 * products are formed before any write, so m may be this itself and m.mul(m) squares the
		 * matrix.
		 */
		public void mul( Mat33 m ) {
			float c1x = col1.x * m.col1.x + col2.x * m.col1.y + col3.x * m.col1.z;
			float c1y = col1.y * m.col1.x + col2.y * m.col1.y + col3.y * m.col1.z;
			float c1z = col1.z * m.col1.x + col2.z * m.col1.y + col3.z * m.col1.z;
			float c2x = col1.x * m.col2.x + col2.x * m.col2.y + col3.x * m.col2.z;
			float c2y = col1.y * m.col2.x + col2.y * m.col2.y + col3.y * m.col2.z;
			float c2z = col1.z * m.col2.x + col2.z * m.col2.y + col3.z * m.col2.z;
			float c3x = col1.x * m.col3.x + col2.x * m.col3.y + col3.x * m.col3.z;
			float c3y = col1.y * m.col3.x + col2.y * m.col3.y + col3.y * m.col3.z;
			float c3z = col1.z * m.col3.x + col2.z * m.col3.y + col3.z * m.col3.z;
			col1.x = c1x;
			col1.y = c1y;
			col1.z = c1z;
			col2.x = c2x;
			col2.y = c2y;
			col2.z = c2z;
			col3.x = c3x;
			col3.y = c3y;
			col3.z = c3z;
		}
		
		/**
		 * Overwrites this with the rotation by angle radians about axis u in axis-angle form; the
		 * result is a rotation only when u has unit length. E.g. angle π/2 and u = (0,0,1) give
		 * col1 = (0,1,0), col2 = (-1,0,0), col3 = (0,0,1), taking x to y.
		 */
		public void rot( float angle, Vec3 u ) {
			float c1x = (float) (Math.cos(angle) + u.x * u.x * (1 - Math.cos(angle)));
			float c1y = (float) (u.y * u.x * (1 - Math.cos(angle)) + u.z * Math.sin(angle));
			float c1z = (float) (u.z * u.x * (1 - Math.cos(angle)) - u.y * Math.sin(angle));
			float c2x = (float) (u.x * u.y * (1 - Math.cos(angle)) - u.z * Math.sin(angle));
			float c2y = (float) (Math.cos(angle) + u.y * u.y * (1 - Math.cos(angle)));
			float c2z = (float) (u.z * u.y * (1 - Math.cos(angle)) + u.x * Math.sin(angle));
			float c3x = (float) (u.x * u.z * (1 - Math.cos(angle)) + u.y * Math.sin(angle));
			float c3y = (float) (u.y * u.z * (1 - Math.cos(angle)) - u.x * Math.sin(angle));
			float c3z = (float) (Math.cos(angle) + u.z * u.z * (1 - Math.cos(angle)));
			col1.x = c1x;
			col1.y = c1y;
			col1.z = c1z;
			col2.x = c2x;
			col2.y = c2y;
			col2.z = c2z;
			col3.x = c3x;
			col3.y = c3y;
			col3.z = c3z;
			
		}
		
		public void transpose() {
			float c1x = col1.x;
			float c1y = col2.x;
			float c1z = col3.x;
			float c2x = col1.y;
			float c2y = col2.y;
			float c2z = col3.y;
			float c3x = col1.z;
			float c3y = col2.z;
			float c3z = col3.z;
			col1.x = c1x;
			col1.y = c1y;
			col1.z = c1z;
			col2.x = c2x;
			col2.y = c2y;
			col2.z = c2z;
			col3.x = c3x;
			col3.y = c3y;
			col3.z = c3z;
		}
		
		/**
		 * Inverts in place as the adjugate divided by the determinant, which is the cofactor
		 * expansion along the first row. E.g. diag(2,4,5) gives det 40 and the result diag(0.5,
		 * 0.25, 0.2).
		 */
		public void invert() {
			
			// determinant
			float a = col1.x * ( col2.y * col3.z - col3.y * col2.z );
			float b = col2.x * ( col1.y * col3.z - col3.y * col1.z );
			float c = col3.x * ( col1.y * col2.z - col2.y * col1.z );
			float det = a - b + c;
			// Checked only when assertions are enabled; otherwise a zero determinant makes det
			// Infinity and the entries infinite or NaN.
			assert( det != 0f );
			det = 1.0f / det; // we calculate 1/det once.
			
			// adjoint matrix
			float adc1x = col2.y * col3.z - col3.y * col2.z;
			float adc1y = col1.y * col3.z - col3.y * col1.z;
			float adc1z = col1.y * col2.z - col2.y * col1.z;
			float adc2x = col2.x * col3.z - col3.x * col2.z;
			float adc2y = col1.x * col3.z - col3.x * col1.z;
			float adc2z = col1.x * col2.z - col2.x * col1.z;
			float adc3x = col2.x * col3.y - col3.x * col2.y;
			float adc3y = col1.x * col3.y - col3.x * col1.y;
			float adc3z = col1.x * col2.y - col2.x * col1.y;

			// inverse matrix
			col1.x = adc1x * det;
			col1.y = -adc1y * det;
			col1.z = adc1z * det;
			col2.x = -adc2x * det;
			col2.y = adc2y * det;
			col2.z = -adc2z * det;
			col3.x = adc3x * det;
			col3.y = -adc3y * det;
			col3.z = adc3z * det;

		}
		
		public void abs() {
			col1.x = Math.abs( col1.x );
			col1.y = Math.abs( col1.y );
			col1.z = Math.abs( col1.z );
			col2.x = Math.abs( col2.x );
			col2.y = Math.abs( col2.y );
			col2.z = Math.abs( col2.z );
			col3.x = Math.abs( col3.x );
			col3.y = Math.abs( col3.y );
			col3.z = Math.abs( col3.z );
		}
		
		public void swap( Mat33 m) {
			float aux = col1.x;
			col1.x = m.col1.x;
			m.col1.x = aux;
			aux = col1.y;			
			col1.y = m.col1.y;
			m.col1.y = aux;
			aux = col1.z;			
			col1.z = m.col1.z;
			m.col1.z = aux;
			aux = col2.x;
			col2.x = m.col2.x;
			m.col2.x = aux;
			aux = col2.y;			
			col2.y = m.col2.y;
			m.col2.y = aux;
			aux = col2.z;			
			col2.z = m.col2.z;
			m.col2.z = aux;
			aux = col3.x;
			col3.x = m.col3.x;
			m.col3.x = aux;
			aux = col3.y;			
			col3.y = m.col3.y;
			m.col3.y = aux;
			aux = col3.z;			
			col3.z = m.col3.z;
			m.col3.z = aux;
		}
		
		private static final Vec3 orthogonalize_vAux = new Vec3(0,0,0); 
		/**
		 * Rebuilds an orthonormal right-handed basis from col1 and col3 only, discarding the old
		 * col2. col1 is normalized first, then col2 = col3 × col1 and col3 = col1 × col2, each
		 * normalized. E.g. col1 = (2,0,0), col3 = (0,0,1) give (1,0,0), (0,1,0), (0,0,1). If col3
		 * is parallel to col1 the cross product is zero and normalize yields NaN.
		 */
		public void orthogonalize() {
			
			col1.normalize();	
			
			// x = x
			// y = z x x
			orthogonalize_vAux.set( col3 );
			orthogonalize_vAux.cross( col1 );
			col2.set( orthogonalize_vAux );
			col2.normalize();
			
			// z = x x y
			orthogonalize_vAux.set( col1 );
			orthogonalize_vAux.cross( col2 );
			col3.set( orthogonalize_vAux );
			col3.normalize();
			
		}

		public void eye() {
			col1.x = 1f;
			col1.y = 0f;
			col1.z = 0f;
			col2.x = 0f;
			col2.y = 1f;
			col2.z = 0f;
			col3.x = 0f;
			col3.y = 0f;
			col3.z = 1f;
		}
		
		public void zero() {
			col1.x = 0f;
			col1.y = 0f;
			col1.z = 0f;
			col2.x = 0f;
			col2.y = 0f;
			col2.z = 0f;
			col3.x = 0f;
			col3.y = 0f;
			col3.z = 0f;
		}
		
		public String toString() {
			return "[col1 = "+col1+"; col2 = "+col2+"; col3 = "+col3+"]";
		}

	}
	
	/**
	 * Returns 1 for zero, negative zero and NaN, since none compares below 0.
	 */
	public static float sign(float k){ return k < 0 ? -1 : 1; }
	/**
	 * Expects min <= max; e.g. clamp(5, 0, 3) is 3.
	 */
	public static float clamp(float k, float min, float max){ return Math.max(min, Math.min(k, max)); }
	/**
	 * Uniform in [-1, 1), since Math.random is in [0, 1).
	 */
	public static float random(){ return (float)(-1 + 2 * Math.random()); }
	public static float random(float min, float max){ return (float)(min + Math.random() * (max - min)); } 
	
}
