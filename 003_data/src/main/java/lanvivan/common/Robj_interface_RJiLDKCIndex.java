package lanvivan.common;

/**
 * Index of a logical DKC.
 */
public interface Robj_interface_RJiLDKCIndex extends java.io.Serializable
{
	/** @return the LDKC number */
	short getSLDKC();
}
