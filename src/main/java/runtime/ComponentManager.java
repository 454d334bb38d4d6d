package runtime;

import java.util.ArrayList;

/**
 * Holds the components MainLoop runs, in the order they were added. A component of both kinds
 * is updated and drawn.
 */
public class ComponentManager {

	public static final ArrayList<LogicComponent> LOGIC_COMPONENTS = new ArrayList<LogicComponent>();
	public static final ArrayList<DrawableComponent> DRAWABLE_COMPONENTS = new ArrayList<DrawableComponent>();

	public static void addComponent(Object component) {
		if(component instanceof LogicComponent)
			LOGIC_COMPONENTS.add((LogicComponent) component);
		if(component instanceof DrawableComponent)
			DRAWABLE_COMPONENTS.add((DrawableComponent) component);
	}
}
