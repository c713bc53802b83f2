package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.CIMRepository;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.CommonProviderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.wbemservices.wbem.repository.PSRlogImpl;

/**
 * This class reads and writes a file containing a set of lists of indication instances.  The instances are
 * CIM_IndicationFilters, CIM_ListenerDestinations and CIM_IndicationSubscriptions.
 *
 */
public class IndicationsBackupStore
{
  // Private constants for the class names, used to get the objects from the repository.
  private static final String CN_FILTER = "CIM_IndicationFilter", CN_SUBSCRIPTION = "CIM_IndicationSubscription",
    CN_HANDLER = "CIM_ListenerDestination";

  private static final String NS_INTEROP = JServerProperties.getInteropNamespace();
  private static final CIMObjectPath opFilter = new CIMObjectPath(null, null, null, NS_INTEROP, CN_FILTER, null),
    opHandler = new CIMObjectPath(null, null, null, NS_INTEROP, CN_HANDLER, null),
    opSubscription = new CIMObjectPath(null, null, null, NS_INTEROP, CN_SUBSCRIPTION, null);

  // The directory where the backup file is to go, and the name of the file.
  private static final String backupDir = JServerProperties.getIndicationBackupDir();
  private static final String FILENAME = "indicationsBackup.ser";
  /**
   * Used only when backupDir is non-empty; every entry point checks that first.
   */
  private static final String backupFile = backupDir + File.separatorChar + FILENAME;

  public static final String CN_STATICFILTER = JServerSettings.replaceSchemaClassName("WS_StaticIndicationFilter");

  private static final ReentrantReadWriteLock mRRWLock = new ReentrantReadWriteLock();
  private static final Lock mReadLock = mRRWLock.readLock();
  private static final Lock mWriteLock = mRRWLock.writeLock();

  /** The logger. */
  protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

  // The positions of the lists within the backup data.
  public static final int INDEX_FILTER_LIST = 0, INDEX_HANDLER_LIST = 1, INDEX_SUBSCRIPTION_LIST = 2;

  /**
   * This method performs all of the work for reading stored indications data.  No data causes no exceptions to be
   * thrown, it is merely treated as an empty list.  Exceptions while reading the data are logged.
   *
   * @return Iterator<CIMInstance> The filter instances that were restored from the backup.
   */
  public static Iterator<CIMInstance> readData()
  {
    List<CIMInstance> iList = new ArrayList<>();
    List<List<CIMInstance>> list = null;

    // Check to see if there are backup parameters defined. If not nothing to do.
    if (null != backupDir && !backupDir.isEmpty())
    {
      try
      {
        // This read lock excludes writeData's write lock, so within this JVM a read never overlaps
        // a write of the file.
        mReadLock.lock();

        try (FileInputStream fis = new FileInputStream(backupFile); ObjectInputStream ois = new ObjectInputStream(fis))
        {
          // The file must hold one serialized List of three lists. The cast is unchecked, so a
          // file of any other shape fails here or at list.get, and the Throwable handler below
          // logs it.
          list = (List) ois.readObject();

          if (null != list)
          {
            // Positions come from the INDEX_* constants that writeData also uses. A list of any
            // other size is only logged, and nothing is restored.
            if (list.size() == 3)
            {
              // Restore each of the 3 lists of CIMInstances, of CIM_IndicationFilters, CIM_ListenerDestinations and
              // CIM_IndicationSubscriptions.

              CIMRepository repository = PSRlogImpl.getRepository();

              // Filters are created first, then handlers, then subscriptions. A subscription
              // associates a filter with a handler, so it is created after both.
              List<CIMInstance> filters = list.get(INDEX_FILTER_LIST),
                handlers = list.get(INDEX_HANDLER_LIST), subscriptions = list.get(INDEX_SUBSCRIPTION_LIST);

              if (null != filters)
              {
                for (CIMInstance item : filters)
                {
                  try
                  {
                    // Each instance is created on its own, so a WBEMException skips only that one
                    // item.
                    repository.createInstance(item);
                    CIMInstance fixed = CommonProviderUtils.fixSystemName(item);
                    // Only filters whose creation succeeded are returned. Handlers and
                    // subscriptions are created but never returned.
                    iList.add(fixed);
                  }
                  catch (@SuppressWarnings("unused") WBEMException e)
                  {
                    mLogger.log(Level.FINEST, "couldn't create filter from backup");
                  }
                }
              }

              if (null != handlers)
              {
                for (CIMInstance item : handlers)
                {
                  try
                  {
                    repository.createInstance(item);
                  }
                  catch (@SuppressWarnings("unused") WBEMException e)
                  {
                    // Ignored.
                  }
                }
              }

              if (null != subscriptions)
              {
                for (CIMInstance item : subscriptions)
                {
                  try
                  {
                    repository.createInstance(item);
                  }
                  catch (@SuppressWarnings("unused") WBEMException e)
                  {
                    // Ignored.
                  }
                }
              }
            }
            else
            {
              mLogger.log(Level.WARNING,
                "IndicationsBackup.restoreData(): wrong number of lists in backup.  Should have been 3 but there were only {0}",
                new Object[]{list.size()});
            }
          }
        }
        catch (FileNotFoundException e)
        {
          // A missing file counts as no data. It is logged at FINE, and an empty iterator is
          // returned.
          mLogger.log(Level.FINE,
            "Cannot read indications backup information from file. File cannot be found:" + backupFile, e);
        }
        catch (Throwable e)
        {
          mLogger.log(Level.SEVERE,
            "ERROR: Reading indications backup information failed from file: " + backupFile, e);
        }
        finally
        {
          mReadLock.unlock();
        }
      }
      catch (Throwable e)
      {
        mLogger.log(Level.WARNING,
          "Caught exception reading indications backup information from file {0}:\n{1}",
          new Object[]{backupFile, e});
      }
    }

    // Empty when backupDir is unset or the file is missing or unreadable; otherwise only the
    // filters that were created.
    return iList.iterator();
  }

