package runtime.components;

import javax.media.opengl.GL;

import runtime.DrawableComponent;
import runtime.LogicComponent;

/**
 * The camera. Each variable starts at its initial value and moves a share of the way toward its
 * set value on every update. Drawing applies the pose to the modelview, so the components drawn
 * after this one are seen through the camera.
 */
public class CameraStateUpdater implements LogicComponent, DrawableComponent {

	public enum Variable { X_POS, Y_POS, Z_POS, X_ROT, Y_ROT, Z_ROT }

	// Share of the remaining distance covered on each update.
	private static final float RATE = 0.1f;

	private final float[] current = new float[Variable.values().length];
	private final float[] target = new float[Variable.values().length];

	public void setInitVal(Variable variable, float value) {
		current[variable.ordinal()] = value;
	}

	public void setVal(Variable variable, float value) {
		target[variable.ordinal()] = value;
	}

	@Override
	public void update() {
		for(int i = 0; i < current.length; i++)
			current[i] += (target[i] - current[i]) * RATE;
	}

	@Override
	public void draw(Object graphicContext) {
		GL gl = (GL) graphicContext;
		gl.glTranslatef(current[Variable.X_POS.ordinal()], current[Variable.Y_POS.ordinal()], current[Variable.Z_POS.ordinal()]);
		gl.glRotatef(current[Variable.X_ROT.ordinal()], 1.0f, 0.0f, 0.0f);
		gl.glRotatef(current[Variable.Y_ROT.ordinal()], 0.0f, 1.0f, 0.0f);
		gl.glRotatef(current[Variable.Z_ROT.ordinal()], 0.0f, 0.0f, 1.0f);
	}
}
