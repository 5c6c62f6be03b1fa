/*
 * Holds two static tables, a page cache and an entry cache, which clearCaches empties together.
 */
import java.util.Hashtable;

public final class Caches {

    private static final Hashtable pageCache = new Hashtable();

    private static final Hashtable entryCache = new Hashtable();

    public static void clearCaches() {
        pageCache.clear();
        entryCache.clear();
    }

}
