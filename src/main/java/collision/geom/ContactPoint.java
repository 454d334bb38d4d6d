package collision.geom;

import common.MathUtils;

/**
 * A single contact between two shapes: a point, a normal and a penetration depth, stored in a
 * query's manifold.
 */
public class ContactPoint {

   /**
    * Contact id.
    */
   public String id;

   /**
    * Contact point.
    */
   public MathUtils.Vec3 p = new MathUtils.Vec3(0.0f, 0.0f, 0.0f);

   /**
    * Normal to the collision. Out of the plane.
    */
   public MathUtils.Vec3 normal = new MathUtils.Vec3(0.0f, 0.0f, 0.0f);

   /**
    * Depth to the point.
    */
   public float depth = 0.0f;

   /**
    * Set this ContactPoint's values to the ones of another ContactPoint.
    *
    * @param cp the other ContactPoint.
    */
   public void set(ContactPoint cp) {
      // Keeps this point's own vector objects and calls set on them instead of reassigning the
      // references.
      this.id = cp.id;
      this.p.set(cp.p);
      this.normal.set(cp.normal);
      this.depth = cp.depth;
   }

   @Override
   public String toString() {
      return "ContactPoint{" +
            "id=" + this.id +
            ", p=" + this.p +
            ", normal=" + this.normal +
            ", depth=" + this.depth +
            '}';
   }
}
