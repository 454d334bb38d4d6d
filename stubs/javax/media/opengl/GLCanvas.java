/*
 * Stand-in for JOGL 1.1's javax.media.opengl.GLCanvas, which cannot run here: a JOGL 2 canvas
 * that hands its redraws to JOGL 1.1 style listeners through the GL stand-in.
 */
package javax.media.opengl;

public class GLCanvas extends com.jogamp.opengl.awt.GLCanvas {

	public void addGLEventListener(final GLEventListener listener) {
		addGLEventListener(new com.jogamp.opengl.GLEventListener() {
			@Override
			public void display(com.jogamp.opengl.GLAutoDrawable drawable) {
				final GL gl = new GL(drawable.getGL().getGL2());
				listener.display(() -> gl);
			}

			@Override
			public void init(com.jogamp.opengl.GLAutoDrawable drawable) {
			}

			@Override
			public void reshape(com.jogamp.opengl.GLAutoDrawable drawable, int x, int y, int width, int height) {
			}

			@Override
			public void dispose(com.jogamp.opengl.GLAutoDrawable drawable) {
			}
		});
	}
}
