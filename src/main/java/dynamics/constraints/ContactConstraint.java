/*
 * Resolves contact between two bodies using accumulated, clamped impulses. The constructor orders
 * the pair, mixes their friction and restitution, and fills contactPoints from a shape collision
 * query. update merges a fresh set of points, and matched points keep their accumulated impulses.
 * preSolve computes lever arms, effective masses and bias, then reapplies the stored impulses
 * once; solve runs one correction pass over every point. preSolve must run before solve, because
 * solve reads the r1, r2, masses and bias that preSolve sets. The scratch vectors are static, so
 * every instance shares them.
 */
package dynamics.constraints;

import collision.geom.query.CollisionQuery;

import common.MathUtils;
import common.MathUtils.Vec3;

import dynamics.Body;

import java.util.ArrayList;
import java.util.Set;

public class ContactConstraint {
    // upper bound for the effective masses at a contact point
    private static final float mClamp = 15f;
    // bound for the tangential relative velocity
    private static final float vClamp = Float.MAX_VALUE;
    // separation below which a positional bias is applied
    private static final float allowedPenetration = -0.02f;
    public static float biasFactor = 0.12f;
    /**
     * The current manifold, which update rebuilds; a point's Pn, Pt1 and Pt2 survive across
     * updates only when its id matches an incoming point.
     */
    public ArrayList<ContactPoint> contactPoints;
    public Body body1;
    public Body body2;
    public float friction;
    public float restitution;
    public String id;

    public ContactConstraint(Body b1, Body b2) {
        contactPoints = new ArrayList<ContactPoint>();
        // body1 is always the body with the lower ID, whatever order the arguments come in. id is
        // then the two IDs in ascending order, joined by a dash so that no two pairs share it.
        if (b1.ID < b2.ID) {
            body1 = b1;
            body2 = b2;
        } else {
            body1 = b2;
            body2 = b1;
        }
        // The geometric mean of the two frictions, for example 0.25 and 0.64 give 0.4; restitution
        // takes the larger of the two values.
        friction = (float)Math.sqrt(body1.friction * body2.friction);
        restitution = (body1.restitution > body2.restitution) ? body1.restitution : body2.restitution;
        id = "" + body1.ID + "-" + body2.ID;
        // Runs the first query right away, so a new constraint starts with whatever points the
        // shapes report, each with zero impulses.
        collide(body1, body2, contactPoints);
    }

    /**
     * Scratch list shared by every instance; update clears it on entry, so its contents mean
     * nothing outside a call.
     */
    private static final ArrayList<ContactPoint> update_mergedCPoints = new ArrayList<ContactPoint>();

    /**
     * For each new point, a linear search finds an old point with the same id. A match keeps the
     * old object, overwritten with the new data but keeping its impulses; an unmatched new point
     * is added as it is, and old points without a match are dropped. Example: old {a, b} and new
     * {b, c} give [old b object with its impulses, new c], in newCPoints order.
     */
    public void update(ArrayList<ContactPoint> newCPoints) {
        ContactPoint cNew, cOld;
        int numNewCPoints = newCPoints.size();
        int numContactPoints = contactPoints.size();
        update_mergedCPoints.clear();
        for (int i = 0; i < numNewCPoints; i++) {
            cNew = newCPoints.get(i);
            int k = -1;
            for (int j = 0; j < numContactPoints; j++) {
                cOld = contactPoints.get(j);
                if (cNew.id.equals(cOld.id)) {
                    k = j;
                    break;
                }
            }
            if (k > -1) {
                cOld = contactPoints.get(k);
                // preserve the accumulated impulses for warm starting
                float auxPn = cOld.Pn, auxPt1 = cOld.Pt1, auxPt2 = cOld.Pt2;
                // set also copies the impulses, so they are saved before the call and written back
                // after it.
                cOld.set(cNew);
                cOld.Pn = auxPn;
                cOld.Pt1 = auxPt1;
                cOld.Pt2 = auxPt2;
                update_mergedCPoints.add(cOld);
            } else {
                update_mergedCPoints.add(cNew);
            }
        }
        // Refills the existing list instead of replacing it, so contactPoints stays the same list
        // object.
        contactPoints.clear();
        for (ContactPoint cp : update_mergedCPoints) {
            contactPoints.add(cp);
        }
    }

