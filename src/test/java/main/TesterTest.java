/*
 * Starts the whole tester in a real window: a world, an FPS overlay, a camera at a fixed pose, the
 * tester and world components, the window, and MainLoop on its own thread. It then waits until a
 * frame rate has been measured. Tests read the world only through onLoop, which runs on the event
 * thread where each frame runs, so every read falls between two frames. Keys are sent with a Robot
 * to the focused drawing area. The world and window are static and persist, so each test starts
 * from the scene the previous one left.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.MathUtils;

import dynamics.Body;
import dynamics.World;

import graphics.DrawingArea;
import graphics.Window;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import runtime.ComponentManager;
import runtime.MainLoop;
import runtime.components.CameraStateUpdater;
import runtime.components.CameraStateUpdater.Variable;
import runtime.components.FpsDisplayer;

/**
 * The tester as Main joins it, in a real window (under Xvfb), driven by real key strokes. The
 * tests run in name order, the first one on the start scene.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TesterTest {

	private static World world;
	private static Robot robot;

	@BeforeClass
	public static void startAsMainDoes() throws Exception {
		world = new World(new MathUtils.Vec3(0, -10, 0), 10);
		Window.INSTANCE.setExtendedState(JFrame.MAXIMIZED_BOTH);
		Window.INSTANCE.setUndecorated(true);
		Window.INSTANCE.DRAWING_AREA.setShadeModel(DrawingArea.ShadeModel.SMOOTH);
		// A negative value makes frameNanos 0, so the loop runs unlocked.
		MainLoop.lockFrameRate(-60);
		new FpsDisplayer();
		CameraStateUpdater csu = new CameraStateUpdater();
		float[] pose = { 0.0f, -7.0f, -25.0f, 25.0f, 0.0f, 0.0f };
		// The initial and set values are equal, so each update adds (target − current) × 0.1 = 0
		// and the camera stays still.
		for (Variable v : Variable.values()) {
			csu.setInitVal(v, pose[v.ordinal()]);
			csu.setVal(v, pose[v.ordinal()]);
		}
		// The FpsDisplayer registered itself first. The camera is added before the tester and
		// world, so what they draw is seen through its pose.
		ComponentManager.addComponent(csu);
		ComponentManager.addComponent(new TesterComponent(world));
		ComponentManager.addComponent(new WorldComponent(world));
		Window.INSTANCE.showWindow();
		Thread loop = new Thread(MainLoop::run);
		// A daemon thread, because MainLoop.run never returns on its own and would otherwise keep
		// the JVM alive.
		loop.setDaemon(true);
		loop.start();
		robot = new Robot();
		// getRealFrameRate stays 0 until a whole second of frames has been counted.
		waitFor(() -> MainLoop.getRealFrameRate() > 0);
	}

	/** Runs between two frames of the main loop. */
	private static <T> T onLoop(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		// invokeAndWait wraps anything the task throws, including assertion errors, in an
		// InvocationTargetException, so a failure inside the task fails the calling test.
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every millisecond, each time on the event thread, and fails after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!onLoop(condition)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	private static void type(int keyCode) {
		robot.keyPress(keyCode);
		robot.keyRelease(keyCode);
	}

	private static BufferedImage screen() throws InterruptedException {
		// The 300 ms pause lets frames of the new state reach the screen before capture.
		Thread.sleep(300);
		return robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
	}

	/**
	 * Counts pixels in [x0, x1) × [y0, y1) with red ≥ minR, green ≥ minG and minB ≤ blue ≤ maxB.
	 * With (240, 240, 240, 255) it finds near-white pixels; with (200, 200, 0, 90) it finds yellow
	 * ones.
	 */
	private static int count(BufferedImage img, int x0, int y0, int x1, int y1, int minR, int minG, int minB, int maxB) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) {
				int rgb = img.getRGB(x, y);
				int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
				if (r >= minR && g >= minG && b >= minB && b <= maxB)
					n++;
			}
		return n;
	}

	@Test
	public void test0StartFliesAsteroidsOutward() throws Exception {
		assertTrue(Window.INSTANCE.isShowing());
		assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), Window.INSTANCE.getSize());
		float[] before = onLoop(() -> {
			assertEquals(600, world.BODIES.size());
			assertEquals(0.0f, world.GRAVITY.y, 0.0f);
			float[] d = new float[600];
			// Body 0 is skipped and d[0] stays 0. Of the other 599, more than 570 must have moved
			// away from the origin and be spinning after 1.5 s.
			for (int i = 1; i < 600; i++)
				d[i] = world.BODIES.get(i).position.length();
			return d;
		});
		Thread.sleep(1500);
		int outward = onLoop(() -> {
			int n = 0;
			for (int i = 1; i < 600; i++) {
				Body b = world.BODIES.get(i);
				if (b.position.length() > before[i] && b.angularVelocity.length() > 0)
					n++;
			}
			return n;
		});
		assertTrue("outward: " + outward, outward > 570);
	}

	@Test
	public void test1KeysSwitchScenes() throws Exception {
		int[] keys = { KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4, KeyEvent.VK_5,
				KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9, KeyEvent.VK_0 };
		int[] bodies = { 3, 3, 12, 17, 80, 6, 17, 19, 17, 600 };
		int[] joints = { 0, 1, 0, 0, 0, 2, 32, 7, 29, 0 };
		for (int i = 0; i < keys.length; i++) {
			final int k = i;
			type(keys[k]);
			// Matching both counts also waits for the switch itself. Keys 1 and 2 both give 3
			// bodies and differ only in joints (0 and 1); key 0 returns to the start scene, the
			// only one with zero gravity.
			waitFor(() -> world.BODIES.size() == bodies[k] && world.JOINTS.size() == joints[k]);
			assertEquals(k == 9 ? 0.0f : -10.0f, onLoop(() -> world.GRAVITY.y), 0.0f);
		}
	}

	@Test
	public void test2EnterLaunchesPolyhedronTowardOrigin() throws Exception {
		type(KeyEvent.VK_1);
		waitFor(() -> world.BODIES.size() == 3);
		type(KeyEvent.VK_ENTER);
		// An inverse mass of 1/50 is a body of mass 50, which must be moving toward the origin
		// while above y = 0.
		waitFor(() -> world.BODIES.get(0).invMass > 0);
		Body projectile = world.BODIES.get(0);
		assertEquals(1 / 50.0f, projectile.invMass, 1e-6f);
		assertTrue(onLoop(() -> projectile.velocity.dot(projectile.position) < 0 && projectile.position.y > 0));
	}

	@Test
	public void test3CameraFramesTheFloor() throws Exception {
		type(KeyEvent.VK_1);
		// Waiting for body 0's inverse mass to be 0 again shows that the scene was rebuilt and the
		// launched body from the earlier test is gone.
		waitFor(() -> world.BODIES.size() == 3 && world.BODIES.get(0).invMass == 0);
		BufferedImage img = screen();
		int w = img.getWidth(), h = img.getHeight(), x = w * 7 / 8;
		int sky = img.getRGB(x, 2);
		int horizon = 0;
		// Walks down the column at 7/8 of the width while pixels match the sky colour found at y =
		// 2. The first other pixel is taken as the horizon, and the bottom pixel must not be sky.
		while (horizon < h && img.getRGB(x, horizon) == sky)
			horizon++;
		// The floor's far edge lies about a quarter of the way down; below it, only floor.
		assertTrue("horizon at " + horizon, horizon > h / 5 && horizon < h * 7 / 20);
		assertTrue(img.getRGB(x, h - 2) != sky);
	}

	@Test
	public void test4FrameRateIsShown() throws Exception {
		assertTrue(MainLoop.getRealFrameRate() > 0);
		// The overlay text starts at raster position (10, 22), inside the 150 × 28 corner searched
		// for near-white pixels.
		assertTrue(count(screen(), 0, 0, 150, 28, 240, 240, 240, 255) > 20);
	}

	@Test
	public void test5HelpTextAndTestNameAreDrawn() throws Exception {
		type(KeyEvent.VK_4);
		waitFor(() -> world.BODIES.size() == 17);
		BufferedImage stack = screen();
		type(KeyEvent.VK_9);
		waitFor(() -> world.JOINTS.size() == 29);
		BufferedImage pendulum = screen();
		// Rows 32–53 and 53–74 are searched for yellow pixels. The first row must match between
		// the two scenes and the second must differ.
		int keysLine = count(stack, 0, 32, 600, 53, 200, 200, 0, 90);
		int nameLine = count(stack, 0, 53, 600, 74, 200, 200, 0, 90);
		assertTrue(keysLine > 100 && nameLine > 50);
		assertEquals(keysLine, count(pendulum, 0, 32, 600, 53, 200, 200, 0, 90));
		assertTrue(nameLine != count(pendulum, 0, 53, 600, 74, 200, 200, 0, 90));
	}
}
