/*
 * Stand-in for JOGL 1.1's javax.media.opengl.GLAutoDrawable: only getGL, which the project calls.
 */
package javax.media.opengl;

public interface GLAutoDrawable {
	GL getGL();
}
