package lanvivan.common;

/**
 * Index of a CU (control unit) within an LDKC.
 */
public interface Robj_interface_RJiCUIndex extends java.io.Serializable
{
	/** @return the LDKC number */
	short getSLDKC();

	/** @return the CU number */
	short getSCU();

	/** sets the LDKC number */
	void setSLDKC(short ldkc);

	/** sets the CU number */
	void setSCU(short cu);
}