    private static final Vec3 preSolve_tangent1 = new Vec3(0,0,0);
    private static final Vec3 preSolve_tangent2 = new Vec3(0,0,0);
    private static final Vec3 preSolve_dv = new Vec3(0,0,0);
    private static final Vec3 preSolve_P = new Vec3(0,0,0);

    public void preSolve(float invDt) {
        //Calculate effective masses and bias, then warm start
        ContactPoint c;
        int numContactPoints = contactPoints.size();
        for (int i = 0; i < numContactPoints; i++) {
            c = contactPoints.get(i);
            // Reverses the point's normal in place when body1's shape ID is higher than body2's.
            if (body1.collisionShape.ID > body2.collisionShape.ID)
                c.normal.opposite();
            // r1 and r2 are the lever arms from each body's position to the contact point, in
            // world space.
            c.r1.set(c.position);
            c.r1.sub(body1.position);
            c.r2.set(c.position);
            c.r2.sub(body2.position);
            // Precompute normal mass, tangent mass, and bias.
            Vec3.VR[1].set(c.r1);
            Vec3.VR[1].cross(c.normal);
            Vec3.VR[1].cross(c.r1);
            body1.invI.mul(Vec3.VR[1]);
            Vec3.VR[2].set(c.r2);
            Vec3.VR[2].cross(c.normal);
            Vec3.VR[2].cross(c.r2);
            body2.invI.mul(Vec3.VR[2]);
            Vec3.VR[1].add(Vec3.VR[2]);
            // k = invMass1 + invMass2 + n·(invI1((r1×n)×r1) + invI2((r2×n)×r2)), and the mass is
            // |1/k| capped at mClamp. Example: invMasses 1 and 0 with no angular term give k = 1
            // and mass 1. A k of 0.01 gives 100, which is capped to 15, and k = 0 gives Infinity,
            // which is also capped to 15.
            float kNormal = body1.invMass + body2.invMass;
            kNormal += Vec3.VR[1].dot(c.normal);
            c.massNormal = Math.abs(1f/kNormal);
            c.massNormal = Math.min(c.massNormal, mClamp);
            // Builds a tangent perpendicular to the normal: (0, -nz, 0) when the normal lies along
            // z, otherwise (ny, -nx, 0). tangent2 is then normal × tangent1, completing the
            // friction basis. solve rebuilds the same basis in the same way.
            if (c.normal.x == 0f && c.normal.y == 0f) {
                preSolve_tangent1.z = c.normal.y;
                preSolve_tangent1.y = -c.normal.z;
                preSolve_tangent1.x = 0.0f;
            } else {
                preSolve_tangent1.x = c.normal.y;
                preSolve_tangent1.y = -c.normal.x;
                preSolve_tangent1.z = 0.0f;
            }
            preSolve_tangent1.normalize();
            preSolve_tangent2.set(c.normal);
            preSolve_tangent2.cross(preSolve_tangent1);
            preSolve_tangent2.normalize();
            Vec3.VR[1].set(c.r1);
            Vec3.VR[1].cross(preSolve_tangent1);
            Vec3.VR[1].cross(c.r1);
            body1.invI.mul(Vec3.VR[1]);
            Vec3.VR[2].set(c.r2);
            Vec3.VR[2].cross(preSolve_tangent1);
            Vec3.VR[2].cross(c.r2);
            body2.invI.mul(Vec3.VR[2]);
            Vec3.VR[1].add(Vec3.VR[2]);
            // The same effective-mass formula as the normal, with each tangent in place of n.
            float kTangent1 = body1.invMass + body2.invMass;
            kTangent1 += Vec3.VR[1].dot(preSolve_tangent1);
            c.massTangent1 = Math.abs(1f/kTangent1);
            c.massTangent1 = Math.min(c.massTangent1, mClamp);
            Vec3.VR[1].set(c.r1);
            Vec3.VR[1].cross(preSolve_tangent2);
            Vec3.VR[1].cross(c.r1);
            body1.invI.mul(Vec3.VR[1]);
            Vec3.VR[2].set(c.r2);
            Vec3.VR[2].cross(preSolve_tangent2);
            Vec3.VR[2].cross(c.r2);
            body2.invI.mul(Vec3.VR[2]);
            Vec3.VR[1].add(Vec3.VR[2]);
            float kTangent2 = body1.invMass + body2.invMass;
            kTangent2 += Vec3.VR[1].dot(preSolve_tangent2);
            c.massTangent2 = Math.abs(1f/kTangent2);
            c.massTangent2 = Math.min(c.massTangent2, mClamp);
            // Calculate the target relative velocity with restitution
            Vec3.VR[0].set(body2.angularVelocity);
            Vec3.VR[0].cross(c.r2);
            Vec3.VR[1].set(body1.angularVelocity);
            Vec3.VR[1].cross(c.r1);
            // dv is the velocity of body2's contact point relative to body1's, each being v + ω×r.
            preSolve_dv.set(body2.velocity);
            preSolve_dv.add(Vec3.VR[0]);
            preSolve_dv.sub(body1.velocity);
            preSolve_dv.sub(Vec3.VR[1]);

            float vn = preSolve_dv.dot(c.normal);
            // Example: separation -0.1 is below -0.02, so bias = 5 × 0.1 = 0.5; a separation of
            // -0.01 gives no positional bias.
            if(c.separation < allowedPenetration){
                c.bias = 5f * -c.separation;
            }else{//within the allowed penetration
                c.bias = 0f;
            }
            // Restitution applies only when the bodies approach faster than 1 along the normal.
            // Example: restitution 0.5 and vn = -2 add 1 to the bias.
            if (vn < -1f)
                c.bias -= (restitution * vn);
            // Apply normal + friction impulse
            Vec3.VR[0].set(c.normal);
            Vec3.VR[0].mul(c.Pn);
            Vec3.VR[1].set(preSolve_tangent1);
            Vec3.VR[1].mul(c.Pt1);
            Vec3.VR[2].set(preSolve_tangent2);
            Vec3.VR[2].mul(c.Pt2);
            // Warm start: the accumulated impulse P = n·Pn + t1·Pt1 + t2·Pt2 is subtracted from
            // body1 and added to body2, with the angular change taken as invI(r×P).
            preSolve_P.set(Vec3.VR[0]);
            preSolve_P.add(Vec3.VR[1]);
            preSolve_P.add(Vec3.VR[2]);
            Vec3.VR[0].set(preSolve_P); Vec3.VR[0].mul(body1.invMass);
            body1.velocity.sub(Vec3.VR[0]);
            Vec3.VR[3].set(c.r1); Vec3.VR[3].cross(preSolve_P); body1.invI.mul(Vec3.VR[3]);
            body1.angularVelocity.sub(Vec3.VR[3]);
            Vec3.VR[0].set(preSolve_P); Vec3.VR[0].mul(body2.invMass);
            body2.velocity.add(Vec3.VR[0]);
            Vec3.VR[3].set(c.r2); Vec3.VR[3].cross(preSolve_P); body2.invI.mul(Vec3.VR[3]);
            body2.angularVelocity.add(Vec3.VR[3]);
        }
    }

