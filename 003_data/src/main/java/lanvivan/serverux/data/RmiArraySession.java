package lanvivan.serverux.data;

import java.rmi.Remote;
import java.rmi.RemoteException;

import lanvivan.common.Robj_interface_ISCSIPortInfo;
import lanvivan.common.Robj_interface_LDEVNickname;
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

/**
 * A logged-on session with the array: its identity, its configuration version tree
 * and the records the management client reads. Ends with {@link #logOff()}.
 */
public interface RmiArraySession extends Remote
{
	/** Ends the session; the session object is unusable afterwards. */
	void logOff() throws RemoteException;

	/** @return the array's serial number */
	String getSerialNumber() throws RemoteException;

	/** @return the storage type (model) string, e.g. "Raid700" or "HM800 (M Model)" */
	String getStorageType() throws RemoteException;

	/** @return true if the array is sold under the vendor's (OEM) label */
	boolean isVendor() throws RemoteException;

	/** @return the version of the array's RMI class library */
	RmiClassLibVersionSx getRmiClassLibVersion() throws RemoteException;

	/**
	 * @param branchName the configuration branch, e.g. "BASIC", "NICKNAME", "LOCAL_COPY", "POOL"
	 * @return the root node of the branch's version tree
	 * @throws SANRmiException if the array has no such branch
	 */
	Robj_interface_VerLeaf getConfVersion(String branchName) throws RemoteException, SANRmiException;

	/**
	 * Creates an empty value object to be filled in and passed back to the array.
	 *
	 * @param robjType a lanvivan.common Robj interface
	 * @return a new object implementing it
	 * @throws SANRmiException if the array has no such object
	 */
	Object createRobj(Class<?> robjType) throws RemoteException, SANRmiException;

	/**
	 * Answers a generic request object (e.g. the virtual LDEV or virtual DKC request) with the
	 * matching answer object.
	 *
	 * @param in the request
	 * @return the answer
	 * @throws SANRmiException if the request is not supported
	 */
	Object getCmnData(Object in) throws RemoteException, SANRmiException;

	/** @return the array's logical DKCs */
	Robj_interface_RJiLDKCIndex[] getLDKCIndex() throws RemoteException, SANRmiException;

	/**
	 * @param ldkcs the logical DKCs to look in
	 * @return the CUs of those DKCs
	 */
	Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcs) throws RemoteException, SANRmiException;

	/**
	 * @param cus the CUs to look in
	 * @return the defined LDEVs of those CUs
	 */
	Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex[] cus) throws RemoteException, SANRmiException;

	/**
	 * Reads the guard retention terms of the CUs selected by a bitmap.
	 *
	 * @param ldkc the logical DKC
	 * @param cuBitmap 256 bits, one per CU number, most significant bit of element 0 first
	 * @return one entry per selected existing CU, in CU order
	 */
	Robj_interface_ODGDgetGuardRetention[] getGuardRetention(byte ldkc, int[] cuBitmap)
			throws RemoteException, SANRmiException;

	/** @return the locations of the array's MP blades */
	Robj_interface_RJiMpbladeInfo[] getMPBladeLocation() throws RemoteException, SANRmiException;

	/** @return the array's physical drives, in drive number order */
	Robj_interface_RJiPdevInfo[] getPdevInfo() throws RemoteException, SANRmiException;

	/** @return the array's LUSEs */
	Robj_interface_RJiLuseInfo[] getLuseInfo() throws RemoteException, SANRmiException;

	/** @return the nicknames of the array's pools (pools without one are left out) */
	Robj_interface_POOLNickname[] getPoolNicknames() throws RemoteException, SANRmiException;

	/**
	 * @param ldevs the LDEVs to look for
	 * @return the local-copy pairs that have one of the LDEVs as primary or secondary volume
	 */
	Robj_interface_SIPairInfo[] getPairInfo(Robj_interface_RJiLDEVIndex[] ldevs) throws RemoteException, SANRmiException;

	/** @return the array's iSCSI target ports */
	Robj_interface_ISCSIPortInfo[] getISCSIPortInfo() throws RemoteException, SANRmiException;

	/** @return the array's resource groups, in id order */
	Robj_interface_RSGInfo[] getResourceGroups() throws RemoteException, SANRmiException;

	/**
	 * @param cus the CUs to look in
	 * @return the attributes of the defined LDEVs of those CUs, in address order
	 */
	Robj_interface_RJiLdevInfo[] getLdevInfo(Robj_interface_RJiCUIndex[] cus) throws RemoteException, SANRmiException;

	/** @return the array's pools, in id order */
	Robj_interface_POOLInfo[] getPoolInfo() throws RemoteException, SANRmiException;

	/** @return the nicknames of the array's LDEVs (LDEVs without one are left out) */
	Robj_interface_LDEVNickname[] getLdevNicknames() throws RemoteException, SANRmiException;

	/**
	 * Sets the nickname of an LDEV.
	 *
	 * @param ldev the LDEV
	 * @param nickname the new nickname; "" removes it
	 * @throws SANRmiException if there is no such LDEV
	 */
	void setLdevNickname(Robj_interface_RJiLDEVIndex ldev, String nickname) throws RemoteException, SANRmiException;

	/**
	 * Sets the guard (access attribute) and the retention term of an LDEV.
	 *
	 * @param ldev the LDEV
	 * @param guard guard bits: 0x01 protect, 0x02 read only, 0x40 not usable as a copy target; 0 read/write
	 * @param retentionTerm the retention term in minutes, -1 for unlimited
	 * @throws SANRmiException if there is no such LDEV
	 */
	void setGuardRetention(Robj_interface_RJiLDEVIndex ldev, byte guard, int retentionTerm) throws RemoteException, SANRmiException;

	/**
	 * @param portNo a port number
	 * @return the host groups of that port, in host group number order
	 */
	Robj_interface_PortHostGroupInfo[] getHostGroups(short portNo) throws RemoteException, SANRmiException;
}
