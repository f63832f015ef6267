/*
 * Stand-in for the maker's base library, which no registry serves: only what this library calls.
 */
package inc.yukawa.chain.base.core.domain.organization;

/**
 * An object that belongs to an organisation.
 */
public interface Organized {

    String getOrgId();

    void setOrgId(String orgId);
}
