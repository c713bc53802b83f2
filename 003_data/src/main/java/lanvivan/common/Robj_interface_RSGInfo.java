package lanvivan.common;

/**
 * A resource group and the resources assigned to it.
 */
public interface Robj_interface_RSGInfo extends Robj_interface_RSGIndex
{
	/** @return the resource group name */
	String getVRsgName();

	/** @return the names of the ports in the group */
	String[] getVPorts();

	/** @return the host groups in the group, each as PORT.NUMBER, e.g. "CL3-A.0" */
	String[] getVHostGroups();

	/** @return the LDEVs in the group */
	Robj_interface_RJiLDEVIndex[] getRobjLdevs();
}
