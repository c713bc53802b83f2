@echo off
start javaw -Dhttps.protocols=TLSv1 -cp lib\* com.ws.wbem.jserver.StartJWBEMServer %~dp0
