package lanvivan.common;

/**
 * An iSCSI target port.
 */
public interface Robj_interface_ISCSIPortInfo extends java.io.Serializable
{
	/** @return the port name, e.g. "CL3-A" */
	String getVPortName();

	/** @return the port's iSCSI name */
	String getVIscsiName();

	/** @return the TCP port number the port listens on */
	int getITcpPort();
}
