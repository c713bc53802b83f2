/*
 * Stand-in for the WBEM server (host program): the server itself. It keeps its instances in an
 * in-memory repository, hosts the registered providers, services and event service, and takes
 * requests from its console (stdin) and from the WBEMClient stand-in over a local socket.
 */
package com.ws.wbem.jserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import org.wbemservices.wbem.repository.PSRlogImpl;

/**
 * The server. Started on a server directory (argument; default the working directory), it reads
 * {@value JServerProperties#FILE_NAME}, the class hierarchy classes.properties, the ports
 * in tcppe.properties and the registration registration.properties:
 * <pre>
 * EventService=fqcn            the JServerEventService (optional)
 * Services=fqcn[,fqcn...]      JServerServices, initialized in this order, closed in reverse
 * Provider.ClassName=fqcn      the JServerProvider of that CIM class
 * </pre>
 * Classes that are not on the class path are logged and skipped. An operation on a class with a
 * registered provider goes to that provider (an enumeration also to the providers of the
 * subclasses), other operations go to the repository.
 */
public class StartJWBEMServer implements WBEMServer
{
    static final String PRINCIPAL = "javax.wbem.provider.Principal";
    static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

    private final CIMRepository mRepository = new CIMRepository();
    private final RepositoryProvider mRepositoryProvider = new RepositoryProvider(mRepository);
    private final Map<String, JServerProvider> mProviders = new LinkedHashMap<>();
    private final List<JServerService> mServices = new ArrayList<>();
    private final ServerHandle mHandle = new ServerHandle(this);
    private final ServerConsole mConsole = new ServerConsole(this);
    private final ThreadLocal<String> mPrincipal = new ThreadLocal<>();
    private final Properties mPorts = new Properties();
    private JServerEventService mEventService;
    private ClientListener mListener;
    private FileHandler mTraceHandler;
    private boolean mStopped;
    private boolean mExitOnShutdown;

