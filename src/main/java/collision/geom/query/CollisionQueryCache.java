package collision.geom.query;

import java.util.HashMap;

/**
 * Stores a list of CollisionQuery objects that can be reused in order to avoid unnecessary instantiation.
 */
public class CollisionQueryCache {

   /**
    * Map of recycled collision queries.
    */
   public static final HashMap<String, CollisionQuery> CACHE;

   static {
      // A single static map shared by every caller; this class never removes entries.
      CACHE = new HashMap<>();
   }
}
