package com.elbelio.smi.common;

import com.ws.wbem.jserver.JServerProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * This class holds the utilities for changing/reading the current status
 * of the provider and convert the status strings into native values
 */
public final class ProviderStatusUtils {
	
	/**
	 *  Status file name
	 */
	public static final String JSERVER_STATUS = "jserver.status";
	
	/**
	 * String for closing ')'
	 */
	public static final char CLOSE_PAREN = ')';
	/**
	 * String for detail code
	 */
	public static final String DETAIL_CODE = "(Detail Code ";
	
	/** 
	* These are detail codes that assist in identifying/rectifying an issue
	* with the provider.
	*/
	public enum ProviderStatusDetailCode {
		/**No detail code for provider state
		*/
		NONE(0),
		/**The RMI and/or HTTP(S) server port(s) are in use.
		*/
		PORTINUSE(1),
		/** On Startup the cache creation failed
		*/
		CACHEFAILED(2),
		/**On start up required files are missing
		*/
		MISSINGFILE(3),
		/**
		 * On start up if a user/password is not valid or it failed authentication
		 */
		BADUSERPWD(4),
		/**Timeout
		*/
		TIMEOUT(5),
		/**Jobs are running
		*/
		JOBSRUNNING(6),
		/**Unexpected error
		*/
		UNEXPECTED(7),
		/**RMI server is not available
		*/
		RMI_SERVER_UNAVAILABLE(8),
		/**Provider does not have credentials
		*/
		CREDENTIALS(9);
		
		/**Internal value of the detail code
		*/
		int value;
		
		/**
		 * Value for enum
		 * @param value
		 */
		ProviderStatusDetailCode(int value){this.value=value;}
		
		/**
		 * Get the value of the detail code
		 * @return the value 
		 */
		int getValue(){return value;}
	}
	
	/** These are states that can influence the provider's operation(s)
	*/
	public enum ProviderStatus {
		/**The provider is open for read/write requests
		*/
		Ready, 
		/**provider is starting up and not yet available for read/write requests 
		*/
		Initializing, 
		/**
		 * SMIS Provider Stopped or is in the process of stopping.
		*/
		Stopped, 
		/**Provider is not usable, either starting up or has encountered a problem
		*/
		Suspended,
		/**
		 * Provider is okay but has encountered a problem. 
		 */
		Warning
	}
	
	/**
	 * Parse a string into a ProviderStatus
	 * @param status - The status string to be parsed
	 * @return a ProviderStatus
	 * @throws WBEMException if a null is passed in or the string is not in range
	 */
	public static ProviderStatus convertString2Status(final String status) throws WBEMException {
		if (null == status) throw new WBEMException("Parameter 'status' can not be null");
		final ProviderStatus ret;
		// Text from the first "(" onward is dropped. For example "Ready(Detail Code 00)" gives
		// "Ready". Matching ignores case but does not trim, so "Ready (Detail Code 00)" is
		// rejected.
		final int idx = status.indexOf("(");
		final String tStatus = -1 == idx ? status : status.substring(0,idx); //Check for Detail Code and strip if present
		if (ProviderStatus.Initializing.toString().equalsIgnoreCase(tStatus)) ret = ProviderStatus.Initializing;
		else
		if (ProviderStatus.Ready.toString().equalsIgnoreCase(tStatus)) ret = ProviderStatus.Ready;
		else
		if (ProviderStatus.Stopped.toString().equalsIgnoreCase(tStatus)) ret = ProviderStatus.Stopped;
		else
		if (ProviderStatus.Suspended.toString().equalsIgnoreCase(tStatus)) ret = ProviderStatus.Suspended;
		else
		if (ProviderStatus.Warning.toString().equalsIgnoreCase(tStatus)) ret = ProviderStatus.Warning;
		else throw new WBEMException("Passed in status(" + status + ") is not valid");
		return ret;
	}

