package runtime;

/**
 * A component that MainLoop's redraw hands the graphic context (a GL) once a frame.
 */
public interface DrawableComponent {
	public void draw(Object graphicContext);
}
