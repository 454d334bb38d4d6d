/*
 * Builds a set of rigid-body physics test scenes in a shared World, switches between them from the
 * number keys, and draws a two-line text caption naming the active scene. A fixed pool of bodies
 * and joints is allocated once, and every build method reconfigures pool entries in place with
 * set() and transform() before adding them to the world. Each numbered build calls initTest (or,
 * for scene 0, repeats part of it) so the world is emptied and holds the projectile and, usually,
 * a static floor as body 0. Pressing ENTER reshapes and throws the projectile, which is already in
 * the world's body list from the last build.
 */
package main;

import static common.MathUtils.random;

import collision.geom.Poly;

import com.sun.opengl.util.GLUT;

import common.MathUtils.Mat33;
import common.MathUtils.Vec3;

import controllers.KeyboardController;

import dynamics.Body;
import dynamics.World;
import dynamics.constraints.Joint;

import graphics.Window;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.media.opengl.GL;

import runtime.DrawableComponent;
import runtime.LogicComponent;

public class TesterComponent implements LogicComponent , DrawableComponent {


    /**
     * Read only when scenes 7 and 9 are built, to derive joint softness and bias, so it must be
     * assigned before those builds run; left at its default of 0, softness becomes 1/d and
     * biasFactor becomes 0.
     */
    public static float timeStep;

    /**
     * Index 0 is the key help line and indices 1 to 10 line up with currentTest, so scene 0 is
     * stored as test 10 and maps to the last entry.
     */
    private final String[] TESTER_INFO = {

        "Keys: 0 - 9 select test, ENTER to launch a polyhedron",
        "Test 1: sigle box",
        "Test 2: simple pendulum",
        "Test 3: varying friction coefficients",
        "Test 4: vertical stack",
        "Test 5: pyramid",
        "Test 6: teeter",
        "Test 7: suspension bridge",
        "Test 8: dominos",
        "Test 9: multi-pendulum",
        "Test 0: Asteroids"
    };
    /**
     * Static scratch geometry lists that launchPolyhedron fills and hands to the projectile on
     * each launch.
     */
    private static final ArrayList<Float> VLGEOM = new ArrayList<Float>();
    private static final ArrayList<ArrayList<Integer>> FLGEOM = new ArrayList<ArrayList<Integer>>();
    private final GLUT GLUT_INSTANCE = new GLUT();
    private final int MAX_N_BODIES = 5000;
    private final int MAX_N_JOINTS = 5000;
    /**
     * Preallocated pool reused by every scene; scenes index into it directly, for example 1 to 78
     * for the pyramid and up to 599 for scene 0, so any index must stay below MAX_N_BODIES.
     */
    private final Body BODIES[];
    private final Body PROJECTILE;
    private final Joint JOINTS[];
    private final World WORLD;
    private int currentTest;

    /**
     * Fills both pools with fresh objects so the build methods never hit a null slot, then starts
     * in scene 0, the zero-gravity field.
     */
    public TesterComponent(final World world) {
        WORLD = world;
        PROJECTILE = new Body();
        BODIES = new Body[MAX_N_BODIES];
        JOINTS = new Joint[MAX_N_JOINTS];
        for (int i = 0; i < MAX_N_BODIES; ++i) {
            BODIES[i] = new Body();
        }
        for (int i = 0; i < MAX_N_JOINTS; ++i) {
            JOINTS[i] = new Joint();
        }
        currentTest = 10;
        buildTest10();
    }

