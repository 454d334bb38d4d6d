/*
 * Starts the demo by building a physics world with gravity pointing down the y axis, setting up a
 * maximized undecorated window with smooth shading, and capping the frame rate. It places the
 * camera, creates the tester and world components around the shared world, registers them with the
 * component manager, then shows the window and enters the main loop.
 */
package main;

import javax.swing.JFrame;

import common.MathUtils;

import dynamics.World;

import graphics.DrawingArea;
import graphics.Window;

import runtime.ComponentManager;
import runtime.MainLoop;
import runtime.components.CameraStateUpdater;
import runtime.components.CameraStateUpdater.Variable;
import runtime.components.FpsDisplayer;

public class Main {
	public static void main(String[] args) {
		World world = new World(new MathUtils.Vec3(0, -10, 0), 10);
		
		Window.INSTANCE.setExtendedState(JFrame.MAXIMIZED_BOTH);
		Window.INSTANCE.setUndecorated(true);
		Window.INSTANCE.DRAWING_AREA.setShadeModel(DrawingArea.ShadeModel.SMOOTH);
		MainLoop.lockFrameRate(-60);
		
		new FpsDisplayer();
		CameraStateUpdater csu = new CameraStateUpdater();
		
		// Initial and current camera values are given the same numbers, so the view starts at the
		// initial pose.
		csu.setInitVal(Variable.X_POS,    0.0f);
		csu.setInitVal(Variable.Y_POS,   -7.0f);
		csu.setInitVal(Variable.Z_POS,  -25.0f);
		csu.setInitVal(Variable.X_ROT,   25.0f);
		csu.setInitVal(Variable.Y_ROT,    0.0f);
		csu.setInitVal(Variable.Z_ROT,    0.0f);		
		
		csu.setVal(Variable.X_POS,    0.0f);
		csu.setVal(Variable.Y_POS,   -7.0f);
		csu.setVal(Variable.Z_POS,  -25.0f);
		csu.setVal(Variable.X_ROT,   25.0f);
		csu.setVal(Variable.Y_ROT,    0.0f);
		csu.setVal(Variable.Z_ROT,    0.0f);	
		
		TesterComponent tsc = new TesterComponent(world);
		WorldComponent wcp = new WorldComponent(world);
		
		// Components must be registered before MainLoop.run, which drives them.
		ComponentManager.addComponent(csu);
		ComponentManager.addComponent(tsc);
		ComponentManager.addComponent(wcp);
		
		Window.INSTANCE.showWindow();
		MainLoop.run();
	}
}
