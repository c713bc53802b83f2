/*
 * Stand-in for the WBEM server (host program): the TLS cipher suites of this Java runtime.
 */
package com.ws.utilities;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.wbem.WBEMException;

/** Cipher suite lists taken from the runtime's default SSLContext. */
public final class CipherUtilities
{
    private static SSLContext context() throws WBEMException
    {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "No default SSLContext", null, e);
        }
    }

    /** The cipher suites the runtime enables by default. */
    public static String[] getDefaultJavaCiphers() throws WBEMException
    {
        return context().getDefaultSSLParameters().getCipherSuites();
    }

    /** All cipher suites the runtime supports. */
    public static String[] getSupportedJavaCiphers() throws WBEMException
    {
        return context().getSupportedSSLParameters().getCipherSuites();
    }

    /**
     * Checks names against the supported suites (exact, case-sensitive match).
     *
     * @return null when every name is supported (also for null or empty input), else a message
     *         naming the unsupported ones
     */
    public static String validateCiphers(String[] ciphers)
    {
        if (null == ciphers) {
            return null;
        }
        List<String> bad = new ArrayList<>();
        try {
            List<String> names = Arrays.asList(getSupportedJavaCiphers());
            for (String c : ciphers) {
                if (!names.contains(c)) {
                    bad.add(c);
                }
            }
        } catch (WBEMException e) {
            return e.getMessage();
        }
        return bad.isEmpty() ? null : "Unsupported cipher suites: " + bad;
    }
}
