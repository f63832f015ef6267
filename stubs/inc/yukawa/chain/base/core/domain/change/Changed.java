/*
 * Stand-in for the maker's base library, which no registry serves: only what this library calls.
 */
package inc.yukawa.chain.base.core.domain.change;

/**
 * An object that records its last change.
 */
public interface Changed {

    Change getChange();

    void setChange(Change change);
}
