package com.ws.wbem.profiles.dmtf.indications;

/**
 * The CIM_TLSSettingData provider of HITACHI_CIMXMLSettingData, the TLS settings of the server's
 * CIM-XML adapter (the CIM_ObjectManagerAdapter named "CIM-XML"), which SetEnabledCipherSuites
 * restarts.
 */
public class CIMXMLSettingDataProvider extends TLSSettingDataProvider
{
  public CIMXMLSettingDataProvider()
  {
    super("CIM-XML");
  }
}
