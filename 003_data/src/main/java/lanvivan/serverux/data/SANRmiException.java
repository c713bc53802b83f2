package lanvivan.serverux.data;

/**
 * Error reported by the array's RMI server for a request it could not carry out.
 * Carries the server's English error message.
 */
public class SANRmiException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param errMsgEn the English error message
	 */
	public SANRmiException(String errMsgEn)
	{
		super(errMsgEn);
	}

	/**
	 * @return the English error message
	 */
	public String getErrMsgEn()
	{
		return getMessage();
	}
}
