package lanvivan.common;

/**
 * Request for the virtual storage boxes (getCmnData).
 */
public interface Robj_interface_HUVMgetVDKCs_IN extends java.io.Serializable
{
}
