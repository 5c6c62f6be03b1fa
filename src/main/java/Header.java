/**
 * One list-view header from a bundle (record -103): filled by HeaderCache,
 * read by ItemRenderer through ListEntry.
 */
public final class Header {
    /**
     * HeaderCache sets only the fields it has; any other string field stays null.
     */
    public String key, title, subtitle, providerKey, sortKey, providerName, note, assignee, labels;
    /**
     * Both flags are false until HeaderCache sets them.
     */
    public boolean showProject, showDate;
}
