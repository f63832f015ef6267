/*
 * Stand-in for the maker's base library, which no registry serves: only what this library calls.
 */
package inc.yukawa.chain.base.core.domain.change;

/**
 * An object that records its creation.
 */
public interface Created {

    void setCreated(Change created);
}
