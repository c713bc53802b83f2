/*
 * Command-line tool that does one of two things. It can invoke a suspend, stop, cancel or shutdown
 * method on the provider status CIM class over WBEM. Or it can check locally whether the server
 * process for this device is running and read its status file. The constructor parses options,
 * fills defaults for user, password and port, and builds the target object path. execOperation
 * then chooses the remote call or the local check, and its result becomes the process exit code.
 * Bad usage exits with -2, and a failed client initialization exits with -1.
 */
package com.elbelio.smi.client;

import com.elbelio.smi.cache.DeviceData;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.ws.utilities.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

import lanvivan.sn2.base.property.SJbaseSystemPropertiesManager;
import lanvivan.sn2.com.utility.SJcEnvUty;

public class SetProviderStatus
{
	private static final String CLASS_NAME = "HITACHI_ProviderStatusService";
	private static final String SUSPEND_METHOD_NAME = "SuspendService";
	private static final String CANCEL_METHOD_NAME = "CancelSuspendService";
	private static final String STOP_METHOD_NAME = "StopService";
	private static final String SHUTDOWN_METHOD_NAME = "ShutdownService";
	/**
	 * Enabled when the DEBUG environment variable is "true" in any case; it turns on diagnostic
	 * output to stderr.
	 */
	protected static Boolean DEBUG = false;
	
	/**
	 * Recognizes the server's main class name inside a process command line.
	 */
	private static Pattern regEx = Pattern.compile("com\\.ws\\.wbem\\.jserver\\.StartJWBEMServer");

	
	public static void main(String[] args)
	{
		int code = 1;
		
		try
		{
			String debugStr = System.getenv("DEBUG");
			DEBUG = null == debugStr ? false : new Boolean(debugStr);
			if (DEBUG) System.err.println("Debug: " + DEBUG);
			SetProviderStatus sps = new SetProviderStatus(args);
			code = sps.execOperation();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			if (DEBUG) System.err.println("execOperation returned: " + code);
		}
		
		// The exit code stays 1 if construction or the operation threw.
		System.exit(code);
	}
	
	/**
	 * An argument starting with "-" opens an option with an empty value; a later plain argument
	 * sets that option's value. For example, "-m stop -u admin" gives m=stop and u=admin, and
	 * "-ws" alone gives ws="". With "-m a b", the later value wins, so m=b.
	 */
	public static Map<String, String> parseCommandLine(String[] argv)
	{
		Map<String, String> ht = new Hashtable<>();
		String lastArg = null;
	
		for (String arg:argv)
		{
			String option = null;
			String value  = "";
			if (arg.startsWith("-") )
			{
				lastArg = option = arg.substring(1);
			}
			else
			{
				option = lastArg;
				value = arg;
			}
	
			// A plain argument before any option has no option name; it is reported and dropped,
			// since a Hashtable cannot take a null key.
			if (null == option || null == value)
			{
				System.out.print("invalid option or value ");
				System.out.println(option+" - "+value);
			}
			else
			{
				ht.put(option,  value);
			}
		}
		
		return ht;
	}
	
	private final Map<String, String> cli;
	private final Resources resources = new Resources(SetProviderStatus.class.getCanonicalName());
	private String method, scheme, host, namespace, port;
	private final CIMObjectPath providerStatusOP;
	private boolean getState = false;
	private boolean validate = false;

