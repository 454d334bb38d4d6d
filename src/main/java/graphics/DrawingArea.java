package graphics;

import controllers.KeyboardController;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;

import runtime.ComponentManager;
import runtime.DrawableComponent;

/**
 * The OpenGL canvas. Each redraw clears it, sets a perspective projection for its size and an
 * identity modelview, then hands the GL to every drawable component in the order added.
 */
public class DrawingArea extends GLCanvas implements GLEventListener {

	public enum ShadeModel { SMOOTH, FLAT }

	// 45 degrees of vertical field of view; the far plane keeps the asteroids in view.
	private static final double FOVY_TAN = Math.tan(Math.toRadians(45.0 / 2));
	private static final double Z_NEAR = 1.0;
	private static final double Z_FAR = 1000.0;

	public final KeyboardController KYB_CONTROLLER = new KeyboardController();
	private ShadeModel shadeModel = ShadeModel.SMOOTH;

	DrawingArea() {
		addGLEventListener(this);
		addKeyListener(KYB_CONTROLLER);
	}

	public void setShadeModel(ShadeModel shadeModel) {
		this.shadeModel = shadeModel;
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		GL gl = drawable.getGL();
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glShadeModel(shadeModel == ShadeModel.SMOOTH ? GL.GL_SMOOTH : GL.GL_FLAT);
		gl.glClearColor(0.55f, 0.6f, 0.7f, 1.0f);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		double top = Z_NEAR * FOVY_TAN;
		double right = top * getWidth() / Math.max(getHeight(), 1);
		gl.glFrustum(-right, right, -top, top, Z_NEAR, Z_FAR);
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadIdentity();
		for(DrawableComponent c : ComponentManager.DRAWABLE_COMPONENTS)
			c.draw(gl);
	}
}
