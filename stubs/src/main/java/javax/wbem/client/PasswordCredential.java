/*
 * Stand-in for the JSR 48 WBEM API: the password a client authenticates with.
 */
package javax.wbem.client;

/** A password. The server stand-in does not check passwords, so this one is not kept. */
public class PasswordCredential
{
    public PasswordCredential(String password)
    {
    }
}
