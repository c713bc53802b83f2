/*
 * Stand-in for the WBEM server (host program): localized strings of a tool.
 */
package com.ws.utilities;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Strings of the resource bundle of the given base name; a missing bundle or key yields the key. */
public class Resources
{
    private final ResourceBundle mBundle;

    public Resources(String baseName)
    {
        ResourceBundle b;
        try {
            b = ResourceBundle.getBundle(baseName);
        } catch (MissingResourceException e) {
            b = null;
        }
        mBundle = b;
    }

    public String loadString(String key)
    {
        try {
            return null == mBundle ? key : mBundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
