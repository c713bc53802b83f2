package lanvivan.common;

/**
 * A host group of a port.
 */
public interface Robj_interface_PortHostGroupInfo extends java.io.Serializable
{
	/** @return the host mode, e.g. 5 (VMS) or 7 (Tru64) */
	short getSHostMode();
}
