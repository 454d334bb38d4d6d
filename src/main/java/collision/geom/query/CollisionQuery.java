package collision.geom.query;

import collision.geom.ContactPoint;

import java.util.HashMap;

/**
 * A class that returns the relative information of 2 colliding objects.
 */
public class CollisionQuery {

   /**
    * True if the 2 objects are colliding.
    */
   public boolean overlap = false;

   /**
    * A map where collision points are stored. This is so they can be referenced
    * from one frame to the next in order to enhance the system's stability.
    */
   public HashMap<String, ContactPoint> manifold;

   /**
    * True if normal vectors of the manifold must be flipped. False otherwise.
    */
   public boolean flipCNormals = false;

   /**
    * The manifold starts empty and is keyed by ContactPoint id; overlap and flipCNormals start
    * false.
    */
   public CollisionQuery() {
      this.manifold = new HashMap<>();
   }
}
