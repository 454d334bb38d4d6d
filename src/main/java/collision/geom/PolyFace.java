package collision.geom;

import common.MathUtils;

/**
 * A geometrical plane for a polygon.
 */
public class PolyFace extends Feature {

   /**
    * Sorted list of vertices that makes up the face.
    */
   public PolyVertex[] vertices;

   /**
    * List of edges in this plane.
    */
   public PolyEdge[] edges;

   /**
    * Planes adjacent to this face.
    */
   public PolyFace[] adjacent;

   /**
    * Pre-computed normal of this plane.
    */
   public MathUtils.Vec3 normal = new MathUtils.Vec3(0.0f, 0.0f, 0.0f);

   public PolyFace(CollisionShape cs, int index) {
      super(cs, index);
   }

   /**
    * Update the pre-computed normal according with the face vertices.
    */
   public void updateNormal() {
      // The normal is (last - first) x (second - first), so it needs at least three vertices. For
      // example, (0,0,0), (1,0,0), (0,1,0) give (0,1,0) x (1,0,0) = (0,0,-1). Reversing the vertex
      // order flips the normal.
      this.normal.set(this.vertices[this.vertices.length - 1].p);
      this.normal.sub(this.vertices[0].p);
      // VR entries are shared scratch vectors; any other call that uses them overwrites the values
      // held here.
      MathUtils.Vec3.VR[1].set(this.vertices[1].p);
      MathUtils.Vec3.VR[1].sub(this.vertices[0].p);
      this.normal.cross(MathUtils.Vec3.VR[1]);
      this.normal.normalize();
   }

   /**
    * Computes the distance from a point to this plane.
    *
    * @param point the point to get the distance of.
    * @return the distance between the plane and the point. Positive numbers
    * mean the point is in front of the plane, negative numbers means the point is behind the plane.
    */
   public float getDistanceToPoint(MathUtils.Vec3 point) {
      // This is the signed distance from the plane through vertices[0]. It is a true distance only
      // while normal has unit length, as set by updateNormal.
      MathUtils.Vec3.VR[0].set(point);
      MathUtils.Vec3.VR[0].sub(this.vertices[0].p);
      return MathUtils.Vec3.VR[0].dot(this.normal);
   }

   /**
    * Casts a ray into this plane and returns whether it intersects or not.
    *
    * @param origin     the point of origin of the ray.
    * @param direction  the direction of the ray.
    * @param limitPlane if true, the ray must hit inside the polygon sides.
    * @return true if the ray intersects this polygon.
    */
   public boolean castRay(MathUtils.Vec3 origin, MathUtils.Vec3 direction, boolean limitPlane) {
      // PARENT must be a Poly, otherwise this cast throws a ClassCastException.
      Poly superPoly = (Poly) this.PARENT;
      MathUtils.Vec3.VR[0].set(origin);
      MathUtils.Vec3.VR[1].set(this.vertices[0].p);
      MathUtils.Vec3.VR[2].set(direction);
      // With k1 = n·(v0 - origin) and k2 = -n·direction, the hit point is origin +
      // direction·(n·(v0 - origin))/(n·direction). The sign is not checked, so a plane behind the
      // origin also counts as a hit.
      MathUtils.Vec3.VR[2].opposite();
      MathUtils.Vec3.VR[3].set(this.normal);
      MathUtils.Vec3.VR[4].set(MathUtils.Vec3.VR[1]);
      MathUtils.Vec3.VR[4].sub(MathUtils.Vec3.VR[0]);

      final float k1 = MathUtils.Vec3.VR[3].dot(MathUtils.Vec3.VR[4]);
      final float k2 = MathUtils.Vec3.VR[3].dot(MathUtils.Vec3.VR[2]);

      // Only an exact zero is rejected; nearly parallel rays give very distant hit points.
      if (k2 == 0.0f) return false; // Ray parallel to the plane

      final float k3 = k1 / k2;
      MathUtils.Vec3.VR[2].mul(k3);
      MathUtils.Vec3.VR[0].add(MathUtils.Vec3.VR[2]);
      // The hit point is left in VR[0].
      if (!limitPlane) return true;

      // Verify hit point is inside the polygon's sides
      boolean isOutside = false;
      // For each edge, n x tangent gives an in-plane edge normal, flipped so it points away from
      // the parent's centroid. A hit on or beyond any edge, meaning a dot product >= 0, counts as
      // outside.
      for (PolyEdge e : this.edges) {
         MathUtils.Vec3.VR[1].set(e.v0.p);
         MathUtils.Vec3.VR[1].sub(superPoly.centroid);
         MathUtils.Vec3.VR[2].set(this.normal);
         MathUtils.Vec3.VR[2].cross(e.tangent);
         if (MathUtils.Vec3.VR[2].dot(MathUtils.Vec3.VR[1]) < 0.0f) MathUtils.Vec3.VR[2].opposite();
         MathUtils.Vec3.VR[3].set(MathUtils.Vec3.VR[0]);
         MathUtils.Vec3.VR[3].sub(e.v0.p);
         if (MathUtils.Vec3.VR[2].dot(MathUtils.Vec3.VR[3]) >= 0.0f) {
            isOutside = true;
            break;
         }
      }

      return !isOutside;
   }

   @Override
   public String toString() {
      String txt = "";
      txt += "PolyFace{\n";
      txt += "parent=" + this.PARENT.ID + "\n";
      txt += "index=" + this.INDEX + "\n";
      txt += "normal=" + this.normal + "\n";
      txt += "vertices=\n";
      for (PolyVertex v : this.vertices) {
         txt += v + "\n";
      }
      txt += "edges=\n";
      for (PolyEdge e : this.edges) {
         txt += e + "\n";
      }
      txt += "adjacent= ";
      for (PolyFace f : this.adjacent) {
         txt += f.INDEX + " ";
      }
      txt += "\n}";
      return txt;
   }
}
