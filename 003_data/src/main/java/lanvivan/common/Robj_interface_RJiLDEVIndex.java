package lanvivan.common;

/**
 * Index of an LDEV: LDKC, CU and LDEV number.
 */
public interface Robj_interface_RJiLDEVIndex extends java.io.Serializable
{
	/** @return the LDKC number */
	short getSLDKC();

	/** @return the CU number */
	short getSCU();

	/** @return the LDEV number within the CU */
	short getSLDEV();

	/** sets the LDKC number */
	void setSLDKC(short ldkc);

	/** sets the CU number */
	void setSCU(short cu);

	/** sets the LDEV number */
	void setSLDEV(short ldev);
}
