/*
 * Stand-in for JOGL 1.1's javax.media.opengl.GLEventListener: only the display callback the
 * project uses.
 */
package javax.media.opengl;

public interface GLEventListener {
	void display(GLAutoDrawable drawable);
}
