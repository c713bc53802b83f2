/*
 * Stand-in for the array maker's management-tools environment: the management user and password,
 * read from the system properties sn2.manageUserName and sn2.managePassword (set directly or
 * loaded from sn2.properties by SJbaseSystemPropertiesManager.initialize). Unset gives "".
 */
package lanvivan.sn2.com.utility;

public final class SJcEnvUty
{
    public static String getManageUserName()
    {
        return System.getProperty("sn2.manageUserName", "");
    }

    public static String getManagePassword()
    {
        return System.getProperty("sn2.managePassword", "");
    }
}
