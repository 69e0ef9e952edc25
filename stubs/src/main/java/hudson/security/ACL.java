// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.security;

import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/** Access control; SYSTEM2 is the identity of the host itself. */
public final class ACL {
    public static final Authentication SYSTEM2 =
            new UsernamePasswordAuthenticationToken("SYSTEM", null, List.of());

    private ACL() {}
}