    @Override
    public void update() {
        final KeyboardController kc = Window.INSTANCE.DRAWING_AREA.KYB_CONTROLLER;
        if (kc.keyReleased == KeyEvent.VK_1) {
            currentTest = 1;
            buildTest1();
        } else if (kc.keyReleased == KeyEvent.VK_2) {
            currentTest = 2;
            buildTest2();
        } else if (kc.keyReleased == KeyEvent.VK_3) {
            currentTest = 3;
            buildTest3();
        } else if (kc.keyReleased == KeyEvent.VK_4) {
            currentTest = 4;
            buildTest4();
        } else if (kc.keyReleased == KeyEvent.VK_5) {
            currentTest = 5;
            buildTest5();
        } else if (kc.keyReleased == KeyEvent.VK_6) {
            currentTest = 6;
            buildTest6();
        } else if (kc.keyReleased == KeyEvent.VK_7) {
            currentTest = 7;
            buildTest7();
        } else if (kc.keyReleased == KeyEvent.VK_8) {
            currentTest = 8;
            buildTest8();
        } else if (kc.keyReleased == KeyEvent.VK_9) {
            currentTest = 9;
            buildTest9();
        } else if (kc.keyReleased == KeyEvent.VK_0) {
            currentTest = 10;
            buildTest10();
        } else if (kc.keyReleased == KeyEvent.VK_ENTER) {
            launchPolyhedron();
        }

        // Without this reset the same released key would rebuild the scene or relaunch the
        // projectile on every later frame.
        kc.keyReleased = -1; // Ensure only first keypress is considered, release the key
    }

    @Override
    public void draw(Object graphicContext) {
        final GL gl = (GL) graphicContext;
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // Top and bottom are passed as height and 0, so y grows downward from the window's
        // top-left corner, matching screen pixels.
        gl.glOrtho(0, Window.INSTANCE.getWidth(), Window.INSTANCE.getHeight(), 0, -1, 1);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glTranslatef(10.0f, 50.0f, 0.0f);
        gl.glColor4f(1.0f, 1.0f, 0.0f, 0);
        gl.glRasterPos3f(0.0f, 0.0f, 0);
        GLUT_INSTANCE.glutBitmapString(GLUT.BITMAP_HELVETICA_18, TESTER_INFO[0]);
        // The second line sits 20 pixels below the first; currentTest is always 1 to 10 here,
        // selecting that scene's caption.
        gl.glRasterPos3f(0.0f, 20.0f, 0);
        GLUT_INSTANCE.glutBitmapString(GLUT.BITMAP_HELVETICA_18, TESTER_INFO[currentTest]);
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
    }

    /**
     * Shared preamble for scenes 1 to 9, which all build on body 0 as the ground and as the fixed
     * end of their joints.
     */
    private void initTest() {
        WORLD.clear();
        WORLD.GRAVITY.set(0.0f, -10.0f, 0.0f);
        // The infinite-mass projectile is parked far off-screen so it sits in the world without
        // touching anything until launchPolyhedron() moves it.
        PROJECTILE.set(1.0f, 1.0f, 1.0f, Float.MAX_VALUE);
        PROJECTILE.transform(-2000.0f, -2000.0f, 0.0f);
        WORLD.BODIES.add(PROJECTILE);

        // Body #0 is the static floor
        BODIES[0].set(100.0f, 20.0f, 100.0f, Float.MAX_VALUE);
        BODIES[0].transform(0.0f, -10.0f, 0.0f);
        WORLD.BODIES.add(BODIES[0]);
    }

