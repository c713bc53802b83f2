package lanvivan.serverux.data;

/**
 * Error raised when an object could not be obtained from the array's RMI server.
 */
public class GetRmiException extends Exception
{
	private static final long serialVersionUID = 1L;
}