  /**
   * This method restores backed up indication data, if there is any to be restored.
   *
   */
  public synchronized static void restoreData()
  {
    // Check to see if there are backup parameters defined. If not nothing to do.
    if (null != backupDir && !backupDir.isEmpty())
    {
      Thread work = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          // The returned iterator is discarded, so this thread only fills the repository.
          readData();
        }
      }, "IndicationRestore");

      // A daemon thread does not keep the JVM alive if the restore is still running at shutdown.
      work.setDaemon(true);
      work.start();
    }
  }

  /**
   * This method saves the indication definitions to the backup file.
   */
  public static void storeData(final ProviderHandle handle)
  {
    // Check to see if there are backup parameters defined. If not nothing to do.
    if (null != backupDir && !backupDir.isEmpty())
    {
      Thread work = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          // writeData is synchronized, so concurrent storeData calls run one after another, and
          // each enumerates the repository as it stands at its turn.
          writeData(handle);
        }
      }, "IndicationStoreData");

      work.setDaemon(true);
      work.start();
    }
  }

  /**
   * This is the actual method that saves the lists of indications to the backup file. Note that it is synchronized to
   * prevent multiple changes happening at the same time.
   *
   * @param handle A ProviderHandle to the repository. This is required to get lists of indications objects from the
   * repository.
   */
  private static synchronized void writeData(final ProviderHandle handle)
  {
    CloseableIterator<CIMInstance> ciFilters = null, ciHandlers = null, ciSubscriptions = null;
    List<List<CIMInstance>> list = null;

    try
    {
      List<CIMInstance> filterList = new ArrayList<>(), handlerList = new ArrayList<>(),
        subscriptionList = new ArrayList<>();

      // Get all of the possible Indication type objects from their Namespace.
      ciFilters = handle.enumerateInstances(opFilter, null);
      ciHandlers = handle.enumerateInstances(opHandler, null);
      ciSubscriptions = handle.enumerateInstances(opSubscription, null);

      // Collect all of the CIMInstance objects and place them in their appropriate type buckets.
      while (ciFilters.hasNext())
      {
        CIMInstance item = ciFilters.next();

        // Skip static filters.
        if (!CN_STATICFILTER.equals(item.getClassName()))
        {
          // Clean the system name before it is saved into the backup file.

          CIMInstance cleaned = CommonProviderUtils.cleanSystemName(item);
          filterList.add(cleaned);
        }
      }

      while (ciHandlers.hasNext())
      {
        CIMInstance item = ciHandlers.next();
        CIMInstance cleaned = CommonProviderUtils.cleanSystemName(item);

        handlerList.add(cleaned);
      }

      while (ciSubscriptions.hasNext())
      {
        CIMInstance item = ciSubscriptions.next();
        // Subscriptions use the association variant because, under the CIM schema, their keys are
        // references to a filter and a handler.
        CIMInstance cleaned = CommonProviderUtils.cleanAssociationSystemName(item);

        subscriptionList.add(cleaned);
      }

      // Create a list containing the 3 lists describing Indications registrations.
      list = new ArrayList<>(3);

      // add(index, ...) on an empty list works only because 0, 1 and 2 are added in ascending
      // order. Any other order throws IndexOutOfBoundsException.
      list.add(INDEX_FILTER_LIST, filterList);
      list.add(INDEX_HANDLER_LIST, handlerList);
      list.add(INDEX_SUBSCRIPTION_LIST, subscriptionList);

      // Have to lock before writing to this ObjectOutputStream.
      try
      {
        // All repository enumeration is done before this point, so the lock is held only while the
        // file is written.
        mWriteLock.lock();

        // Opening the stream truncates the previous backup before the new list is written.
        try (final FileOutputStream fos = new FileOutputStream(backupFile);
          final ObjectOutputStream oos = new ObjectOutputStream(fos);)
        {
          oos.writeObject(list);
        }
      }
      catch (Exception e) {
        mLogger.severe("ERROR: Could not write to file: " + backupFile);
      }
      finally
      {
        mWriteLock.unlock();
      }
    }
    catch (WBEMException e)
    {
      // An enumeration failure happens before the file is opened, so the previous backup is left
      // as it was.
      mLogger.log(Level.SEVERE, "Caught exception trying to read indication information for backup: {0}", new Object[]{e});
    }
    finally
    {
      // Release the enumerations, also when a later one could not be made.
      for (CloseableIterator<CIMInstance> ci : Arrays.asList(ciFilters, ciHandlers, ciSubscriptions))
      {
        if (null != ci)
        {
          ci.close();
        }
      }
    }
  }

}
