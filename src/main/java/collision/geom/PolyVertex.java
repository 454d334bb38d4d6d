package collision.geom;

import common.MathUtils;

/**
 * A geometrical vertex for a polygon.
 */
public class PolyVertex extends Feature {

   /**
    * Coordinates of this vertex
    */
   public MathUtils.Vec3 p = new MathUtils.Vec3(0.0f, 0.0f, 0.0f);

   /**
    * Edges and faces read p directly, so after it moves their tangents and normals stay stale
    * until updateTangent or updateNormal is called.
    */
   public PolyVertex(CollisionShape cs, int index) {
      super(cs, index);
   }

   @Override
   public String toString() {
      return "PolyVertex{" +
            "parent=" + this.PARENT.ID +
            ", index=" + this.INDEX +
            ", p=" + this.p +
            '}';
   }
}