    /** Starts the server on the directory given as first argument and reads requests from stdin. */
    public static void main(String[] args) throws Exception
    {
        StartJWBEMServer server = start(new File(args.length > 0 ? args[0] : "."));
        server.mExitOnShutdown = true;
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "JServerShutdown"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !server.isStopped() && null != (line = in.readLine());) {
            System.out.print(server.execute(line));
            System.out.flush();
        }
        server.shutdown();
    }

    /**
     * Starts a server in this process on the given server directory: reads the settings, builds
     * the repository and starts the registered providers, event service and services.
     */
    public static StartJWBEMServer start(File dir) throws IOException, WBEMException
    {
        dir = dir.getAbsoluteFile().toPath().normalize().toFile();
        JServerProperties.load(dir);
        StartJWBEMServer server = new StartJWBEMServer();
        server.setUpTrace();
        server.mRepository.loadClassHierarchy(new File(dir, "classes.properties"));
        try (InputStream in = new FileInputStream(new File(dir, "tcppe.properties"))) {
            server.mPorts.load(in);
        }
        server.addBuiltInInstances();
        PSRlogImpl.setRepository(server.mRepository);
        String backupDir = JServerProperties.getIndicationBackupDir();
        if (null != backupDir) {
            new File(backupDir).mkdirs();
        }
        server.register(new File(dir, "registration.properties"));
        mLogger.info("Server started in " + dir);
        return server;
    }

    private void setUpTrace() throws IOException
    {
        String dir = JServerTraceProperties.getLogFileDirectory();
        dir = null == dir ? JServerProperties.getServerDirectory().getPath() : dir;
        new File(dir).mkdirs();
        Level level = JServerTraceProperties.getLogLevel();
        mLogger.setLevel(null == level ? Level.INFO : level);
        mTraceHandler = new FileHandler(new File(dir, "JServer%g.log").getPath(), 1000000, 2, true);
        mTraceHandler.setFormatter(new SimpleFormatter());
        mLogger.addHandler(mTraceHandler);
    }

    /** The object manager, namespaces, CIM-XML adapter with its TLS settings, and HTTP/HTTPS endpoints. */
    private void addBuiltInInstances() throws WBEMException
    {
        String interop = JServerProperties.getInteropNamespace();
        String om = JServerSettings.replaceSchemaClassName("WS_ObjectManager");
        mRepository.createInstance(instance(interop, om, systemKeys(om, "ObjectManager",
                str("Version", JServerProperties.get("objectmanager.version", null)),
                str("Build", JServerProperties.get("objectmanager.build", null)), u16("EnabledState", 2))));
        for (String ns : new String[] {interop, JServerProperties.getImplementationNamespace()}) {
            mRepository.createInstance(instance(interop, "CIM_Namespace", systemKeys("CIM_Namespace", ns,
                    key("ObjectManagerCreationClassName", om), key("ObjectManagerName", "ObjectManager"))));
        }
        mRepository.createInstance(instance(interop, "CIM_ObjectManagerAdapter",
                systemKeys("CIM_ObjectManagerAdapter", "CIM-XML", u16("AdapterType", 2), u16("EnabledState", 2))));
        String tls = JServerSettings.replaceSchemaClassName("WS_CIMXMLSettingData");
        mRepository.createInstance(instance(interop, tls, key("InstanceID", tls), str("ElementName", "CIM-XML TLS settings")));
        mRepository.createInstance(instance(interop, "CIM_TCPProtocolEndpoint", systemKeys("CIM_TCPProtocolEndpoint",
                "CIM-XML HTTP", u16("ProtocolIFType", 4204), port("cim-xml.http.portnumber", "5988"),
                u16("EnabledState", 2), u16("EnabledDefault", 2))));
        mRepository.createInstance(instance(interop, "CIM_TCPProtocolEndpoint", systemKeys("CIM_TCPProtocolEndpoint",
                "CIM-XML HTTPS", u16("ProtocolIFType", 1), str("OtherTypeDescription", "HTTPS"),
                port("cim-xml.https.portnumber", "5989"), u16("EnabledState", 2), u16("EnabledDefault", 2))));
    }

    private CIMProperty<?> port(String key, String def)
    {
        return new CIMProperty<>("PortNumber", CIMDataType.UINT32_T,
                new UnsignedInteger32(mPorts.getProperty(key, def).trim()), false);
    }

    /** The DMTF keys of an element hosted by this system, followed by the other properties. */
    static CIMProperty<?>[] systemKeys(String className, String name, CIMProperty<?>... others)
    {
        List<CIMProperty<?>> props = new ArrayList<>(List.of(key("SystemCreationClassName", "CIM_ComputerSystem"),
                key("SystemName", JServerProperties.getServerHost()), key("CreationClassName", className),
                key("Name", name)));
        props.addAll(List.of(others));
        return props.toArray(new CIMProperty<?>[0]);
    }

    /** An instance whose path holds the namespace, the class and the key properties. */
    public static CIMInstance instance(String namespace, String className, CIMProperty<?>... props)
    {
        List<CIMProperty<?>> keys = new ArrayList<>();
        for (CIMProperty<?> p : props) {
            if (p.isKey()) {
                keys.add(p);
            }
        }
        return new CIMInstance(new CIMObjectPath(null, null, null, namespace, className,
                keys.toArray(new CIMProperty<?>[0])), props);
    }

    public static CIMProperty<String> key(String name, String value)
    {
        return new CIMProperty<>(name, CIMDataType.STRING_T, value, true);
    }

    public static CIMProperty<String> str(String name, String value)
    {
        return new CIMProperty<>(name, CIMDataType.STRING_T, value, false);
    }

    public static CIMProperty<UnsignedInteger16> u16(String name, int value)
    {
        return new CIMProperty<>(name, CIMDataType.UINT16_T, new UnsignedInteger16(value), false);
    }

    private Object create(String fqcn)
    {
        try {
            return Class.forName(fqcn.trim()).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            mLogger.warning("Registered class not found, skipped: " + fqcn + " (" + e + ")");
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Cannot create registered class " + fqcn, e);
        }
        return null;
    }

    /** Creates and starts what the registration names: providers, then event service, then services. */
    private void register(File file) throws IOException
    {
        Properties reg = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            reg.load(in);
        }
        for (String name : reg.stringPropertyNames()) {
            if (name.startsWith("Provider.")) {
                Object p = create(reg.getProperty(name));
                if (p instanceof JServerProvider) {
                    mProviders.put(name.substring(9).toLowerCase(), (JServerProvider) p);
                }
            }
        }
        for (JServerProvider p : mProviders.values()) {
            try {
                p.initialize(mHandle);
            } catch (RuntimeException e) {
                mLogger.log(Level.SEVERE, "Provider " + p.getClass().getName() + " failed to initialize", e);
            }
        }
        String es = reg.getProperty("EventService", "").trim();
        Object eventService = es.isEmpty() ? null : create(es);
        if (eventService instanceof JServerEventService) {
            mEventService = (JServerEventService) eventService;
        }
        if (null != mEventService) {
            mEventService.initialize(this, mHandle, mLogger);
        }
        String port = mPorts.getProperty("cim-xml.https.portnumber", "5989").trim();
        try {
            mListener = new ClientListener(this, Integer.parseInt(port));
        } catch (IOException e) {
            mLogger.log(Level.SEVERE, "Cannot listen on port " + port, e);
        }
        for (String s : reg.getProperty("Services", "").split(",")) {
            Object service = s.trim().isEmpty() ? null : create(s);
            if (service instanceof JServerService) {
                mServices.add((JServerService) service);
                try {
                    ((JServerService) service).initialize(this, mHandle, mLogger);
                } catch (RuntimeException e) {
                    mLogger.log(Level.SEVERE, "Service " + s.trim() + " failed to initialize", e);
                }
            }
        }
    }

    @Override
    public JServerProvider getProvider(String className)
    {
        return null == className ? null : mProviders.get(className.toLowerCase());
    }

    private JServerProvider providerFor(String className)
    {
        JServerProvider p = getProvider(className);
        return null == p ? mRepositoryProvider : p;
    }

    /** Runs one console line and returns what it prints. */
    public String execute(String line)
    {
        return mConsole.execute(line);
    }

    public synchronized boolean isStopped()
    {
        return mStopped;
    }

    /** Closes the services in reverse order, then the event service, and stops listening. */
    public synchronized void stop()
    {
        if (mStopped) {
            return;
        }
        mStopped = true;
        mLogger.info("Server shutting down");
        if (null != mListener) {
            mListener.close();
        }
        for (int i = mServices.size() - 1; i >= 0; i--) {
            try {
                mServices.get(i).close();
            } catch (Throwable e) {
                mLogger.log(Level.WARNING, "Closing service failed", e);
            }
        }
        if (null != mEventService) {
            mEventService.close();
        }
        mLogger.info("Server stopped");
        mLogger.removeHandler(mTraceHandler);
        mTraceHandler.close();
    }

    /** Stops the server; when it runs as its own program, also ends the process. */
    @Override
    public void shutdown()
    {
        stop();
        if (mExitOnShutdown) {
            System.exit(0);
        }
    }

    /** The user on whose behalf the current thread works: the client's user, else the OS user. */
    String getPrincipal()
    {
        String user = mPrincipal.get();
        return null == user ? System.getProperty("user.name") : user;
    }

    /** Invokes a method on behalf of a client user (the socket requests). */
    Object invokeMethodAs(String user, CIMObjectPath path, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException
    {
        mPrincipal.set(user);
        try {
            return invokeMethod(path, methodName, inArgs, outArgs);
        } finally {
            mPrincipal.remove();
        }
    }

    /** The path's namespace, or the default one for its class when it has none. */
    CIMObjectPath withNamespace(CIMObjectPath path)
    {
        if (null != path.getNamespace()) {
            return path;
        }
        String ns = JServerProperties.getImplementationNamespace();
        for (String root : JServerProperties.get("interop.classes", "").split(",")) {
            if (!root.trim().isEmpty() && mRepository.isA(path.getObjectName(), root.trim())) {
                ns = JServerProperties.getInteropNamespace();
            }
        }
        return new CIMObjectPath(path.getScheme(), path.getHost(), path.getPort(), ns, path.getObjectName(),
                path.getKeys());
    }

    /** The instances of the path's class and its subclasses, each class served by its provider or the repository. */
    List<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList) throws WBEMException
    {
        List<String> classes = new ArrayList<>();
        classes.add(path.getObjectName());
        classes.addAll(mRepository.getSubClasses(path.getObjectName(), true));
        List<CIMInstance> result = new ArrayList<>();
        for (String c : classes) {
            CIMObjectPath cp = new CIMObjectPath(path.getScheme(), path.getHost(), path.getPort(),
                    path.getNamespace(), c, null);
            try {
                CloseableIterator<CIMInstance> it = providerFor(c).enumerateInstances(cp, propertyList, null, null, false);
                while (it.hasNext()) {
                    result.add(it.next());
                }
            } catch (WBEMException e) {
                if (c == classes.get(0)) {
                    throw e;
                }
                mLogger.log(Level.FINE, "Enumeration of " + c + " failed", e);
            }
        }
        return result;
    }

    CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException
    {
        return providerFor(path.getObjectName()).getInstance(path, propertyList);
    }

    CIMObjectPath createInstance(CIMInstance inst) throws WBEMException
    {
        CIMObjectPath p = providerFor(inst.getClassName()).createInstance(inst);
        return null == p ? inst.getObjectPath() : p;
    }

    void modifyInstance(CIMInstance inst, String[] propertyList) throws WBEMException
    {
        providerFor(inst.getClassName()).modifyInstance(inst, propertyList);
    }

    void deleteInstance(CIMObjectPath path) throws WBEMException
    {
        providerFor(path.getObjectName()).deleteInstance(path);
    }

    /** The instances of resultClass (all repository instances when null) with a reference (in role) to path. */
    List<CIMInstance> referenceInstances(CIMObjectPath path, String resultClass, String role, String[] propertyList)
            throws WBEMException
    {
        List<CIMInstance> candidates = null == resultClass
                ? mRepository.enumerateInstances(null, null, false)
                : enumerateInstances(new CIMObjectPath(null, null, null, path.getNamespace(), resultClass, null), null);
        List<CIMInstance> result = new ArrayList<>();
        for (CIMInstance inst : candidates) {
            if (CIMRepository.refersTo(inst, path, role)) {
                result.add(inst.filterProperties(propertyList));
            }
        }
        return result;
    }

    /** The subclasses of the path's class from the class hierarchy. */
    List<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep) throws WBEMException
    {
        if (null == mRepository.getClassName(path.getObjectName())) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, path.getObjectName());
        }
        List<CIMClass> result = new ArrayList<>();
        for (String c : mRepository.getSubClasses(path.getObjectName(), deep)) {
            result.add(new CIMClass(c));
        }
        return result;
    }

    /**
     * Sends a method call to the provider of the path's class; without one, serves the server's
     * own methods: RequestStateChange on protocol endpoints and object manager adapters,
     * StopService/StartService on adapters. These only set EnabledState (2 enabled, 3 disabled).
     */
    Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
            throws WBEMException
    {
        JServerProvider provider = getProvider(path.getObjectName());
        if (null != provider) {
            return provider.invokeMethod(path, methodName, inArgs, outArgs);
        }
        String cls = path.getObjectName();
        boolean adapter = mRepository.isA(cls, "CIM_ObjectManagerAdapter");
        int state;
        if ("RequestStateChange".equalsIgnoreCase(methodName) && (adapter || mRepository.isA(cls, "CIM_ProtocolEndpoint"))) {
            Object requested = null;
            for (CIMArgument<?> a : null == inArgs ? new CIMArgument<?>[0] : inArgs) {
                requested = "RequestedState".equalsIgnoreCase(a.getName()) ? a.getValue() : requested;
            }
            state = requested instanceof Number ? ((Number) requested).intValue() : 0;
            if (state != 2 && state != 3) {
                return new UnsignedInteger32(5);
            }
        } else if (adapter && "StopService".equalsIgnoreCase(methodName)) {
            state = 3;
        } else if (adapter && "StartService".equalsIgnoreCase(methodName)) {
            state = 2;
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, methodName + " of " + cls);
        }
        CIMInstance inst = mRepository.getInstance(path);
        mRepository.modifyInstance(inst.deriveInstance(new CIMProperty<?>[] {u16("EnabledState", state)}),
                new String[] {"EnabledState"});
        mLogger.info(methodName + ": EnabledState of " + path + " set to " + state);
        return new UnsignedInteger32(0);
    }

    void deliverEvent(CIMInstance indication, CIMInstance[] subscriptions)
    {
        if (null == mEventService) {
            mLogger.warning("No event service; indication dropped: " + indication);
        } else {
            mEventService.deliverEvent(indication, subscriptions);
        }
    }
}
