package runtime;

/**
 * A component whose state MainLoop updates once a frame, before the redraw.
 */
public interface LogicComponent {
	public void update();
}
