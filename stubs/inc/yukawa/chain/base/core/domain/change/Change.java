/*
 * Stand-in for the maker's base library, which no registry serves: only what this library calls.
 */
package inc.yukawa.chain.base.core.domain.change;

import java.util.Date;

/**
 * Who made a change, and when.
 */
public class Change {

    private final String user;

    private final Date date;

    public Change(String user, Date date) {
        this.user = user;
        this.date = date;
    }

    public String getUser() {
        return user;
    }

    public Date getDate() {
        return date;
    }
}
