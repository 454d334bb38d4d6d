package collision.geom;

/**
 * Generates unique IDs for CollisionShapes.
 */
public class CollisionShapeID {

   /**
    * ID of the next CollisionShape.
    */
   private static long nextID = 0L;

   /**
    * Get the next ID and increment the ID generator.
    *
    * @return the ID that can be assigned to a new CollisionShape.
    */
   public static long getNextID() {
      // Post-increment hands out 0 first, then 1, 2 and so on, one per shape created.
      return nextID++;
   }
}
