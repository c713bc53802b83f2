package com.ws.wbem.profiles.dmtf.indications;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

/**
 * This class provides generic support for instances of CIM_TLSSettingData.  Derived classes must
 * supply the name of the CIM_ObjectManagerAdapter instance for the Interface.
 */
public abstract class TLSSettingDataProvider extends GenericReadOnlyProvider
{
  // //////////////////////////////////////////////////////////////////////////////////
  // /////////////////////////// CONSTANTS ///////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////////

  // Strings for CIM elements.

  private static final String MN_SETENABLEDCIPHERSUITES = "SetEnabledCipherSuites";
  private static final String MN_STARTSERVICE = "StartService", MN_STOPSERVICE = "StopService";

  private static final String AN_CIPHERSUITES = "CipherSuites";

  // Error codes for the SetEnabledCipherSuites method.
  private static final long ERR_UNSPECIFIED_ERROR = 1, ERR_INVALID_PARAMETER = 2, ERR_NO_CIPHERS = 3,
    ERR_EMPTY_CIPHERS = 4, ERR_INVALID_CIPHERS = 5;

  // Property and class names.
  private static final String CPN_ENABLEDCIPHERSUITES = "EnabledCipherSuites";
  private static final String CPN_SUPPORTEDCIPHERSUITES = "SupportedCipherSuites";
  private static final String CPN_DEFAULTCIPHERSUITES = "DefaultCipherSuites";
  private static final String CPN_NAME = "Name";
  private static final String CN_OBJECTMANAGERADAPTER = "CIM_ObjectManagerAdapter";

  // //////////////////////////////////////////////////////////////////////////////////
  // /////////////////////////// INSTANCE VARIABLES /////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////////////

  /* The name of the CIM_ObjectManagerAdapter instance for the Interface. */
  private final String mObjectManagerAdapterName;

  // //////////////////////////////////////////////////////////////////////////////////
  // /////////////////////////// CONSTRUCTORS ////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////////////

  /**
   * This method deals with property requests that are specific to the TLSSettingData subclass of SecurityPolicy and
   * turn them in to CIMInstance property values. The Properties it handles are: DefaultCipherSuites,
   * SupportedCipherSuites, EnabledCipherSuites. If there is a problem getting the cipher values, the
   * exception is logged and the passed in CIMInstance is returned unmodified.
   *
   * @param baseProvider The provider used to derive the new instance.
   * @param inst The CIM_TLSSettingData instance for this class.
   * @param propArray an array of property names that should be present in the result. If this is <code>null</code> then
   * all properties should be present.
   * @return The CIMInstance as it should be returned to the caller.
   */
  public static CIMInstance fixSettingDataInstance(WSBaseProvider baseProvider, CIMInstance inst, String[] propArray)
  {
    CIMInstance rVal = inst; // Be optimistic.

    // A null propArray asks for all properties. An empty one asks for none, so the instance is
    // returned unchanged.
    if ((null != rVal) && ((null == propArray) || (propArray.length > 0)))
    {
      Set<String> propSet = new HashSet<>();

      if (null != propArray)
      {
        for (String propName : propArray)
        {
          // Names are lowercased on both sides so property matching ignores case. For example,
          // "supportedciphersuites" matches SupportedCipherSuites.
          propSet.add(propName.toLowerCase());
        }
      }

      String[] defaultCiphers = null, supportedCiphers = null;

      try
      {
        // Get the supported and default cipher information.
        supportedCiphers = CipherUtilities.getSupportedJavaCiphers();
        defaultCiphers = CipherUtilities.getDefaultJavaCiphers();
      }
      catch (WBEMException e)
      {
        Throwable cause = e.getCause();
        mLogger.log(Level.SEVERE, "Could not get supported or default cipher suites", ((null == cause) ? e : cause));
        // If the cipher lists cannot be read, the instance is returned without any cipher
        // properties.
        return rVal;
      }

      // Create new properties, if they were requested.
      List<CIMProperty> newPropList = new ArrayList<>();

      if (null == propArray || propSet.contains(CPN_SUPPORTEDCIPHERSUITES.toLowerCase()))
      {
        newPropList
          .add(new CIMProperty(CPN_SUPPORTEDCIPHERSUITES, CIMDataType.STRING_ARRAY_T, supportedCiphers, false));
      }

      if (null == propArray || propSet.contains(CPN_DEFAULTCIPHERSUITES.toLowerCase()))
      {
        newPropList.add(new CIMProperty(CPN_DEFAULTCIPHERSUITES, CIMDataType.STRING_ARRAY_T, defaultCiphers, false));
      }

      // Only return the property here if there is no value already set.
      if ((null == propArray || propSet.contains(CPN_ENABLEDCIPHERSUITES.toLowerCase()))
        && (null == rVal.getPropertyValue(CPN_ENABLEDCIPHERSUITES)))
      {
        // With no stored value, EnabledCipherSuites reports the default cipher list.
        newPropList.add(new CIMProperty(CPN_ENABLEDCIPHERSUITES, CIMDataType.STRING_ARRAY_T, defaultCiphers, false));
      }

      // Called even when no property was requested, e.g. a propArray holding only "Name". The
      // derived instance is returned in place of inst.
      rVal = baseProvider.deriveInstance(inst, newPropList.toArray(new CIMProperty[newPropList.size()]));
    }

    return rVal;
  }

