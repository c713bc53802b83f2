package lanvivan.serverux.data;

/**
 * Error raised when an object could not be obtained from the array's RMI server.
 */
public class GetRmiException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what could not be obtained
	 */
	public GetRmiException(String message)
	{
		super(message);
	}

	/**
	 * @param message what could not be obtained
	 * @param cause the underlying error
	 */
	public GetRmiException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
