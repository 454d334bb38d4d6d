/*
 * Holds one contact's geometry, lever arms, solver terms and accumulated impulses: Pn along the
 * normal and Pt1, Pt2 along two tangents. ContactConstraint can keep these across steps, and set
 * copies every field from another point.
 */
package dynamics.constraints;

import common.MathUtils.Vec3;

public class ContactPoint {
    public Vec3 position, normal, r1, r2;
    /**
     * Separation is tested against a negative threshold, so values below it count as penetration.
     * massNormal and the tangent masses are capped effective masses.
     */
    public float separation, Pn, Pt1, Pt2, massNormal, massTangent1, massTangent2, bias;
    public String id;

    public ContactPoint() {
        this.position = new Vec3(0,0,0);
        this.normal = new Vec3(0,0,0);
        this.r1 = new Vec3(0,0,0);
        this.r2 = new Vec3(0,0,0);
        this.separation = 0f;
        this.Pn = 0f;
        this.Pt1 = 0f;
        this.Pt2 = 0f;
        this.massNormal = 0f;
        this.massTangent1 = 0f;
        this.massTangent2 = 0f;
        this.bias = 0f;
    }

    /**
     * Copies every field, the impulses and id included; callers that want to keep their impulses
     * must restore them afterwards.
     */
    public void set(ContactPoint cp){
        this.position.set(cp.position);
        this.normal.set(cp.normal);
        this.r1.set(cp.r1);
        this.r2.set(cp.r2);
        this.separation = cp.separation;
        this.Pn = cp.Pn;
        this.Pt1 = cp.Pt1;
        this.Pt2 = cp.Pt2;
        this.massNormal = cp.massNormal;
        this.massTangent1 = cp.massTangent1;
        this.massTangent2 = cp.massTangent2;
        this.bias = cp.bias;
        this.id = cp.id;
    }

    @Override
    public String toString() {
        return "ContactPoint{" +
              "position=" + position +
              ", normal=" + normal +
              ", r1=" + r1 +
              ", r2=" + r2 +
              ", separation=" + separation +
              ", Pn=" + Pn +
              ", Pt1=" + Pt1 +
              ", Pt2=" + Pt2 +
              ", massNormal=" + massNormal +
              ", massTangent1=" + massTangent1 +
              ", massTangent2=" + massTangent2 +
              ", bias=" + bias +
              ", id=" + id +
              '}';
    }
}
