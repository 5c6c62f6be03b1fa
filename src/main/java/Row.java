/**
 * Mutable holder for one parsed list row's six text fields.
 */
public final class Row {

    public String key;

    public String kind;

    public String primary;

    public String secondary;

    public String indent;

    public String extra;

}
