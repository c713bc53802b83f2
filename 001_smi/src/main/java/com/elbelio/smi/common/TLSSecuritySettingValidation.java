package com.elbelio.smi.common;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.wbem.WBEMException;

/**
 * Checks the TLS settings of provider.properties before they are applied: every cipher suite
 * named in CipherSuites (comma-separated) must be one that this Java runtime supports.
 */
public class TLSSecuritySettingValidation
{
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private static final String CIPHER_SUITES = "CipherSuites";

	/**
	 * @throws WBEMException CIM_ERR_INVALID_PARAMETER naming the unsupported suites, or
	 *             CIM_ERR_FAILED if the settings or the runtime's suites cannot be read
	 */
	public void validateSecuritySettings() throws WBEMException
	{
		String val = ProviderProperties.getProviderProperties().getProperty(CIPHER_SUITES, null);
		if (null == val)
		{
			return;
		}
		List<String> supported;
		try
		{
			supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get the supported cipher suites", null, e);
		}
		StringBuilder unsupported = new StringBuilder();
		for (String cipher : val.split(","))
		{
			if (!supported.contains(cipher))
			{
				unsupported.append(unsupported.length() > 0 ? ", \"" : "\"").append(cipher).append('"');
			}
		}
		if (unsupported.length() > 0)
		{
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, CIPHER_SUITES
					+ " in provider.properties names cipher suites that are not supported: " + unsupported);
		}
		mLogger.log(Level.FINE, "{0} validated: {1}", new Object[] { CIPHER_SUITES, val });
	}
}