    private static final Vec3 solve_tangent1 = new Vec3(0,0,0);
    private static final Vec3 solve_tangent2 =  new Vec3(0,0,0);
    private static final Vec3 solve_dv =  new Vec3(0,0,0);
    private static final Vec3 solve_Pn =  new Vec3(0,0,0);
    private static final Vec3 solve_Pt1 =  new Vec3(0,0,0);
    private static final Vec3 solve_Pt2 =  new Vec3(0,0,0);
    private static final Vec3 solve_P =  new Vec3(0,0,0);

    /**
     * Each point is handled in turn, so impulses applied for one point change the velocities that
     * later points in the same pass read.
     */
    public void solve() {
        // Solve each contact constraint.
        ContactPoint c;
        int numContactPoints = contactPoints.size();
        for (int i = 0; i < numContactPoints; i++) {
            c = contactPoints.get(i);
            Vec3.VR[0].set(body2.angularVelocity);
            Vec3.VR[0].cross(c.r2);
            Vec3.VR[1].set(body1.angularVelocity);
            Vec3.VR[1].cross(c.r1);
            solve_dv.set(body2.velocity);
            solve_dv.add(Vec3.VR[0]);
            solve_dv.sub(body1.velocity);
            solve_dv.sub(Vec3.VR[1]);
            float vn = solve_dv.dot(c.normal);
            // Compute normal impulse
            vn -= c.bias;
            // Pushes the normal velocity toward the bias. Example: massNormal 2, vn 0.3 and bias
            // 0.5 give dPn = -2 × (0.3 - 0.5) = 0.4.
            float dPn = -c.massNormal * vn;
            // clamp the accumulated impulse
            float newImpulse = Math.max(c.Pn + dPn, 0f);
            // Only the delta from the old total is applied, so the total never goes negative.
            // Example: Pn 2 with dPn -3 clamps the total to 0, and the applied dPn becomes -2.
            dPn = newImpulse - c.Pn;
            c.Pn = newImpulse;
            solve_Pn.set(c.normal); solve_Pn.mul(dPn);
            // tangent basis for friction
            if (c.normal.x == 0f && c.normal.y == 0f) {
                solve_tangent1.z = c.normal.y;
                solve_tangent1.y = -c.normal.z;
                solve_tangent1.x = 0f;
            } else {
                solve_tangent1.x = c.normal.y;
                solve_tangent1.y = -c.normal.x;
                solve_tangent1.z = 0f;
            }
            solve_tangent1.normalize();
            solve_tangent2.set(c.normal);
            solve_tangent2.cross(solve_tangent1);
            solve_tangent2.normalize();
            // friction impulses, each clamped to friction * normal impulse
            float vt1 = solve_dv.dot(solve_tangent1);
            vt1 = MathUtils.clamp(vt1, -vClamp, vClamp);
            // Friction uses dv as measured at the start of this point's step, before the new
            // normal impulse is applied.
            float dPt1 = -c.massTangent1 * vt1;
            // The bound uses the updated Pn. Example: friction 0.4 and Pn 5 allow each tangent
            // total a range of ±2, and Pn 0 allows no friction.
            float maxPt1 = friction * c.Pn;
            float oldTangentImpulse1 = c.Pt1;
            c.Pt1 = MathUtils.clamp(oldTangentImpulse1 + dPt1, -maxPt1, maxPt1);
            dPt1 = c.Pt1 - oldTangentImpulse1;
            float vt2 = solve_dv.dot(solve_tangent2);
            vt2 = MathUtils.clamp(vt2, -vClamp, vClamp);
            float dPt2 = -c.massTangent2 * vt2;
            float maxPt2 = friction * c.Pn;
            float oldTangentImpulse2 = c.Pt2;
            c.Pt2 = MathUtils.clamp(oldTangentImpulse2 + dPt2, -maxPt2, maxPt2);
            dPt2 = c.Pt2 - oldTangentImpulse2;
            // apply the normal and tangent impulses
            solve_Pt1.set(solve_tangent1); solve_Pt1.mul(dPt1);
            solve_Pt2.set(solve_tangent2); solve_Pt2.mul(dPt2);
            solve_P.set(solve_Pn); solve_P.add(solve_Pt1); solve_P.add(solve_Pt2);
            // Applied the same way as the warm start in preSolve, but only with this pass's
            // deltas.
            Vec3.VR[0].set(solve_P);
            Vec3.VR[0].mul(body1.invMass); body1.velocity.sub(Vec3.VR[0]);
            Vec3.VR[3].set(c.r1);
            Vec3.VR[3].cross(solve_P);
            body1.invI.mul(Vec3.VR[3]);
            body1.angularVelocity.sub(Vec3.VR[3]);
            Vec3.VR[0].set(solve_P);
            Vec3.VR[0].mul(body2.invMass); body2.velocity.add(Vec3.VR[0]);
            Vec3.VR[3].set(c.r2);
            Vec3.VR[3].cross(solve_P);
            body2.invI.mul(Vec3.VR[3]);
            body2.angularVelocity.add(Vec3.VR[3]);
        }
    }  

    /**
     * Each manifold entry becomes a new ContactPoint with zero impulses, and the query's depth is
     * stored as separation.
     */
    private static void collide(Body bodyA, Body bodyB, ArrayList<ContactPoint> contactPoints) {
        CollisionQuery query = bodyA.collisionShape.collide(bodyB.collisionShape);
        Set<String> keys = query.manifold.keySet();
        for (String key : keys) {
            collision.geom.ContactPoint geomCp = query.manifold.get(key);
            ContactPoint cp = new ContactPoint();
            cp.id = geomCp.id;
            cp.position.set(geomCp.p);
            cp.normal.set(geomCp.normal);
            cp.separation = geomCp.depth;
            // skip contact points whose position is not finite
            if (Math.abs(cp.position.x) < Float.MAX_VALUE && Math.abs(cp.position.y) < Float.MAX_VALUE && Math.abs(cp.position.z)< Float.MAX_VALUE){
                // NaN coordinates also fail these comparisons, so such points are dropped too.
                contactPoints.add(cp);
            }
        }
    }
}
