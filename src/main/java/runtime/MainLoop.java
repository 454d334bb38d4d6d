package runtime;

import graphics.Window;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * Runs the frames: every logic component's update, then one redraw of the drawing area, which
 * draws every drawable component. Each frame runs on the event thread, so keys never arrive in
 * the middle of one.
 */
public class MainLoop {

	private static volatile long realFrameRate = 0;
	private static long frameNanos = 0;

	private static final Runnable FRAME = new Runnable() {
		@Override
		public void run() {
			for(LogicComponent c : ComponentManager.LOGIC_COMPONENTS)
				c.update();
			Window.INSTANCE.DRAWING_AREA.display();
		}
	};

	/**
	 * Frames counted over the last whole second; 0 until one second has passed.
	 */
	public static long getRealFrameRate() {
		return realFrameRate;
	}

	/**
	 * A positive value caps the loop at that many frames a second; zero or less leaves it
	 * unlocked.
	 */
	public static void lockFrameRate(int framesPerSecond) {
		frameNanos = framesPerSecond > 0 ? 1000000000L / framesPerSecond : 0;
	}

	public static void run() {
		long secondStart = System.nanoTime();
		long frames = 0;
		while(true) {
			long frameStart = System.nanoTime();
			try {
				EventQueue.invokeAndWait(FRAME);
			} catch (InterruptedException e) {
				return;
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			}
			frames++;
			long now = System.nanoTime();
			if(now - secondStart >= 1000000000L) {
				realFrameRate = frames;
				frames = 0;
				secondStart = now;
			}
			long wait = frameNanos - (now - frameStart);
			if(wait > 0) {
				try {
					Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
