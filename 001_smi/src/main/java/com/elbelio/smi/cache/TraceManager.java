/*
 * Sets up the named java.util.logging Logger to write to a rotating set of log files. The
 * directory, file count, size limit and level come from JServerTraceProperties. Parent handlers
 * are switched off, so records go only to these files. Setup happens in the constructor, and any
 * Exception it throws is swallowed. If the FileHandler cannot be created, the logger is left with
 * parent handlers off and no file handler attached.
 */
package com.elbelio.smi.cache;

import com.ws.wbem.jserver.JServerTraceProperties;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceManager
{
    private static final Integer NUMFILES=10;
    private static final Integer FILESIZE=256*1000;
    private static final String LOGEXT =".log";

	TraceManager(String loggerName, String logFileNamePrefix)
	{
		try
		{
            FileHandler  mLogFileHandle;

            String pDir = JServerTraceProperties.getLogFileDirectory();
            String pNumFiles = JServerTraceProperties.getNumberOfLogs();
            String pFileSize = JServerTraceProperties.getMaxLogFileSize();

            Level pLevel = JServerTraceProperties.getLogLevel();

            // Defaults of 10 files of 256000 bytes apply when a property is absent or is not a
            // valid integer, because the parse failures below are ignored.
            int numFiles = NUMFILES;
            int fileSize = FILESIZE;

            if (null != pNumFiles)
            {
                try
                {
                    numFiles= new Integer(pNumFiles);
                }
                catch(Throwable t)
                {

                }
            }

            if (null != pFileSize)
            {
                try {
                    fileSize = new Integer(pFileSize);
                }
                catch(Throwable t)
                {

                }
            }

			Logger mLog = Logger.getLogger(loggerName);
            mLog.setUseParentHandlers(false);

            String dir;
            if (null != pDir)
            {
                // Adds a separator only when one is missing, so "logs" and "logs/" both become
                // "logs/". With no directory set, the files are created relative to the working
                // directory.
                if (pDir.endsWith(File.separator))
                {
                    dir = pDir;
                }
                else
                {
                    dir=pDir+File.separator;
                }
            }
            else
            {
                dir = "";
            }

            // FileHandler replaces %g with the rotation generation, so a prefix of "trace" yields
            // trace0.log, trace1.log and so on up to numFiles-1.
            String fileName = dir+logFileNamePrefix+"%g"+LOGEXT;
            mLogFileHandle = new FileHandler(fileName, fileSize, numFiles);

            if (null != pLevel)
            {
                mLog.setLevel(pLevel);
            }
            else
            {
                mLog.setLevel(Level.INFO);
            }

            mLogFileHandle.setFormatter(new HitachiTraceFormatter());

            mLog.addHandler(mLogFileHandle);
        }
		catch (Exception e)
		{
			
		}
	}
}