    /**
     * Unlike initTest this adds no floor and turns gravity off, so the bodies drift freely in open
     * space.
     */
    private void buildTest10() {
        WORLD.GRAVITY.set(0.0f, 0.0f, 0.0f);
        WORLD.clear();
        PROJECTILE.set(1.0f, 1.0f, 1.0f, Float.MAX_VALUE);
        PROJECTILE.transform(-2000.0f, -2000.0f, 0.0f);
        WORLD.BODIES.add(PROJECTILE);
        // Fills bodies 1 to 599; bodies 50, 100 and so on up to 550, eleven in all, are made heavy
        // with mass 2000 and a 16-segment shape.
        for (int i = 1; i < 600; ++i) {
            ArrayList<Float> vgeom = new ArrayList<Float>();
            ArrayList<ArrayList<Integer>> fgeom = new ArrayList<ArrayList<Integer>>();
            float radius = random(4.0f, 8.0f);
            float mass = 20.0f;
            float mult = 0.09f;
            Poly.genRegularPolyhedron(radius, (int) random(3.0f, 6.0f), (int) random(3.0f, 6.0f), vgeom, fgeom);
            if (i % 50 == 0) {
                radius = random(6.0f, 12.0f);
                mass = 2000.0f;
                Poly.genRegularPolyhedron(radius, 16, (int) random(3.0f, 10.0f), vgeom, fgeom);
                mult = 0.02f;
            }
            BODIES[i].set(vgeom, fgeom, 8, mass);
            float dist = 100;
            BODIES[i].transform(random(-dist, dist), random(-dist, dist), random(-dist, dist));
            // Velocity is the position scaled by mult, so every body flies straight out from the
            // origin: a body at (50, 0, 0) with mult 0.09 moves at (4.5, 0, 0), while a heavy one
            // moves at a quarter of that speed or less.
            BODIES[i].velocity.set(BODIES[i].position);
            BODIES[i].velocity.mul(mult);
            BODIES[i].angularVelocity.x = random(-1.0f, 1.0f);
            BODIES[i].angularVelocity.y = random(-1.0f, 1.0f);
            BODIES[i].angularVelocity.z = random(-1.0f, 1.0f);
            // Each spin component is drawn from -1 to 1 and then scaled by 0.54 for ordinary
            // bodies or 0.12 for heavy ones.
            BODIES[i].angularVelocity.mul(6 * mult);
            WORLD.BODIES.add(BODIES[i]);
        }
    }

    private void buildTest1() {
        // Test 1: single box
        initTest();
        BODIES[1].set(1.0f, 1.0f, 1.0f, 200.0f);
        BODIES[1].transform(0.0f, 15.0f, 0.0f);
        BODIES[1].restitution = 0.65f;
        WORLD.BODIES.add(BODIES[1]);
    }

    private void buildTest2() {
        // Test 2: simple pendulum
        initTest();
        BODIES[1].set(1.0f, 1.0f, 1.0f, 100.0f);
        BODIES[1].transform(9.0f, 11.0f, 0.0f);
        WORLD.BODIES.add(BODIES[1]);
        // The anchor sits level with the box at x = 0, 9 units to its left, so the box starts
        // horizontal and swings down under gravity.
        JOINTS[0].set(BODIES[0], BODIES[1], 0.0f, 11.0f, 0.0f);
        WORLD.JOINTS.add(JOINTS[0]);
    }

