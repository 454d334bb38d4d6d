package collision.geom;

/**
 * Template for a class that represents a geometrical feature on a collision shape (vertex, edge, plane)
 */
public class Feature {

   /**
    * The parent collision shape.
    */
   public final CollisionShape PARENT;

   /**
    * The index of this feature in its parent's list.
    */
   public final int INDEX;

   /**
    * Creates a new geometrical feature.
    *
    * @param cs    the parent collision shape.
    * @param index the index of this feature in its parent's list.
    */
   public Feature(CollisionShape cs, int index) {
      // INDEX is unique only within PARENT; pair it with PARENT.ID to tell features of different
      // shapes apart.
      this.PARENT = cs;
      this.INDEX = index;
   }
}
