package com.ws.wbem.profiles.dmtf.indications;

/**
 * The CIM_TLSSettingData provider of HITACHI_CIMXMLSettingData, the TLS settings of the server's
 * CIM-XML adapter (the CIM_ObjectManagerAdapter named "CIM-XML"), which SetEnabledCipherSuites
 * restarts.
 */
public class CIMXMLSettingDataProvider extends TLSSettingDataProvider
{
  /** The Name of the CIM-XML CIM_ObjectManagerAdapter instance. */
  private static final String CIMXML_ADAPTER_NAME = "CIM-XML";

  public CIMXMLSettingDataProvider()
  {
    super(CIMXML_ADAPTER_NAME);
  }
}
