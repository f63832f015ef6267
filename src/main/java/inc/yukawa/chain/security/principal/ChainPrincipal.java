/*
 * Principal for a chain request caller: user id, organisation, language and roles, plus checks for
 * role, group, organisation and locale.
 */
package inc.yukawa.chain.security.principal;

import java.security.Principal;
import java.util.List;

/**
 * The caller of a chain request.
 */
public interface ChainPrincipal extends Principal {

    String getUserId();

    String getOrgId();

    String getLang();

    List<String> getRoles();

    boolean inRole(String role);

    boolean inGroup(String group);

    boolean inOrg(String orgId);

    boolean inLocale(String locale);
}
