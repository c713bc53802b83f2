package com.elbelio.smi.cache;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.elbelio.smi.common.RMIObjectMapping;

import lanvivan.common.Robj_interface_HUVMgetVDKCs_IN;
import lanvivan.common.Robj_interface_HUVMgetVirtualLDEVs_IN;
import lanvivan.common.Robj_interface_ISCSIPortInfo;
import lanvivan.common.Robj_interface_LDEVNickname;
import lanvivan.common.Robj_interface_MRCFsetQSPairDetail2;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain;
import lanvivan.common.Robj_interface_ODGDgetGuardRetention;
import lanvivan.common.Robj_interface_POOLInfo;
import lanvivan.common.Robj_interface_POOLNickname;
import lanvivan.common.Robj_interface_PortHostGroupInfo;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLDKCIndex;
import lanvivan.common.Robj_interface_RJiLdevInfo;
import lanvivan.common.Robj_interface_RJiLuseInfo;
import lanvivan.common.Robj_interface_RJiMpbladeInfo;
import lanvivan.common.Robj_interface_RJiPdevInfo;
import lanvivan.common.Robj_interface_RSGInfo;
import lanvivan.common.Robj_interface_SIPairInfo;
import lanvivan.common.Robj_interface_VerLeaf;
import lanvivan.serverux.data.RmiArrayServer;
import lanvivan.serverux.data.RmiArraySession;
import lanvivan.serverux.data.RmiClassLibVersionSx;
import lanvivan.serverux.data.SANRmiException;

/**
 * The provider's handle on one array: the logged-on RMI session with the array, the array's
 * identity read at log-on, and the array's cache ({@link HitachiCacheInterface}). Owned by the
 * device's {@link RMIObjectMapping}.
 */
public class RMIObjectCache
{
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	/**
	 * The value objects that {@link RMIObjectCache#smisCreateHitachiRMIObj(creationObjects)} creates;
	 * each names the Robj interface of the object it returns.
	 */
	public enum creationObjects
	{
		HUVMGETVDKCS_IN(Robj_interface_HUVMgetVDKCs_IN.class),
		MRCFSETQSPAIRDETAIL2(Robj_interface_MRCFsetQSPairDetail2.class),
		MRCFSETQSPAIRINFO_IN(Robj_interface_MRCFsetQSPairInfo_IN.class),
		MRCFSETQSPAIRMAIN(Robj_interface_MRCFsetQSPairMain.class),
		RJICUINDEX(Robj_interface_RJiCUIndex.class),
		RJILDEVINDEX(Robj_interface_RJiLDEVIndex.class),
		VIRTUALLDEVS_IN(Robj_interface_HUVMgetVirtualLDEVs_IN.class);

		private final Class<?> robjType;

		creationObjects(Class<?> robjType)
		{
			this.robjType = robjType;
		}
	}

	private final RMIObjectMapping mContainer;
	private final int mPort;
	private final RmiArraySession mSession;
	private final HitachiCacheInterface mCache = new HitachiCacheInterface();
	private final String mSerialNumber;
	private final String mStorageType;
	private final boolean mVendor;
	private final RmiClassLibVersionSx mClassLibVersion;

	/**
	 * Connects to the array's RMI registry on localhost, logs on and reads the array's serial
	 * number, storage type, vendor flag and RMI class-library version.
	 *
	 * @param container the device mapping that owns this handle
	 * @param port the array's RMI registry port
	 * @param user the management user
	 * @param password the management user's password
	 * @throws RemoteException if the array cannot be reached
	 * @throws NotBoundException if no array is bound in the registry
	 * @throws SANRmiException if the array refuses the log-on
	 */
	public RMIObjectCache(RMIObjectMapping container, int port, String user, String password)
			throws RemoteException, NotBoundException, SANRmiException
	{
		mContainer = container;
		mPort = port;
		Registry registry = LocateRegistry.getRegistry("localhost", port);
		RmiArrayServer server = (RmiArrayServer) registry.lookup(RmiArrayServer.BIND_NAME);
		mSession = server.logOn(user, password);
		try
		{
			mSerialNumber = mSession.getSerialNumber();
			mStorageType = mSession.getStorageType();
			mVendor = mSession.isVendor();
			mClassLibVersion = mSession.getRmiClassLibVersion();
		}
		catch (RemoteException e)
		{
			logOff();
			throw e;
		}
		mLogger.log(Level.INFO, "Logged on to array {0} ({1}) at localhost:{2}",
				new Object[] { mSerialNumber, mStorageType, String.valueOf(port) });
	}

	/** @return the device mapping that owns this handle */
	public RMIObjectMapping getSMISMappingContainer()
	{
		return mContainer;
	}

	/** @return the array's cache */
	public HitachiCacheInterface smisGetHitachiCacheIF()
	{
		return mCache;
	}

	/** @return the array's serial number */
	public String getSerialNumber()
	{
		return mSerialNumber;
	}

	/** @return the array's storage type (model) string, e.g. "Raid700" or "HM800 (M Model)" */
	public String smisGetStorageType()
	{
		return mStorageType;
	}

	/** @return true if the array is sold under the vendor's (OEM) label */
	public boolean isVendor()
	{
		return mVendor;
	}

	/** @return the version of the array's RMI class library, read at log-on */
	public RmiClassLibVersionSx getRmiClassLibVersion()
	{
		return mClassLibVersion;
	}

	/**
	 * @param branchName the configuration branch: the name of a {@link CacheUpdater.ConfVerID} constant
	 * @return the root of the branch's version tree
	 * @throws SANRmiException if the array has no such branch
	 */
	public Robj_interface_VerLeaf getConfVersion(String branchName) throws RemoteException, SANRmiException
	{
		return mSession.getConfVersion(branchName);
	}

