package phonelinkstub;

/** Backend stand-in: one feature of the PhoneLink server (a task service or habits). */
public interface Feature {
    /** Config key and path segment: "todoist", "mstodo", "googletasks", "habits". */
    String key();

    /** The account's current feature token; changes on every data change. */
    String token(String account);

    /** Answers a request under /rmp/v1/&lt;key&gt; by appending records to out. */
    void answer(Req req, Frame out);
}
