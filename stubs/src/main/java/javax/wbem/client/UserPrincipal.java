/*
 * Stand-in for the JSR 48 WBEM API: the user name a client authenticates as.
 */
package javax.wbem.client;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/** A user name. */
public class UserPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String mName;

    public UserPrincipal(String userName)
    {
        mName = userName;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UserPrincipal && Objects.equals(mName, ((UserPrincipal) o).mName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(mName);
    }
}
