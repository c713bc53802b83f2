package lanvivan.serverux.data;

import java.io.Serializable;

/**
 * Represents the version of the server code
 */
public class RmiClassLibVersionSx implements Serializable
{
	/** IF version */
	public String strRmiIFVersion = "09_04_00";
	
	/** Class library version */
	public String strRmiClassVersion = "09_04_00.07.00";

	/** Code build */
	public String strIRev ="20180928.00";

	/** Copyright string */
	public String strCopyright = "All Rights Reserved. Copyright (C) 2015, 2020, Sample Corp.";

	/** Secondary copyright string */
	public String strCopyrightHP = "(C) Copyright 2015, 2020 Demo Vendor Co.";
}