    private void buildTest3() {
        // Test 3: varying friction coefficients
        initTest();

        // The floor
        BODIES[1].set(13.0f, 0.25f, 4.0f, Float.MAX_VALUE);
        // The axis is set once and reused by the later rot calls, so the three ramps tilt
        // alternately by -0.25 and +0.25 radians about z, forming a zigzag down to the floor.
        aux_rotAxis.set(0.0f, 0.0f, 1.0f);
        aux_rotMat.rot(-0.25f, aux_rotAxis);
        BODIES[1].transform(-2.0f, 11.0f, 0.0f, aux_rotMat);
        WORLD.BODIES.add(BODIES[1]);

        // A wall
        BODIES[2].set(0.25f, 1.0f, 4.0f, Float.MAX_VALUE);
        BODIES[2].transform(5.25f, 9.5f, 0.0f);
        WORLD.BODIES.add(BODIES[2]);

        // Another floor
        BODIES[3].set(13.0f, 0.25f, 4.0f, Float.MAX_VALUE);
        aux_rotMat.rot(0.25f, aux_rotAxis);
        BODIES[3].transform(2.0f, 7.0f, 0.0f, aux_rotMat);
        WORLD.BODIES.add(BODIES[3]);

        // Another wall
        BODIES[4].set(0.25f, 1.0f, 4.0f, Float.MAX_VALUE);
        BODIES[4].transform(-5.25f, 5.5f, 0.0f);
        WORLD.BODIES.add(BODIES[4]);

        // Another floor
        BODIES[5].set(13.0f, 0.25f, 4.0f, Float.MAX_VALUE);
        aux_rotMat.rot(-0.25f, aux_rotAxis);
        BODIES[5].transform(-2.0f, 3.0f, 0.0f, aux_rotMat);
        WORLD.BODIES.add(BODIES[5]);

        // Some boxes located on the floors (0.75, 0.5, 0.35, 0.1, 0.0)
        final float frictions[] = {0.75f,
            0.5f, 0.35f, 0.1f, 0.0f};
        // Boxes are dropped at x = -7.5, -5.5, -3.5, -1.5 and 0.5 onto the top ramp, each with the
        // next friction value from the array.
        for (int i = 0; i < 5; ++i) {
            BODIES[6 + i].set(0.5f, 0.5f, 0.5f, 25.0f);
            BODIES[6 + i].transform(-7.5f + 2.0f * i, 14.0f, 0.0f);
            BODIES[6 + i].friction = frictions[i];
            WORLD.BODIES.add(BODIES[6 + i]);
        }

    }

    private void buildTest4() {
        // Test 4: vertical stack
        initTest();
        // 15 boxes start from [0.5 ~ 14.5] high, increasingly lighter
        for (int i = 0; i < 15; ++i) {
            // Masses run from 20 down to 6, so every box rests on a heavier one, and restitution 0
            // keeps the stack from bouncing on contact.
            BODIES[i + 1].set(1.0f, 1.0f, 1.0f, 1.0f * (20 - i));
            BODIES[i + 1].transform(0.0f, 0.5f + 1.0f * i, 0.0f);
            BODIES[i + 1].restitution = 0.0f;
            WORLD.BODIES.add(BODIES[i + 1]);
        }
    }

    private void buildTest5() {
        // Test 5: pyramid
        initTest();
        // 12 boxes on the ground
        int index = 1;
        float px = -6.0f;
        float py = 0.75f;
        float pz = 0.0f;
        // Row i holds 12 - i boxes, 78 in total at indices 1 to 78; boxes are 1.125 apart and each
        // row starts 0.5625 further right, half a spacing, so boxes sit over the gaps below, with
        // rows 2 units apart.
        for (int i = 0; i < 12; ++i) {
            for (int j = i; j < 12; ++j) {
                BODIES[index].set(1.0f, 1.0f, 1.0f, 10.0f);
                BODIES[index].transform(px, py, pz);
                BODIES[index].restitution = 0.0f;
                WORLD.BODIES.add(BODIES[index]);
                ++index;
                px += 1.125f;
            }
            px = -6.0f + (i + 1) * 0.5625f;
            py += 2.0f;
        }
    }

    private void buildTest6() {
        // Test 6: teeter
        initTest();
        // Two joints at the plank's centre, at z = -1 and +1 and differing only in z, pin it to
        // the floor so it can only pivot about a line parallel to z.
        BODIES[1].set(12.0f, 0.25f, 1.0f, 100.0f);
        BODIES[1].transform(0.0f, 1.0f, 0.0f);
        WORLD.BODIES.add(BODIES[1]);

        BODIES[2].set(0.5f, 0.5f, 0.5f, 25.0f);
        BODIES[2].transform(-5.0f, 2.0f, 0.0f);
        WORLD.BODIES.add(BODIES[2]);

        BODIES[3].set(0.5f, 0.5f, 0.5f, 25.0f);
        BODIES[3].transform(-5.5f, 2.0f, 0.0f);
        WORLD.BODIES.add(BODIES[3]);

        // The heavy box is dropped from height 15 onto the right end, catapulting the two small
        // boxes on the left end.
        BODIES[4].set(1.0f, 1.0f, 1.0f, 100.0f);
        BODIES[4].transform(5.5f, 15.0f, 0.0f);
        WORLD.BODIES.add(BODIES[4]);

        JOINTS[0].set(BODIES[0], BODIES[1], 0.0f, 1.0f, -1.0f);
        WORLD.JOINTS.add(JOINTS[0]);

        JOINTS[1].set(BODIES[0], BODIES[1], 0.0f, 1.0f, 1.0f);
        WORLD.JOINTS.add(JOINTS[1]);
    }

