package collision.geom;

import common.MathUtils;

/**
 * A geometrical edge for a polygon.
 */
public class PolyEdge extends Feature {

   /**
    * Two extremes of the edge.
    */
   public PolyVertex v0, v1;

   /**
    * Pre-computed tangent vector of the edge.
    */
   public MathUtils.Vec3 tangent = new MathUtils.Vec3(0.0f, 0.0f, 0.0f);

   /**
    * Faces that share the edge.
    */
   public PolyFace adjacentFace0, adjacentFace1;

   public PolyEdge(CollisionShape cs, int index) {
      super(cs, index);
   }

   /**
    * Update the pre-computed tangent according to the edge vertices.
    */
   public void updateTangent() {
      // The tangent points from v0 to v1. For example, v0 (0,0,0) and v1 (2,0,0) give (1,0,0).
      // Call this again whenever either vertex moves.
      this.tangent.set(v1.p);
      this.tangent.sub(v0.p);
      this.tangent.normalize();
   }

   @Override
   public String toString() {
      // Requires both vertices and both adjacent faces to be set, otherwise this throws a
      // NullPointerException.
      return "PolyEdge{" +
            "parent=" + this.PARENT.ID +
            ", index=" + this.INDEX +
            ", v0=" + this.v0.p +
            ", v1=" + this.v1.p +
            ", tangent=" + this.tangent +
            ", adjacentFace0=" + this.adjacentFace0.INDEX +
            ", adjacentFace1=" + this.adjacentFace1.INDEX +
            '}';
   }
}
