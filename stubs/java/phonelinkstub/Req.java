package phonelinkstub;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Backend stand-in: one decoded request as a feature sees it. */
public final class Req {
    /** Paired account id. */
    public final String account;
    /** Path below the feature base, e.g. "" (home), "/bundle", "/complete", "/task/t1". */
    public final String path;
    /** URL-decoded query parameters; repeated names keep every value in order. */
    public final Map<String, List<String>> query;
    /** The account's local date (its tz offset applied). */
    public final LocalDate today;

    public Req(String account, String path, Map<String, List<String>> query, LocalDate today) {
        this.account = account;
        this.path = path;
        this.query = query;
        this.today = today;
    }

    /** First value of a parameter, or null. */
    public String q(String name) {
        List<String> v = query.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Every value of a repeated parameter. */
    public List<String> all(String name) {
        List<String> v = query.get(name);
        return v == null ? Collections.emptyList() : v;
    }
}
