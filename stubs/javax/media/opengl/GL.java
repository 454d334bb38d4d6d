/*
 * Stand-in for JOGL 1.1's javax.media.opengl.GL, which cannot run here: only the constants and
 * methods the project calls, each handed on to JOGL 2's GL2.
 */
package javax.media.opengl;

import com.jogamp.opengl.GL2;

/**
 * A concrete class that forwards each call unchanged to the GL2 it wraps. In JOGL 1.1, GL is an
 * interface, implemented by the context, with far more constants and methods, and it is not built
 * around a GL2.
 */
public class GL {
	public static final int GL_CCW = GL2.GL_CCW;
	public static final int GL_CULL_FACE = GL2.GL_CULL_FACE;
	public static final int GL_FRONT = GL2.GL_FRONT;
	public static final int GL_LIGHTING = GL2.GL_LIGHTING;
	public static final int GL_LIGHT0 = GL2.GL_LIGHT0;
	public static final int GL_AMBIENT = GL2.GL_AMBIENT;
	public static final int GL_DIFFUSE = GL2.GL_DIFFUSE;
	public static final int GL_SPECULAR = GL2.GL_SPECULAR;
	public static final int GL_POSITION = GL2.GL_POSITION;
	public static final int GL_POINTS = GL2.GL_POINTS;
	public static final int GL_LINES = GL2.GL_LINES;
	public static final int GL_LINE_STRIP = GL2.GL_LINE_STRIP;
	public static final int GL_POLYGON = GL2.GL_POLYGON;
	public static final int GL_PROJECTION = GL2.GL_PROJECTION;
	public static final int GL_MODELVIEW = GL2.GL_MODELVIEW;
	public static final int GL_DEPTH_TEST = GL2.GL_DEPTH_TEST;
	public static final int GL_COLOR_BUFFER_BIT = GL2.GL_COLOR_BUFFER_BIT;
	public static final int GL_DEPTH_BUFFER_BIT = GL2.GL_DEPTH_BUFFER_BIT;
	public static final int GL_SMOOTH = GL2.GL_SMOOTH;
	public static final int GL_FLAT = GL2.GL_FLAT;

	private final GL2 gl;

	GL(GL2 gl) {
		this.gl = gl;
	}

	public void glEnable(int cap) { gl.glEnable(cap); }
	public void glDisable(int cap) { gl.glDisable(cap); }
	public void glFrontFace(int mode) { gl.glFrontFace(mode); }
	public void glCullFace(int mode) { gl.glCullFace(mode); }
	public void glShadeModel(int mode) { gl.glShadeModel(mode); }
	public void glClearColor(float r, float g, float b, float a) { gl.glClearColor(r, g, b, a); }
	public void glClear(int mask) { gl.glClear(mask); }
	public void glMatrixMode(int mode) { gl.glMatrixMode(mode); }
	public void glLoadIdentity() { gl.glLoadIdentity(); }
	public void glPushMatrix() { gl.glPushMatrix(); }
	public void glPopMatrix() { gl.glPopMatrix(); }
	public void glOrtho(double l, double r, double b, double t, double n, double f) { gl.glOrtho(l, r, b, t, n, f); }
	public void glFrustum(double l, double r, double b, double t, double n, double f) { gl.glFrustum(l, r, b, t, n, f); }
	public void glTranslatef(float x, float y, float z) { gl.glTranslatef(x, y, z); }
	public void glRotatef(float angle, float x, float y, float z) { gl.glRotatef(angle, x, y, z); }
	public void glColor3f(float r, float g, float b) { gl.glColor3f(r, g, b); }
	public void glColor4f(float r, float g, float b, float a) { gl.glColor4f(r, g, b, a); }
	public void glLightfv(int light, int pname, float[] params, int offset) { gl.glLightfv(light, pname, params, offset); }
	public void glPointSize(float size) { gl.glPointSize(size); }
	public void glBegin(int mode) { gl.glBegin(mode); }
	public void glEnd() { gl.glEnd(); }
	public void glVertex3f(float x, float y, float z) { gl.glVertex3f(x, y, z); }
	public void glNormal3f(float x, float y, float z) { gl.glNormal3f(x, y, z); }
	public void glRasterPos3f(float x, float y, float z) { gl.glRasterPos3f(x, y, z); }
}