  /**
   * This constructor takes the name of the CIM_ObjectManagerAdapter instance for the Interface.
   *
   * @param objectManagerAdapterName The name of the CIM_ObjectManagerAdapter instance for the Interface.
   */
  public TLSSettingDataProvider(final String objectManagerAdapterName)
  {
    super();

    mObjectManagerAdapterName = objectManagerAdapterName;
  }

  // //////////////////////////////////////////////////////////////////////////////////
  // ///////////////////////// PUBLIC METHODS ////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////////////

  /**
   * This method enumerates the instances of the class associated with this provider. This method is overridden to deal
   * with the Cipher specific properties.
   *
   * @param path The ObjectPath to a namespace or instance.
   * @param propertyList An array of property names that will be returned. If null, all the properties will be returned.
   * @param resultClass The name of the class that the returned instances must be part of. If null all classes are
   * valid.
   * @param role A string that must be the name of a property that is part of the returned instances. If null all roles
   * are valid.
   * @param localOnly If true only properties defined in the current class are returned. If false then it propagates
   * down the class hierarchy.
   * @return A CloseableIterator for the result set.
   */
  @Override
  public CloseableIterator<CIMInstance> enumerateInstances(final CIMObjectPath path, final String[] propertyList,
    final String resultClass, final String role, final boolean localOnly) throws WBEMException
  {
    // Allocate an Iterator that will be used to store the instances. A CloseableAddableIterator is
    // used so the instances can be added and closed later.
    CloseableAddableIterator<CIMInstance> responseIt = new CloseableAddableIterator<>();
    CloseableIterator<CIMInstance> instIt = mInternalProvider.enumerateInstances(path, propertyList, resultClass, role, localOnly);

    // Get all the instances of this class.
    while (instIt.hasNext())
    {
      CIMInstance inst = instIt.next();

      // The instance is fixed before it is cleaned. This lets fixSettingDataInstance see the
      // stored EnabledCipherSuites value.
      responseIt.add(cleanInstance(path, fixSettingDataInstance(this, inst, propertyList)));
    }

    // Marks the result complete; without it the caller's iteration would not end.
    responseIt.done();

    return responseIt;
  }

  /**
   * This method returns a specific instance of the class. This is necessary because the Cipher properties must be
   * added.
   *
   * @param path The ObjectPath that identifies the instance to be returned.
   * @param propList A list of the property that should be returned. If null all properties are returned.
   * @return CIMInstance The instance that was identified by path.<br>
   * Note: The properties returned is always limited by this list.
   * @exception WBEMException is thrown if there is an error accessing the data.
   */
  @Override
  public synchronized CIMInstance getInstance(final CIMObjectPath path, final String[] propList) throws WBEMException
  {
    // The cleaned path is used both for the lookup and for cleaning the result.
    CIMObjectPath cleanedPath = cleanPath(path);
    CIMInstance inst = mInternalProvider.getInstance(cleanedPath, propList);

    inst = fixSettingDataInstance(this, inst, propList);
    inst = cleanInstance(cleanedPath, inst);

    return inst;
  }

