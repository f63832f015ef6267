/*
 * Specializes header-based pre-authentication to a header holding an X.509 subject distinguished
 * name and uses its common name (CN) as the principal. The header name defaults to
 * ssl-client-subject-dn.
 */
package inc.yukawa.chain.security.jwt.flux;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class SubjectDnFromHttpHeaderPreAuthSecurityContextRepository
        extends HttpHeaderPreAuthSecurityContextRepository {

    private static final Logger LOG = LoggerFactory.getLogger(SubjectDnFromHttpHeaderPreAuthSecurityContextRepository.class);

    public static final String DEFAULT_SSL_CLIENT_SUBJECT_DN = "ssl-client-subject-dn";

    /**
     * @param grantedAuthorities a list of authorities that the principal will be assigned
     */
    public SubjectDnFromHttpHeaderPreAuthSecurityContextRepository(String[] grantedAuthorities) {
        this(DEFAULT_SSL_CLIENT_SUBJECT_DN, grantedAuthorities);
    }

    public SubjectDnFromHttpHeaderPreAuthSecurityContextRepository(String headerName,
                                                                   String... grantedAuthorities) {
        super(headerName, grantedAuthorities);
    }

    @Override
    protected Mono<String> principalFromHeader(String headerValue) {
        try {
            // Parses the value as an LDAP name and takes the first RDN of type CN, compared
            // case-insensitively. LdapName lists RDNs from right to left, so CN=svc,OU=ops,O=org
            // gives svc, and with several CNs the rightmost one wins. A name with no CN loads no
            // context.
            return Mono.justOrEmpty(new LdapName(headerValue).getRdns().stream()
                        .filter(rdn -> rdn.getType().equalsIgnoreCase("CN")).findFirst()
                        .map(Rdn::getValue)
                        .map(Object::toString));
        } catch (InvalidNameException e) {
            // A malformed name is logged together with its value and yields no principal, so this
            // repository leaves the request unauthenticated.
            LOG.warn("Failed to extract commonName from headerValue: " + headerValue, e);
            return Mono.empty();
        }
    }
}
