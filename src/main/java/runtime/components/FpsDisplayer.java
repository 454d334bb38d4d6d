package runtime.components;

import com.sun.opengl.util.GLUT;

import graphics.Window;

import javax.media.opengl.GL;

import runtime.ComponentManager;
import runtime.DrawableComponent;
import runtime.MainLoop;

/**
 * Draws the measured frame rate top-left, in an overlay that leaves the scene's matrices as they
 * were. It registers itself when created.
 */
public class FpsDisplayer implements DrawableComponent {

	private final GLUT GLUT_INSTANCE = new GLUT();

	public FpsDisplayer() {
		ComponentManager.addComponent(this);
	}

	@Override
	public void draw(Object graphicContext) {
		final GL gl = (GL) graphicContext;
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrtho(0, Window.INSTANCE.getWidth(), Window.INSTANCE.getHeight(), 0, -1, 1);
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glColor3f(1.0f, 1.0f, 1.0f);
		gl.glRasterPos3f(10.0f, 22.0f, 0);
		GLUT_INSTANCE.glutBitmapString(GLUT.BITMAP_HELVETICA_18, "FPS: " + MainLoop.getRealFrameRate());
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_MODELVIEW);
	}
}