	public SetProviderStatus(String[] args) throws IOException
	{
		this.cli = parseCommandLine(args);
		// Must run before URL handling, because it fills the port that is used when the URL gives
		// none.
		checkCmdLine();
		
		String urlStr = cli.get("url");
		// With no -url, the tool targets the interop namespace over https on the loopback address.
		if (null == urlStr)
		{
			scheme = "https";
			host   = "127.0.0.1";
			namespace = "interop";
			port = cli.get("port");
		}
		else
		{
			URL url = null;

			try
			{
				url = new URL(urlStr);
			}
			catch (MalformedURLException e)
			{
				System.err.println("Specified URL is invalid: " + urlStr);
				throw e;
			}

			scheme = url.getProtocol();
			host   = url.getHost();
			namespace = url.getPath();
			int urlPort = url.getPort();
			// A URL without an explicit port falls back to the -port option or the discovered
			// default.
			port = -1 == urlPort ? cli.get("port") : Integer.toString(urlPort);
		}
				
		providerStatusOP = new CIMObjectPath(scheme, host, port, namespace, CLASS_NAME, null);
	}
	
	/**
	 * Leaves method, getState or validate set from -m. A missing or unknown -m prints usage, which
	 * exits the process.
	 */
	private void checkCmdLine()
	{
		if (null != cli.get("m"))
		{
			switch (cli.get("m").toUpperCase())
			{
			case "SUSPEND":	method = SUSPEND_METHOD_NAME;				break;
			case "STOP":	method = STOP_METHOD_NAME;					break;
			case "CANCEL":	method = CANCEL_METHOD_NAME;				break;
			// SHUTDOWN tries to replace the credentials. It runs before the empty defaults below,
			// so those defaults do not overwrite them.
			case "SHUTDOWN":method = SHUTDOWN_METHOD_NAME; useJSanSN2Tools(); break;
			case "GETSTATE":getState = true;                           break;
			case "VALIDATE":validate = true;                           break;
			default:                                          usage(); break;
			}
		}
		else
		{
			usage();
		}

		// Empty user and password keep connect from reading a missing entry.
		if (null == cli.get("u"))
		{
			cli.put("u", "");
		}

		if (null == cli.get("p"))
		{
			cli.put("p", "");
		}
		
		if (null == cli.get("port"))
		{
			try
			{
				cli.put("port", getPort());
			}
			catch(IOException e)
			{
				// 5989 is used when the configuration search itself fails.
				cli.put("port", "5989");
				if (DEBUG)
				{
					System.err.println("Unable to determine server port, using default");
					e.printStackTrace();
				}
			}
		}
	}
	
	private WBEMClient connect()
			throws MalformedURLException
	{
		UserPrincipal userPr = new UserPrincipal(cli.get("u"));
		PasswordCredential pwCred = new PasswordCredential(cli.get("p"));
		Subject subject = new Subject();
		subject.getPrincipals().add(userPr);
		subject.getPrivateCredentials().add(pwCred);
		WBEMClient cc  = null;

		try
		{
			// The transport comes from -ws and defaults to CIM-XML.
			String protocol = null == cli.get("ws") ? "CIM-XML" : cli.get("ws");
			cc = WBEMClientFactory.getClient(protocol);

			cc.initialize(providerStatusOP, subject, new Locale[] { Locale.ENGLISH });
		}
		catch (WBEMException e)
		{
			e.printStackTrace();
			System.out.println("Received error when trying to retrieve client handle");
			// Exits the process here, so this method does not return a null client after a failed
			// initialization.
			System.exit(-1);
		}
		return cc;
	}
	
	/**
	 * Remote methods yield the numeric value returned by the invoked method, or 1 otherwise. The
	 * local check yields 0 when no server is found, or 1 when one is. With getstate, "not running"
	 * becomes 2 and "running" becomes the status code from the status file.
	 */
	private int execOperation() throws IOException
	{
		int ret = 1;
			
		if (!validate && !getState)
		{
		    try (WBEMClient cc = connect())
		    {
	    		
		    	CIMArgument<?>[] inArgs  = new CIMArgument[0];
		    	CIMArgument<?>[] outArgs = new CIMArgument[1];

		    	Object cvResult = cc.invokeMethod(providerStatusOP, method, inArgs, outArgs);
		    	
		    	// A null or non-numeric result, or an exception from the call, leaves the exit
		    	// code at 1.
		    	if (null != cvResult && cvResult instanceof Number)
		    	{
		    		ret = ((Number) cvResult).intValue();
		    	}
		    	
		    	System.out.println(providerStatusOP.getObjectName() + "." + method + " "+resources.loadString("RETURNED")+" "+cvResult);
		    }
		    catch(Throwable e)
		    {
		    	e.printStackTrace();
		    }
		}
		else
		{
			ret = validateRunning();
			if (0 == ret && getState)
			{
				ret= 2;
			}
			else if(1 == ret && getState)
			{
				ret = getStatusInfo();
			}
		}
		
		return ret;
	}
	
