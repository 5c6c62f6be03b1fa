import java.util.Vector;

/** Holds a name + label + list of items. */
public final class NamedGroup {
    public final String name, label;
    /**
     * Created empty and never replaced; items are added in place.
     */
    public final Vector items = new Vector();
    /** Extra data attached to the group. */
    public byte[] payload;

    NamedGroup(final String name, final String label) {
        this.name = name;
        this.label = label;
    }
}
