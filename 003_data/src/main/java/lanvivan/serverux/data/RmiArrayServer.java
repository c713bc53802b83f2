package lanvivan.serverux.data;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The array's RMI entry point, bound in the RMI registry under {@link #BIND_NAME}.
 * A management client logs on here and then works through the returned session.
 */
public interface RmiArrayServer extends Remote
{
	/** Name under which the array binds its entry point in the registry */
	String BIND_NAME = "RmiArrayServer";

	/**
	 * Logs on with a management user.
	 *
	 * @param user the management user name
	 * @param password the user's password
	 * @return the session for this log-on
	 * @throws SANRmiException if the user or password is wrong
	 * @throws RemoteException on a communication failure
	 */
	RmiArraySession logOn(String user, String password) throws RemoteException, SANRmiException;
}