	/**
	 * Walks the tree under the working directory with TCPPEFileFinder and reads its
	 * cim-xml.https.portnumber property. It uses 5989 when no file is found or the property is
	 * absent.
	 */
	private String getPort() throws IOException
	{
    	TCPPEFileFinder finder = new TCPPEFileFinder();
    	Files.walkFileTree(Paths.get("."), finder);
    	String tcpeFile = finder.getTcppeFile();
    	
    	String ret;

    	if (null != tcpeFile)
    	{
    		Properties tcpe = new Properties();
    		try (FileInputStream in = new FileInputStream(tcpeFile))
    		{
    			tcpe.load(in);
    		}
    		ret = tcpe.getProperty("cim-xml.https.portnumber", "5989");
    	}
    	else
    	{
    		ret = "5989";
    	}
    	
		return ret;
	}
	
	/**
	 * Reads the first line of jserver.status in the working directory. The line is expected to
	 * look like "<Status>(Detail Code <digits>)". Any missing file, unreadable line or malformed
	 * format yields -1.
	 */
	private int getStatusInfo()
	{
		File statusFile = new File("jserver.status");
		if (DEBUG) System.err.println("Examining " + statusFile.getAbsolutePath());
		int ret;
		
		if (statusFile.exists())
		{
			if (DEBUG) System.err.println("jserver.status exists");
			String statusLine = null;
			
			try(	BufferedReader in = new BufferedReader(new FileReader(statusFile))		)
			{
				if (DEBUG) System.err.println("Reading status line");
				statusLine = in.readLine();
				if (DEBUG) System.err.println("Read in: " + statusLine);
			}
			catch (IOException e)
			{
				System.err.printf(resources.loadString("FILE_EXCEPTION"), e);
				if (DEBUG) e.printStackTrace();
			}
		
			if (null != statusLine)
			{
				int parenIdx = statusLine.indexOf("(Detail Code ");
				// Requiring an index above 0 rejects a line whose status text is empty.
				if (parenIdx > 0)
				{
					String status = statusLine.substring(0, parenIdx);
					int spaceIdx = parenIdx + "(Detail Code ".length();
					// Uses the first ')' in the line, which must come after the start of the
					// detail code.
					parenIdx = statusLine.indexOf(')');
					if (spaceIdx > 0 && parenIdx > spaceIdx)
					{
						String dcStr = statusLine.substring(spaceIdx, parenIdx);
						ret = parseStatusValues(status, dcStr);
					}
					else
					{
						System.err.printf(resources.loadString("INVALID_DC_FORMAT"), statusLine);
						ret = -1;
					}
				}
				else
				{
					System.err.printf(resources.loadString("INVALID_FORMAT"), statusLine);
					ret = -1;
				}
			}
			else
			{
				System.err.printf(resources.loadString("INVALID_FORMAT"), statusLine);
				ret = -1;
			}
		}
		else
		{
			ret = -1;
		}
		
		return ret;
	}
	
