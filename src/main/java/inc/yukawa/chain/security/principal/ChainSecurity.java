package inc.yukawa.chain.security.principal;

/**
 * Decides whether a principal may make a chain request.
 */
public interface ChainSecurity {

    /**
     * @return the arguments the request proceeds with
     */
    Object[] checkCall(String reqName, Object[] args, ChainPrincipal principal);
}
