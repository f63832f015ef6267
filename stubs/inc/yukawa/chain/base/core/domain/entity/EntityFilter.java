/*
 * Stand-in for the maker's base library, which no registry serves: only what this library calls.
 */
package inc.yukawa.chain.base.core.domain.entity;

/**
 * A filter for entities, limited to one organisation.
 */
public class EntityFilter {

    private String orgId;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