	/**
	 * Finds the ProviderStatus constant whose name equals status, ignoring case, and puts its
	 * index in front of the detail digits. For example, index 2 with detail "05" gives "205",
	 * which is 205. Initializing returns only its index, and an unknown status returns 0.
	 */
	private int parseStatusValues(String status, String dcStr)
	{
		if (DEBUG) System.err.println("ParseStatusValue: " + status + ", " + dcStr);
		int ret;
		ProviderStatusUtils.ProviderStatus[] values = ProviderStatusUtils.ProviderStatus.values();
		
		int x;
		for(x=0; x<values.length; x++)
		{
			if (values[x].name().equalsIgnoreCase(status)) break;
		}
		
		if (x < values.length)
		{
			StringBuilder statusStr = new StringBuilder(Integer.toString(x));
			if (values[x] != ProviderStatusUtils.ProviderStatus.Initializing)
			{
				statusStr.append(dcStr);
			}
			ret = Integer.parseInt(statusStr.toString());
		}
		else
		{
			ret = 0;
		}
		
		return ret;
	}
	
	/**
	 * Prints the option help and ends the process with exit code -2.
	 */
	private void usage()
	{
		System.out.println(resources.loadString("INVALID_CMD_LINE"));
		System.out.println(resources.loadString("OPTIONS"));
		System.out.println("\t-u "+resources.loadString("USER"));
		System.out.println("\t-p "+resources.loadString("PWD"));
		System.out.println("\t-m "+resources.loadString("MTHD"));
		System.out.println("\t-port "+resources.loadString("PORT"));
		System.out.println();
		System.out.println(resources.loadString("EXAMPLE2"));
		System.exit(-2);
	}
	
	/**
	 * Loads system properties for the current directory and initializes the SN2 properties
	 * manager, then takes the management user name and password as the credentials. A missing
	 * class from these libraries is tolerated, and the -u and -p values are then kept.
	 */
	private void useJSanSN2Tools()
	{
		try
		{
			Path currentRelativePath = Paths.get("");
			String currentDir = currentRelativePath.toAbsolutePath().toString();
			DeviceData.setSystemProperties(currentDir);
			SJbaseSystemPropertiesManager clsEnv = null;
	
			try
			{
				clsEnv = new SJbaseSystemPropertiesManager();
				clsEnv.initialize(0);
			}
			catch (NoClassDefFoundError d)
			{
				if (DEBUG) System.err.println("Unable to get SN2 data. Maybe running remotely, skipping");
			}

			cli.put("u", SJcEnvUty.getManageUserName());
			cli.put("p", SJcEnvUty.getManagePassword());
		}
		catch (NoClassDefFoundError d)
		{
			if (DEBUG) d.printStackTrace();
		}
	}
	
	/**
	 * Lists the command lines of javaw.exe processes through wmic, a Windows tool. The server
	 * counts as running only if a line names the server main class and also contains the -sdir or
	 * -ldir value. Reading stops at the first such line.
	 */
	private int validateRunning()
			throws IOException
	{
		int ret = 0;
		if (DEBUG) System.err.println("Validating if server is running via wmic.exe");
		Process p = Runtime.getRuntime().exec("wmic process where (name=\"javaw.exe\") get commandline");
		try(BufferedReader bri = new BufferedReader(new InputStreamReader(p.getInputStream())))
		{
			String line;

			while (0 == ret && null != (line = bri.readLine()))
			{
				Matcher matcher = regEx.matcher(line);
				if (matcher.find())
				{

					if (DEBUG)
					{
						System.err.println("Found running javaw process: " + line);
						System.err.println("Checking device dir" + System.lineSeparator() +
										   "sdir: " + cli.get("sdir") + System.lineSeparator() +
										   "ldir: " + cli.get("ldir"));
					}
					
					if (line.contains(cli.get("sdir")) || line.contains(cli.get("ldir")))
					{
						if (DEBUG) System.err.println("javaw process matches this device");
						ret = 1;
					}
					else
					{
						if (DEBUG) System.err.println("javaw process does not match this device");
					}
				}
			}
		}
		
		if (DEBUG) System.err.println("Found " + (0 == ret ? "no " : "") + "running J Server for this device.");
		return ret;
	}
}
