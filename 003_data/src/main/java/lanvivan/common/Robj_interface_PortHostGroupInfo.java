package lanvivan.common;

/**
 * A host group of a port.
 */
public interface Robj_interface_PortHostGroupInfo extends java.io.Serializable
{
	/** @return the port name, e.g. "CL1-A" */
	String getVPortName();

	/** @return the host group number within the port */
	short getSHostGroupNo();

	/** @return the host group name */
	String getVHostGroupName();

	/** @return the host mode, e.g. 5 (VMS) or 7 (Tru64) */
	short getSHostMode();
}