    private void buildTest7() {
        // Test 7: suspension bridge
        initTest();
        final int numPlanks = 15;
        final float mass = 50.0f;
        for (int i = 1; i <= numPlanks; ++i) {
            BODIES[i].set(1.0f, 0.25f, 1.0f, mass);
            // Plank i is centred at -9.75 + 1.25i, so neighbouring planks are 1.25 apart with a
            // 0.25 gap between them.
            BODIES[i].transform(-8.5f + 1.25f * (i - 1), 5.0f, 0.0f);
            WORLD.BODIES.add(BODIES[i]);
        }

        final float frequencyHz = 2.0f;
        final float dampingRatio = 0.7f;
        // Softness and biasFactor come from a spring of 2 Hz with damping ratio 0.7: omega is
        // about 12.57, d is about 879.6 and k about 7895.7 for mass 50; with timeStep 1/60 this
        // gives softness near 0.00099 and biasFactor near 0.13.
        final float omega = (float) (2.0f * Math.PI * frequencyHz);
        final float d = 2.0f * mass * dampingRatio * omega;
        final float k = mass * omega * omega;
        final float softness = 1.0f / (d + timeStep * k);
        final float biasFactor = timeStep * k / (d + timeStep * k);

        int j = 0;
        // Both end planks are tied to body 0, at x = -9.125 and x = 9.625, 0.625 beyond the outer
        // plank centres, with a pair of joints at z = +1 and -1 for each connection.
        JOINTS[j].set(BODIES[0], BODIES[1], -9.125f, 5.0f, 1.0f);
        JOINTS[j].softness = softness;
        JOINTS[j].biasFactor = biasFactor;
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;
        JOINTS[j].set(BODIES[0], BODIES[1], -9.125f, 5.0f, -1.0f);
        JOINTS[j].softness = softness;
        JOINTS[j].biasFactor = biasFactor;
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;
        for (int i = 1; i < numPlanks; ++i) {
            // The anchor at -9.125 + 1.25i is the midpoint between the centres of planks i and i +
            // 1, so each link sits in the gap between them; 32 joints are used in all.
            JOINTS[j].set(BODIES[i], BODIES[i + 1], -9.125f + 1.25f * i, 5.0f, 1.0f);
            JOINTS[j].softness = softness;
            JOINTS[j].biasFactor = biasFactor;
            WORLD.JOINTS.add(JOINTS[j]);
            ++j;
            JOINTS[j].set(BODIES[i], BODIES[i + 1], -9.125f + 1.25f * i, 5.0f, -1.0f);
            JOINTS[j].softness = softness;
            JOINTS[j].biasFactor = biasFactor;
            WORLD.JOINTS.add(JOINTS[j]);
            ++j;
        }

        JOINTS[j].set(BODIES[0], BODIES[numPlanks], -9.125f + 1.25f * numPlanks, 5.0f, 1.0f);
        JOINTS[j].softness = softness;
        JOINTS[j].biasFactor = biasFactor;
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;

        JOINTS[j].set(BODIES[0], BODIES[numPlanks], -9.125f + 1.25f * numPlanks, 5.0f, -1.0f);
        JOINTS[j].softness = softness;
        JOINTS[j].biasFactor = biasFactor;
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;
    }

