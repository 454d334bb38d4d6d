package collision.geom.query;

import java.util.HashMap;

/**
 * Stores a list of CollisionQuery objects that can be reused in order to avoid unnecessary instantiation.
 */
public class CollisionQueryCache {

   /**
    * Map of recycled collision queries. A single static map shared by every caller; this class
    * never removes entries.
    */
   public static final HashMap<String, CollisionQuery> CACHE = new HashMap<>();
}
