/*
 * Stand-in for JOGL 1.1's com.sun.opengl.util.GLUT, which cannot run here: only the bitmap text
 * the project draws, handed on to JOGL 2's GLUT.
 */
package com.sun.opengl.util;

public class GLUT {
	public static final int BITMAP_HELVETICA_18 = com.jogamp.opengl.util.gl2.GLUT.BITMAP_HELVETICA_18;

	private final com.jogamp.opengl.util.gl2.GLUT glut = new com.jogamp.opengl.util.gl2.GLUT();

	public void glutBitmapString(int font, String string) {
		glut.glutBitmapString(font, string);
	}
}