	/** @return the array's logical DKCs */
	public Robj_interface_RJiLDKCIndex[] getLDKCIndex() throws RemoteException, SANRmiException
	{
		return mSession.getLDKCIndex();
	}

	/** @return the CUs of the given logical DKCs */
	public Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcs)
			throws RemoteException, SANRmiException
	{
		return mSession.getCUIndex(ldkcs);
	}

	/** @return the LDEVs defined in the given CUs */
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex[] cus)
			throws RemoteException, SANRmiException
	{
		return mSession.getLDEVIndex(cus);
	}

	/**
	 * @param ldkc the logical DKC
	 * @param cuBitmap 8 ints, one bit per CU number, most significant bit of element 0 first
	 * @return the retention terms of each selected CU, in CU order
	 */
	public Robj_interface_ODGDgetGuardRetention[] getGuardRetention(byte ldkc, int[] cuBitmap)
			throws RemoteException, SANRmiException
	{
		return mSession.getGuardRetention(ldkc, cuBitmap);
	}

	/** @return the locations of the array's MP blades */
	public Robj_interface_RJiMpbladeInfo[] getMPBladeLocation() throws RemoteException, SANRmiException
	{
		return mSession.getMPBladeLocation();
	}

	/** @return the array's physical drives */
	public Robj_interface_RJiPdevInfo[] getPdevInfo() throws RemoteException, SANRmiException
	{
		return mSession.getPdevInfo();
	}

	/** @return the array's LUSEs */
	public Robj_interface_RJiLuseInfo[] getLuseInfo() throws RemoteException, SANRmiException
	{
		return mSession.getLuseInfo();
	}

	/** @return the nicknames of the array's pools */
	public Robj_interface_POOLNickname[] getPoolNicknames() throws RemoteException, SANRmiException
	{
		return mSession.getPoolNicknames();
	}

	/** @return the local-copy pairs that have one of the LDEVs as primary or secondary volume */
	public Robj_interface_SIPairInfo[] getPairInfo(Robj_interface_RJiLDEVIndex[] ldevs)
			throws RemoteException, SANRmiException
	{
		return mSession.getPairInfo(ldevs);
	}

	/** @return the array's iSCSI target ports */
	public Robj_interface_ISCSIPortInfo[] getISCSIPortInfo() throws RemoteException, SANRmiException
	{
		return mSession.getISCSIPortInfo();
	}

	/** @return the array's resource groups */
	public Robj_interface_RSGInfo[] getResourceGroups() throws RemoteException, SANRmiException
	{
		return mSession.getResourceGroups();
	}

	/** @return the attributes of the LDEVs defined in the given CUs */
	public Robj_interface_RJiLdevInfo[] getLdevInfo(Robj_interface_RJiCUIndex[] cus) throws RemoteException, SANRmiException
	{
		return mSession.getLdevInfo(cus);
	}

	/** @return the array's pools */
	public Robj_interface_POOLInfo[] getPoolInfo() throws RemoteException, SANRmiException
	{
		return mSession.getPoolInfo();
	}

	/** @return the nicknames of the array's LDEVs (LDEVs without one are left out) */
	public Robj_interface_LDEVNickname[] getLdevNicknames() throws RemoteException, SANRmiException
	{
		return mSession.getLdevNicknames();
	}

	/**
	 * Sets the nickname of an LDEV on the array.
	 *
	 * @param nickname the new nickname; "" removes it
	 */
	public void setLdevNickname(Robj_interface_RJiLDEVIndex ldev, String nickname) throws RemoteException, SANRmiException
	{
		mSession.setLdevNickname(ldev, nickname);
	}

	/**
	 * Sets the guard (access attribute) and the retention term of an LDEV on the array.
	 *
	 * @param guard guard bits: 0x01 protect, 0x02 read only, 0x40 not usable as a copy target; 0 read/write
	 * @param retentionTerm the retention term in minutes, -1 for unlimited
	 */
	public void setGuardRetention(Robj_interface_RJiLDEVIndex ldev, byte guard, int retentionTerm)
			throws RemoteException, SANRmiException
	{
		mSession.setGuardRetention(ldev, guard, retentionTerm);
	}

	/** @return the host groups of the port with the given number */
	public Robj_interface_PortHostGroupInfo[] getHostGroups(short portNo) throws RemoteException, SANRmiException
	{
		return mSession.getHostGroups(portNo);
	}

	/**
	 * Sends a generic request to the array.
	 *
	 * @param in a request object, e.g. Robj_interface_HUVMgetVirtualLDEVs_IN or Robj_interface_HUVMgetVDKCs_IN
	 * @return the matching answer object (..._OUT)
	 */
	public Object getCmnData(Object in) throws RemoteException, SANRmiException
	{
		return mSession.getCmnData(in);
	}

	/**
	 * Creates an empty value object of the array's class library, to be filled in and passed to the
	 * array.
	 *
	 * @param type which object to create
	 * @return a new object implementing the type's Robj interface
	 */
	public Object smisCreateHitachiRMIObj(creationObjects type) throws RemoteException, SANRmiException
	{
		return mSession.createRobj(type.robjType);
	}

	/** Logs off the array. Failures are logged, never thrown. */
	public void logOff()
	{
		try
		{
			mSession.logOff();
			mLogger.log(Level.INFO, "Logged off array {0}", mSerialNumber);
		}
		catch (RemoteException e)
		{
			mLogger.log(Level.WARNING, "Log-off from array " + mSerialNumber + " failed", e);
		}
	}

	@Override
	public String toString()
	{
		return "RMIObjectCache[" + mSerialNumber + "@localhost:" + mPort + "]";
	}
}
