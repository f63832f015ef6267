/*
 * Plain bean pairing an organisation id with a set of group names; both start null, and setGroups
 * stores the given set itself.
 */
package inc.yukawa.chain.security.domain;

import java.util.Set;

/**
 * The groups a user belongs to within one organisation.
 */
public class GroupContext {

    private String orgId;

    private Set<String> groups;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(Set<String> groups) {
        this.groups = groups;
    }
}
