package com.elbelio.smi.cache;

/**
 * The model of a storage system as the array reports it.
 */
public interface ModelInfo
{
	/** The array's product ID, such as "HM850S1". */
	String getProductID();
}