    private void buildTest8() {
        // Test 8: dominos
        initTest();
        // Some dominos
        for (int i = 1; i <= 10; ++i) {
            // The ten dominos stand 1 unit apart on the upper floor, body 11, with low friction
            // and no bounce so they topple in sequence.
            BODIES[i].set(0.2f, 2.0f, 1.0f, 30.0f);
            BODIES[i].transform(-6.0f + 1.0f * (i - 1), 11.3f, 0.0f);
            BODIES[i].friction = 0.1f;
            BODIES[i].restitution = 0.0f;
            WORLD.BODIES.add(BODIES[i]);
        }
        // The floor
        BODIES[11].set(12.0f, 0.5f, 4.0f, Float.MAX_VALUE);
        BODIES[11].transform(-1.5f, 10.0f, 0.0f);
        WORLD.BODIES.add(BODIES[11]);

        // A slope floor
        BODIES[12].set(14.0f, 0.5f, 4.0f, Float.MAX_VALUE);
        aux_rotAxis.set(0.0f, 0.0f, 1.0f);
        aux_rotMat.rot(0.3f, aux_rotAxis);
        BODIES[12].transform(1.0f, 6.0f, 0.0f, aux_rotMat);
        WORLD.BODIES.add(BODIES[12]);
        // A wall
        BODIES[13].set(0.5f, 3.0f, 4.0f, Float.MAX_VALUE);
        BODIES[13].transform(-7.0f, 4.0f, 0.0f);
        BODIES[13].friction = 0.05f;
        WORLD.BODIES.add(BODIES[13]);
        // A teeter
        BODIES[14].set(12.0f, 0.25f, 1.0f, 20.0f);
        BODIES[14].transform(-0.9f, 1.0f, 0.0f);
        WORLD.BODIES.add(BODIES[14]);

        BODIES[15].set(0.5f, 0.5f, 0.5f, 10.0f);
        BODIES[15].transform(-10.0f, 15.0f, 0.0f);
        WORLD.BODIES.add(BODIES[15]);

        BODIES[16].set(2.0f, 2.0f, 2.0f, 20.0f);
        BODIES[16].transform(6.0f, 2.5f, 0.0f);
        BODIES[16].friction = 0.1f;
        WORLD.BODIES.add(BODIES[16]);

        BODIES[17].set(2.0f, 0.2f, 2.0f, 10.0f);
        BODIES[17].transform(6.0f, 3.6f, 0.0f);
        WORLD.BODIES.add(BODIES[17]);

        int j = 0;
        // Around teeter
        JOINTS[j].set(BODIES[0], BODIES[14], -2.0f, 1.0f, 1.0f);
        JOINTS[j].softness = 1.0f;
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;
        JOINTS[j].set(BODIES[0], BODIES[14], -2.0f, 1.0f, -1.0f);
        JOINTS[j].softness = 1.0f;
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;

        // Around corner
        JOINTS[j].set(BODIES[13], BODIES[15], -7.0f, 15.0f, 0.0f);
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;

        // Around flipper
        JOINTS[j].set(BODIES[0], BODIES[16], 6.0f, 2.6f, 2.0f);
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;
        JOINTS[j].set(BODIES[0], BODIES[16], 6.0f, 2.6f, -2.0f);
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;
        JOINTS[j].set(BODIES[16], BODIES[17], 7.0f, 3.5f, 1.0f);
        JOINTS[j].softness = 10.0f;
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;
        JOINTS[j].set(BODIES[16], BODIES[17], 7.0f, 3.5f, -1.0f);
        JOINTS[j].softness = 10.0f;
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;

    }

