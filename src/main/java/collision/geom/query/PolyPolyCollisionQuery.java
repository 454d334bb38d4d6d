package collision.geom.query;

import collision.geom.ContactPoint;
import collision.geom.PolyEdge;
import collision.geom.PolyFace;

import common.MathUtils;

/**
 * Result of checking 2 polygons against each other.
 */
public class PolyPolyCollisionQuery extends CollisionQuery {

   /**
    * Face separation query result for collision normal vector
    * pointing from shape B to A.
    */
   public PolyFaceQuery faceQueryAB;

   /**
    * Face separation query result for collision normal vector
    * pointing from shape A to B.
    */
   public PolyFaceQuery faceQueryBA;

   /**
    * Edge separation query result.
    */
   public PolyEdgeQuery edgeQuery;

   /**
    * Reference face.
    */
   public PolyFace referenceFace;

   /**
    * Incident face.
    */
   public PolyFace incidentFace;

   /**
    * Minimum penetration depth found between the 2 objects.
    */
   public float minPenetrationDepth;

   /**
    * The sentinels make any depth found smaller than the start value. The faces stay null until a
    * reference and an incident face are chosen.
    */
   public PolyPolyCollisionQuery() {
      this.faceQueryAB = new PolyFaceQuery();
      this.faceQueryBA = new PolyFaceQuery();
      this.edgeQuery = new PolyEdgeQuery();
      this.referenceFace = null;
      this.incidentFace = null;
      this.minPenetrationDepth = Float.MAX_VALUE;
   }

   /**
    * Class that holds results for a face separation query.
    */
   public class PolyFaceQuery {

      /**
       * Face with biggest separation distance.
       */
      public PolyFace bestSeparatingFace;

      /**
       * Value of the biggest separating distance found.
       */
      public float bestSeparatingDistance;

      /**
       * This is a non-static inner class, so it can only be built through an enclosing
       * PolyPolyCollisionQuery instance.
       */
      public PolyFaceQuery() {
         this.bestSeparatingFace = null;
         // Any real distance is larger than -Float.MAX_VALUE, so the first face tested always
         // becomes the best one.
         this.bestSeparatingDistance = -Float.MAX_VALUE;
      }

      @Override
      public String toString() {
         return "PolyFaceQuery{" +
               "bestSeparatingFace=" + this.bestSeparatingFace +
               ", bestSeparatingDistance=" + this.bestSeparatingDistance +
               '}';
      }
   }

   /**
    * Class that holds results for an edge separation query.
    */
   public class PolyEdgeQuery {

      /**
       * Two edges with the best separation distance.
       */
      public PolyEdge bestSeparatingEdgeA;
      public PolyEdge bestSeparatingEdgeB;

      /**
       * The best separation distance between the 2 edges.
       */
      public float bestSeparatingDistance;

      /**
       * The direction vector connecting the 2 edges.
       */
      public MathUtils.Vec3 bestSeparatingNormal;

      /**
       * This is a non-static inner class, so each instance holds a reference to its enclosing
       * query.
       */
      public PolyEdgeQuery() {
         this.bestSeparatingEdgeA = null;
         this.bestSeparatingEdgeB = null;
         this.bestSeparatingDistance = -Float.MAX_VALUE;
         // The normal stays a zero vector until an edge pair is recorded; read it only when both
         // edges are non-null.
         this.bestSeparatingNormal = new MathUtils.Vec3(0.0f, 0.0f, 0.0f);
      }

      @Override
      public String toString() {
         return "PolyEdgeQuery{" +
               "bestSeparatingEdgeA=" + this.bestSeparatingEdgeA +
               ", bestSeparatingEdgeB=" + this.bestSeparatingEdgeB +
               ", bestSeparatingDistance=" + this.bestSeparatingDistance +
               ", bestSeparatingNormal=" + this.bestSeparatingNormal +
               '}';
      }
   }

   @Override
   public String toString() {
      // The nested faces print in full, including their vertices, edges and adjacent indices, so
      // the output grows with face size; the manifold must be non-null.
      String txt = "PolyPolyCollisionQuery{\n";
      txt += "overlap=" + this.overlap + "\n";
      txt += "faceQueryAB=" + this.faceQueryAB + "\n";
      txt += "faceQueryBA=" + this.faceQueryBA + "\n";
      txt += "edgeQuery=" + this.edgeQuery + "\n";
      txt += "referenceFace=" + this.referenceFace + "\n";
      txt += "incidentFace=" + this.incidentFace + "\n";
      txt += "minPenetrationDepth=" + this.minPenetrationDepth + "\n";
      txt += "manifoldSize=" + this.manifold.size() + "\n";
      txt += "manifold=";
      for (ContactPoint cp : this.manifold.values())
         txt += "\n" + cp;
      txt += "\n}";
      return txt;
   }
}