  /**
   * Finds the path of the CIM_ObjectManagerAdapter instance whose Name matches the configured adapter name.
   *
   * @return The path of the matching instance, or null if none was found.
   */
  private CIMObjectPath getObjectManagerAdapter() throws WBEMException
  {
    CIMObjectPath rVal = null;

    CIMObjectPath opOMA =
      new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), CN_OBJECTMANAGERADAPTER, null);
    // Results arrive in batches of this size; later batches are pulled with getInstances using the
    // enumeration context.
    UnsignedInteger32 maxResponses = new UnsignedInteger32(10);
    boolean needNext = false;
    EnumerateResponse enumResponse =
      mHandle.enumerateInstances(opOMA, null, null, null, maxResponses, false, maxResponses);

    // The first batch is always processed. After that, the loop continues while no match was
    // found and the latest response is not the end.
    while ((null == rVal) && (!needNext || !enumResponse.isEnd()))
    {
      if (needNext)
      {
        enumResponse = mHandle.getInstances(opOMA, enumResponse.getContext(), maxResponses);
      }
      else
      {
        needNext = true;
      }

      CloseableIterator<CIMInstance> omaInstances = enumResponse.getResponses();

      while (omaInstances.hasNext())
      {
        CIMInstance inst = omaInstances.next();

        opOMA = inst.getObjectPath();

        // A path with no Name key gives null, which never matches the configured name.
        String instanceName = (null != opOMA.getKey(CPN_NAME)) ? (String) opOMA.getKey(CPN_NAME).getValue() : null;

        // Make sure they are the same instance.
        if (mObjectManagerAdapterName.equals(instanceName))
        {
          rVal = opOMA;

          // Close the enumeration since we know we no longer need it.
          try
          {
            // Closing releases the enumeration context, since no further batches are needed.
            mHandle.closeEnumeration(opOMA, enumResponse.getContext());
          }
          catch (Throwable e)
          {
            Throwable trueCause = e;

            // Walks to the innermost cause so the log shows the root exception.
            while (null != trueCause.getCause())
            {
              trueCause = trueCause.getCause();
            }

            mLogger.log(Level.WARNING, "Error closing enumeration context.", trueCause);
          }

          // Exit the inner loop; the outer one ends as rVal is set.
          break;
        }
      }
    }

    return rVal;
  }

  /**
   * This method overrides the base handling of this method to deal with the Cipher properties.
   *
   * @param path
   * @param methodName
   * @param inParms
   * @param outParms
   * @return Object The result of the method call.
   * @exception WBEMException with status = METHOD NOT FOUND is thrown if there are no methods with that name on that
   * object.
   */
  @Override
  public Object invokeMethod(final CIMObjectPath path, final String methodName, final CIMArgument<?>[] inParms,
    final CIMArgument<?>[] outParms) throws WBEMException
  {
    // 0 means success; any other value is one of the ERR_* codes above and is returned to the
    // client.
    long badParmValue = 0;

    if (MN_SETENABLEDCIPHERSUITES.equals(methodName))
    {
      String[] newCiphers = null;
      boolean ciphersPresent = false;

      // Loop to make sure all the parameters are correct.
      for (CIMArgument<?> cArg : inParms)
      {
        // If several arguments are bad, the code of the last bad one is returned.
        if (AN_CIPHERSUITES.equals(cArg.getName()))
        {
          ciphersPresent = true;
          newCiphers = (String[]) cArg.getValue();

          // Check for valid Ciphers.
          String tProblem = CipherUtilities.validateCiphers(newCiphers);

          // A non-null result from validateCiphers describes the problem.
          if (null != tProblem)
          {
            mLogger.log(Level.SEVERE, "Invalid Cipher values passed to SetEnabledCipherSuites: {0}", tProblem);

            badParmValue = ERR_INVALID_CIPHERS;
          }
        }
        else
        {
          // The parameter is invalid.
          mLogger.log(Level.SEVERE, "There was an invalid parameter passed to SetEnabledCipherSuites: {0}", cArg.getName());

          badParmValue = ERR_INVALID_PARAMETER;
        }
      }

      // The CipherSuites parameter MUST be there.
      if ((badParmValue == 0) && !ciphersPresent)
      {
        // Checked only when no other error was found, so an invalid-parameter or invalid-cipher
        // code takes precedence.
        badParmValue = ERR_NO_CIPHERS;
        mLogger.log(Level.SEVERE, "Method argument \"{0}\" was missing from call to SetEnabledCipherSuites", AN_CIPHERSUITES);
      }

      if (badParmValue == 0) // If there are no problems so far, allow the update.
      {
        // Only an empty array is rejected here; the length check runs only for a non-null
        // newCiphers.
        if ((badParmValue == 0) && (null != newCiphers) && (newCiphers.length == 0))
        {
          badParmValue = ERR_EMPTY_CIPHERS;
          mLogger.severe("Empty Cipher list passed to SetEnabledCipherSuites method");
        }
        else
        {
          // Update the EnabledCipherSuites value of the first instance found.
          CloseableIterator<CIMInstance> tIt = mInternalProvider.enumerateInstances(path, null, null, null, false);

          // Only the first setting-data instance found at path is updated.
          if (tIt.hasNext())
          {
            CIMInstance tInst = tIt.next();
            CIMProperty newCiphersProp = new CIMProperty(CPN_ENABLEDCIPHERSUITES, CIMDataType.STRING_ARRAY_T,
              newCiphers, false);

            tInst = deriveInstance(tInst, new CIMProperty[]{newCiphersProp});
            // Only EnabledCipherSuites is modified, so other stored properties are left as they
            // are.
            mInternalProvider.modifyInstance(tInst, new String[]{CPN_ENABLEDCIPHERSUITES});

            // The adapter is restarted only after the new value is stored. The restart runs
            // asynchronously, so 0 is returned before it finishes.
            CIMObjectPath oma = getObjectManagerAdapter();

            if (null == oma)
            {
              mLogger.severe("Could not find instance of CIM_ObjectManagerAdapter.  Cannot restart it using new Cipher Suites");
            }
            else
            {
              restartObjectManagerAdapter(oma);
            }
          }
          else
          {
            // Having no setting-data instance to update returns code 1.
            badParmValue = ERR_UNSPECIFIED_ERROR;
            mLogger.log(Level.SEVERE, "Could not find instance of Settings Class: {0}", path);
          }
        }
      }

      // Return the UnsignedInteger32 code so the Client knows if there was an error.
      return new UnsignedInteger32(badParmValue);
    }

    // Every method other than SetEnabledCipherSuites ends here.
    throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, methodName);
  }

  /**
   * Method to restart a specific instance of CIM_ObjectManagerAdapter. This has to stop and then start the Adapter to
   * insure the changes are picked up.
   *
   * @param opObjectManagerAdapter The ObjectPath for the instance of the CIM_ObjectManagerAdapter that should be told
   * to use the new cipher suites.
   */
  private void restartObjectManagerAdapter(final CIMObjectPath opObjectManagerAdapter)
  {
    Runnable restarter = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // Wait a moment before the service is stopped and restarted with the new Cipher data.
          Thread.sleep(1000);

          // The stop is sent before the start; together they make the adapter use the new cipher
          // suites.
          mHandle.invokeMethod(opObjectManagerAdapter, MN_STOPSERVICE, new CIMArgument<?>[]
          {
          }, new CIMArgument<?>[0]);
          mHandle.invokeMethod(opObjectManagerAdapter, MN_STARTSERVICE, new CIMArgument<?>[0], new CIMArgument<?>[0]);

          mLogger.log(Level.FINE, "Enabled Cipher suites modified, Restarted ObjectManagerAdapter: {0}", opObjectManagerAdapter);
        }
        catch (Throwable e)
        {
          // A failed restart is only logged; the stored EnabledCipherSuites value stays changed.
          mLogger.log(Level.SEVERE, "Caught exception trying to restart ObjectManagerAdapter", e);
        }
      }
    };

    Thread t = new Thread(restarter);
    // A daemon thread does not keep the JVM alive during the delayed restart.
    t.setDaemon(true);
    t.setName("restartObjectManagerAdapter");
    t.setDaemon(true);
    t.start();
  }
}
