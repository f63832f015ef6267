package inc.yukawa.chain.security.domain;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A token that a user presents to a resource server to show who it is and what it may do.
 */
public interface AccessToken {

    String getToken();

    String getSubject();

    Date getExpiration();

    List<String> getRoles();

    Map<String, Object> getDetails();
}
