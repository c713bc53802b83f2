@echo off
rem Starts the WBEM server stand-in in this directory. JSERVER_CLASSPATH holds the built jars.
cd /d "%~dp0"
java -Dhttps.protocols=TLSv1.2 -cp "%JSERVER_CLASSPATH%" com.ws.wbem.jserver.StartJWBEMServer "%CD%"
