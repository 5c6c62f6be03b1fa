import java.util.Vector;

/**
 * Returns the items listed for the given id.
 */
public interface TaskLister {
    /**
     * The Vector is raw, so each implementation decides the element type.
     */
    Vector listItems(String id);
}
