/*
 * Pairs a Header with its Vector of rows; both references are final.
 */
import java.util.Vector;

public final class ListEntry {

    public final Header header;

    public final Vector rows;

    public ListEntry(Header header, Vector rows) {
        this.header = header;
        this.rows = rows;
    }

}
