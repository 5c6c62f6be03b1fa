/** Holds a name + data bytes. */
public final class NamedData {
    public final String name;
    public final byte[] data;

    /**
     * Keeps the array reference as given; no copy is made.
     */
    NamedData(final String name, final byte[] data) {
        this.name = name;
        this.data = data;
    }
}
