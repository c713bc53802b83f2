/*
 * Stand-in for the JSR 48 WBEM API: the password a client authenticates with.
 */
package javax.wbem.client;

/** A password, kept as characters. */
public class PasswordCredential
{
    private final char[] mPassword;

    public PasswordCredential(String password)
    {
        mPassword = null == password ? new char[0] : password.toCharArray();
    }

    public char[] getUserPassword()
    {
        return mPassword.clone();
    }
}
