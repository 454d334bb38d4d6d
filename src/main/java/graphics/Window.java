package graphics;

import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 * The program's one window, holding the drawing area. Closing it ends the program.
 */
public class Window extends JFrame {

	public static final Window INSTANCE = new Window();

	public final DrawingArea DRAWING_AREA;

	private Window() {
		DRAWING_AREA = new DrawingArea();
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Where nothing maximizes the window (no window manager), it still fills the screen.
		setSize(Toolkit.getDefaultToolkit().getScreenSize());
	}

	public void showWindow() {
		add(DRAWING_AREA);
		setVisible(true);
		DRAWING_AREA.requestFocus();
	}
}
