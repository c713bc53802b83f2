/*
 * Stand-in for the WBEM server (host program): the in-memory repository of instances and the
 * class hierarchy.
 */
package com.ws.wbem.jserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Instances kept in memory, keyed by their object path (host, scheme and port dropped), and the
 * class hierarchy (class name to superclass name; names compare ignoring case).
 */
public class CIMRepository
{
    private final Map<String, String> mSuperClass = new LinkedHashMap<>();
    private final Map<String, String> mClassNames = new LinkedHashMap<>();
    private final Map<CIMObjectPath, CIMInstance> mInstances = new LinkedHashMap<>();

    /**
     * Reads the class hierarchy: one {@code Class=SuperClass} per line ({@code Class=} for a
     * root class); blank lines and lines starting with # are skipped.
     */
    public synchronized void loadClassHierarchy(File file) throws IOException
    {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (!line.isEmpty() && !line.startsWith("#") && eq > 0) {
                String sup = line.substring(eq + 1).trim();
                String name = line.substring(0, eq).trim();
                mClassNames.put(name.toLowerCase(), name);
                mSuperClass.put(name.toLowerCase(), sup.isEmpty() ? null : sup);
            }
        }
    }

    /** The class name as the hierarchy spells it, or null for an unknown class. */
    public synchronized String getClassName(String className)
    {
        return null == className ? null : mClassNames.get(className.toLowerCase());
    }

    /** The direct subclasses, or with deep all descendants (parents before children). */
    public synchronized List<String> getSubClasses(String className, boolean deep)
    {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String> e : mSuperClass.entrySet()) {
            if (null != e.getValue() && e.getValue().equalsIgnoreCase(className)) {
                String sub = mClassNames.get(e.getKey());
                result.add(sub);
                if (deep) {
                    result.addAll(getSubClasses(sub, true));
                }
            }
        }
        return result;
    }

    /** True if className is ancestor or one of its descendants. */
    public synchronized boolean isA(String className, String ancestor)
    {
        for (String c = className; null != c; c = mSuperClass.get(c.toLowerCase())) {
            if (c.equalsIgnoreCase(ancestor)) {
                return true;
            }
        }
        return false;
    }

    /** The path under which an instance is stored: no scheme, host or port, keys from the instance if the path has none. */
    private static CIMObjectPath storedPath(CIMObjectPath p, CIMInstance inst)
    {
        CIMProperty<?>[] keys = p.getKeys();
        if (keys.length == 0 && null != inst) {
            keys = inst.getKeys();
        }
        return new CIMObjectPath(null, null, null, p.getNamespace(), p.getObjectName(), keys);
    }

    private static boolean sameNamespace(String a, String b)
    {
        return null == a || null == b || new CIMObjectPath(null, null, null, a, "x", null)
                .equals(new CIMObjectPath(null, null, null, b, "x", null));
    }

    /** Path equality that ignores the namespace when either path has none. */
    private static boolean samePath(CIMObjectPath a, CIMObjectPath b)
    {
        if (null == a.getNamespace() || null == b.getNamespace()) {
            a = new CIMObjectPath(null, null, null, null, a.getObjectName(), a.getKeys());
            b = new CIMObjectPath(null, null, null, null, b.getObjectName(), b.getKeys());
        }
        return a.equals(b);
    }

    private CIMObjectPath find(CIMObjectPath path) throws WBEMException
    {
        CIMObjectPath key = storedPath(path, null);
        if (mInstances.containsKey(key)) {
            return key;
        }
        for (CIMObjectPath p : mInstances.keySet()) {
            if (samePath(p, key)) {
                return p;
            }
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, path.toString());
    }

    /** Stores a new instance; fails with CIM_ERR_ALREADY_EXISTS if its path is taken. */
    public synchronized CIMObjectPath createInstance(CIMInstance inst) throws WBEMException
    {
        CIMObjectPath key = storedPath(inst.getObjectPath(), inst);
        if (mInstances.containsKey(key)) {
            throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, key.toString());
        }
        mInstances.put(key, new CIMInstance(key, inst.getProperties()));
        return key;
    }

    public synchronized CIMInstance getInstance(CIMObjectPath path) throws WBEMException
    {
        return mInstances.get(find(path));
    }

    /**
     * Replaces the listed properties (all properties of inst when the list is null) of the
     * stored instance; a listed property that inst lacks is set to null.
     */
    public synchronized void modifyInstance(CIMInstance inst, String[] propertyList) throws WBEMException
    {
        CIMObjectPath key = find(inst.getObjectPath());
        CIMInstance stored = mInstances.get(key);
        List<CIMProperty<?>> changes = new ArrayList<>();
        if (null == propertyList) {
            for (CIMProperty<?> p : inst.getProperties()) {
                if (!p.isKey()) {
                    changes.add(p);
                }
            }
        } else {
            for (String name : propertyList) {
                CIMProperty<?> p = inst.getProperty(name);
                CIMProperty<?> old = stored.getProperty(name);
                if (null != p) {
                    changes.add(p);
                } else if (null != old) {
                    changes.add(new CIMProperty<>(old.getName(), old.getDataType(), null, old.isKey()));
                }
            }
        }
        mInstances.put(key, stored.deriveInstance(changes.toArray(new CIMProperty<?>[0])));
    }

    public synchronized void deleteInstance(CIMObjectPath path) throws WBEMException
    {
        mInstances.remove(find(path));
    }

    /**
     * The instances of a class (with deep, also of its subclasses; null: all classes) in a
     * namespace (null: in all).
     */
    public synchronized List<CIMInstance> enumerateInstances(String namespace, String className, boolean deep)
    {
        List<CIMInstance> result = new ArrayList<>();
        for (CIMInstance inst : mInstances.values()) {
            String cls = inst.getClassName();
            if ((null == className || cls.equalsIgnoreCase(className) || (deep && isA(cls, className)))
                    && sameNamespace(namespace, inst.getObjectPath().getNamespace())) {
                result.add(inst);
            }
        }
        return result;
    }

    /**
     * True if a reference property of inst (the one named role, or any when role is null or
     * empty) points to target.
     */
    public static boolean refersTo(CIMInstance inst, CIMObjectPath target, String role)
    {
        List<CIMProperty<?>> props = new ArrayList<>(List.of(inst.getProperties()));
        props.addAll(List.of(inst.getObjectPath().getKeys()));
        for (CIMProperty<?> p : props) {
            if ((null == role || role.isEmpty() || p.getName().equalsIgnoreCase(role))
                    && p.getValue() instanceof CIMObjectPath && samePath((CIMObjectPath) p.getValue(), target)) {
                return true;
            }
        }
        return false;
    }
}