	/**
	 * Get the current status from the jserver.status file
	 * @return the current status 
	 * @throws WBEMException if a read error occurs 
	 */
	public static synchronized String getCurrentStatus() throws WBEMException  {
		// Unlike the properties files, a separator is inserted here.
		final String statusFileName = JServerProperties.getPropertiesDirectory() + File.separator + ProviderStatusUtils.JSERVER_STATUS;
		final File statusFile = new File(statusFileName);
		if (statusFile.exists()) {
			try (BufferedReader fileRdr = new BufferedReader(new FileReader(statusFile))) {
				// Only the first line is read, with surrounding whitespace trimmed.
				final String line = fileRdr.readLine();
				if (null == line)  throw new WBEMException(statusFileName + " exists but contains no data");
				return  line.trim();
			} catch (final IOException e) {
				throw new WBEMException(statusFileName + " exists but can not be opened or read");
			}
		} else  throw new WBEMException(statusFileName + " does not exist");
	}
	
	/**
	 * Get the current status as a ProviderStatus enum
	 * @return the current status
	 * @throws WBEMException
	 */
	public static ProviderStatus getCurrentStatusEnum() throws WBEMException  { 
		final String status = ProviderStatusUtils.getCurrentStatus();
		return ProviderStatusUtils.convertString2Status(status);
	}

	/**
	 * Using the state and/or detail code set the status of the provider
	 * 
	 * @param newStatus - The state to set
	 * @param detailCode - The detail code for certain states
	 * @return success is true, false if failure 
	 */
	public static synchronized boolean setProviderStatus(final ProviderStatus newStatus, final ProviderStatusDetailCode detailCode) {
		// Both status methods are synchronized on the class, so the check of the current state and
		// the write cannot interleave within this JVM.
		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		boolean status = true;
		logger.log(Level.FINE,"Attempting to change status to {0}({1})", new Object[] {newStatus, detailCode});
		try {
			// Suspended is sticky: only Ready, Stopped or Initializing may replace it. For example
			// Suspended to Warning returns false and leaves the file untouched.
			if (ProviderStatus.Suspended == getCurrentStatusEnum() && //Only if suspended and the new status != Ready and !=Stopped and  != Initializing
							ProviderStatus.Ready != newStatus && ProviderStatus.Stopped != newStatus && ProviderStatus.Initializing != newStatus) {
				logger.log(Level.FINE, "Provider suspended, status can not be changed: {0} {1}",new Object[]{newStatus, (null != detailCode) ? detailCode:""});
				status  = false;
			}
		}
		catch (WBEMException ex) {
				// A missing or unreadable status file does not block the write, so the file is
				// created or overwritten anyway.
				if (ProviderStatus.Initializing != newStatus ) logger.log(Level.WARNING, "Unable to determine current status of provider", ex);
				else logger.log(Level.INFO, "Server initializing and status file doesn't exist. This is probably ok");
		}
		if (status) {
			final String statusFileName = JServerProperties.getPropertiesDirectory() + File.separator + ProviderStatusUtils.JSERVER_STATUS;
			final StringBuilder sb = new StringBuilder(newStatus.toString());
			// For example Warning with PORTINUSE gives "Warning(Detail Code 01)", and a null code
			// gives "(Detail Code 00)". convertString2Status strips the part from "(" when reading
			// it back.
			sb.append(ProviderStatusUtils.DETAIL_CODE).append(String.format("%02d", (null == detailCode) ? ProviderStatusDetailCode.NONE.getValue() : detailCode.getValue())).append(ProviderStatusUtils.CLOSE_PAREN);
			logger.log(Level.FINE,"Updating {0} with satus: {1}", new Object[]{statusFileName, sb});
			final File statusFile = new File(statusFileName);
			// FileWriter truncates the file, so it always holds exactly one line with no line
			// terminator.
			try (BufferedWriter fileWrtr = new BufferedWriter(new FileWriter(statusFile))) {
					fileWrtr.write(sb.toString());
					logger.log(Level.FINE,"Done writing to {0}", statusFileName);
					status = true;
			} catch (Throwable e) {
				status = false;
				logger.log(Level.SEVERE, "Error creating/writing to " + statusFileName, e);
			}
		}
		return status;
	}

}