    private void buildTest9() {
        // Test 9: multi-pendulum
        initTest();

        final int numPlanks = 15;
        final float mass = 10.0f;

        for (int i = 1; i <= numPlanks; ++i) {
            BODIES[i].set(0.75f, 0.25f, 0.5f, mass);
            // Planks are centred at x = 0.5, 1.5 and so on, 1 unit apart; only the first is fixed,
            // to body 0 at x = 0, so the chain hangs from that one point.
            BODIES[i].transform(0.5f + (i - 1), 12.0f, 0.0f);
            WORLD.BODIES.add(BODIES[i]);
        }


        final float frequencyHz = 2.0f;
        final float dampingRatio = 0.7f;
        // Same 2 Hz, 0.7 damping spring as scene 7 but with mass 10, giving d near 175.9 and k
        // near 1579.1, so the link values differ from the bridge's.
        final float omega = (float) (2.0f * Math.PI * frequencyHz);
        final float d = 2.0f * mass * dampingRatio * omega;
        final float k = mass * omega * omega;
        final float softness = 1.0f / (d + timeStep * k);
        final float biasFactor = timeStep * k / (d + timeStep * k);
        int j = 0;
        JOINTS[j].set(BODIES[0], BODIES[1], 0.0f, 12.0f, 0.0f);
        JOINTS[j].softness = softness;
        JOINTS[j].biasFactor = biasFactor;
        WORLD.JOINTS.add(JOINTS[j]);
        ++j;
        for (int i = 1; i < numPlanks; ++i) {
            // Joint x = i lies halfway between the centres of planks i and i + 1, paired at z =
            // +0.5 and -0.5.
            JOINTS[j].set(BODIES[i], BODIES[i + 1], i, 12.0f, 0.5f);
            JOINTS[j].softness = softness;
            JOINTS[j].biasFactor = biasFactor;
            WORLD.JOINTS.add(JOINTS[j]);
            ++j;
            JOINTS[j].set(BODIES[i], BODIES[i + 1], i, 12.0f, -0.5f);
            JOINTS[j].softness = softness;
            JOINTS[j].biasFactor = biasFactor;
            WORLD.JOINTS.add(JOINTS[j]);
            ++j;
        }
    }
    /**
     * Shared static scratch vectors and matrix, overwritten on each use by the scene builders and
     * launchPolyhedron.
     */
    private static final Vec3 aux_position = new Vec3(0.0f, 0.0f, 0.0f);
    private static final Vec3 aux_rotAxis = new Vec3(0.0f, 0.0f, 0.0f);
    private static final Mat33 aux_rotMat = new Mat33();

    /**
     * Reshapes the projectile instead of adding a new body, relying on it already being in the
     * world's body list from the last build; the earlier launch is therefore replaced.
     */
    private void launchPolyhedron() {
        final int n = (int) random(3.0f, 8.0f);
        final int m = (int) random(3.0f, 16.0f);
        Poly.genRegularPolyhedron(0.82f, n, m, VLGEOM, FLGEOM);

        // Mass 50 replaces the Float.MAX_VALUE given in the scene builders, so the launched shape
        // responds to hits and gravity.
        PROJECTILE.set(VLGEOM, FLGEOM, 16, 50.0f);
        PROJECTILE.friction = 0.75f;
        aux_position.set(random(-15.0f, 15.0f), 15.0f, 0.0f);

        aux_rotAxis.set(0.0f, 0.0f, 1.0f);
        aux_rotMat.rot(random(-1.5f, 1.5f), aux_rotAxis);

        PROJECTILE.transform(aux_position, aux_rotMat);
        // Velocity is the position scaled by -1.5, aiming back through the origin: from (10, 15,
        // 0) the projectile moves at (-15, -22.5, 0).
        PROJECTILE.velocity.set(PROJECTILE.position);
        PROJECTILE.velocity.mul(-1.5f);

        // Spin is random on all three axes, from -5 to 5 each, independent of the tilt applied by
        // aux_rotMat.
        PROJECTILE.angularVelocity.x = random(-5.0f, 5.0f);
        PROJECTILE.angularVelocity.y = random(-5.0f, 5.0f);
        PROJECTILE.angularVelocity.z = random(-5.0f, 5.0f);
    }
}
