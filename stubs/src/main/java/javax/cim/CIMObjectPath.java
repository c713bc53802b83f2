/*
 * Stand-in for the JSR 48 WBEM API: the object path (name) of a CIM class or instance.
 */
package javax.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The path of a CIM class or instance: optional scheme, host and port, namespace, class name
 * (object name), key properties and an XML schema name.
 *
 * <p>Text form ({@link #toString()}, parsed back by {@link #CIMObjectPath(String)}), in the style
 * of a WBEM URI: {@code [scheme:][//host[:port]]/namespace:ClassName[.Key1=value1,Key2=value2...]},
 * e.g. {@code http://host:5989/root/x:Cls.K="v",N=5}. The part before the class name is left out
 * when there is neither host nor namespace, so a bare class name is a path too. Strings,
 * datetimes and references are written in double quotes with {@code \"} and {@code \\} escaped
 * (a reference holds the text form of the referenced path); numbers and booleans are bare.
 *
 * <p>Types chosen when parsing a key value:
 * <ul>
 * <li>quoted text that parses as a path with a class name and at least one key, and prints back
 * exactly as written: a {@link CIMObjectPath} (type: reference to its class); other quoted text:
 * a String;</li>
 * <li>{@code true} / {@code false} (any case): Boolean;</li>
 * <li>digits: {@link UnsignedInteger64}; a minus sign and digits: Long (sint64);</li>
 * <li>any other bare text: a String.</li>
 * </ul>
 *
 * <p>Equality ignores scheme, host, port, XML schema name and key order: it compares namespace
 * and class name case-insensitively, key names case-insensitively and key values by their text
 * (so {@code UnsignedInteger16} 5 equals the parsed {@code UnsignedInteger64} 5; a datetime equals
 * the string of its text). References compare as paths; a String holding the text of a path as
 * described above compares as that path.
 */
public class CIMObjectPath implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String mScheme;
    private String mHost;
    private String mPort;
    private String mNamespace;
    private String mObjectName;
    private CIMProperty<?>[] mKeys;
    private String mXmlSchemaName;

    /**
     * Parses the text form (see the class description).
     *
     * @throws IllegalArgumentException if the text is not a path
     */
    public CIMObjectPath(String text)
    {
        int quote = text.indexOf('"');
        int eq = text.indexOf('=');
        if (quote >= 0 && (eq < 0 || eq > quote)) {
            eq = quote;
        }
        int colon = text.lastIndexOf(':', (eq < 0 ? text.length() : eq) - 1);
        if (colon >= 0) {
            parsePrefix(text.substring(0, colon));
        }
        String model = text.substring(colon + 1);
        int dot = model.indexOf('.');
        mObjectName = dot < 0 ? model : model.substring(0, dot);
        if (mObjectName.isEmpty()) {
            throw new IllegalArgumentException("no class name in path: " + text);
        }
        mKeys = dot < 0 ? new CIMProperty<?>[0] : parseKeys(model, dot + 1);
    }

    public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName,
            CIMProperty<?>[] keys)
    {
        this(scheme, host, port, namespace, objectName, keys, null);
    }

    public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName,
            CIMProperty<?>[] keys, String xmlSchemaName)
    {
        mScheme = scheme;
        mHost = host;
        mPort = port;
        mNamespace = namespace;
        mObjectName = objectName;
        mKeys = keys == null ? new CIMProperty<?>[0] : keys.clone();
        mXmlSchemaName = xmlSchemaName;
    }

    /** Reads {@code [scheme:][//host[:port]][/]namespace}. */
    private void parsePrefix(String p)
    {
        int hostStart = -1;
        int sep = p.indexOf("://");
        if (p.startsWith("//")) {
            hostStart = 2;
        } else if (sep > 0 && p.indexOf('/') == sep + 1) {
            mScheme = p.substring(0, sep);
            hostStart = sep + 3;
        }
        if (hostStart >= 0) {
            int slash = p.indexOf('/', hostStart);
            String hostPort = p.substring(hostStart, slash < 0 ? p.length() : slash);
            int pc = hostPort.lastIndexOf(':');
            mHost = pc < 0 ? hostPort : hostPort.substring(0, pc);
            mPort = pc < 0 ? null : hostPort.substring(pc + 1);
            p = slash < 0 ? "" : p.substring(slash);
        }
        if (p.startsWith("/")) {
            p = p.substring(1);
        }
        mNamespace = p.isEmpty() ? null : p;
    }

    private static CIMProperty<?>[] parseKeys(String s, int i)
    {
        List<CIMProperty<?>> keys = new ArrayList<>();
        int n = s.length();
        while (i < n) {
            int eq = s.indexOf('=', i);
            if (eq <= i) {
                throw new IllegalArgumentException("key without name or value at " + i + ": " + s);
            }
            String name = s.substring(i, eq);
            i = eq + 1;
            if (i < n && s.charAt(i) == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++;; i++) {
                    if (i >= n) {
                        throw new IllegalArgumentException("unterminated quote in path: " + s);
                    }
                    char c = s.charAt(i);
                    if (c == '"') {
                        i++;
                        break;
                    }
                    sb.append(c == '\\' && i + 1 < n ? s.charAt(++i) : c);
                }
                Object v = refOrString(sb.toString());
                keys.add(v instanceof CIMObjectPath
                        ? new CIMProperty<>(name, new CIMDataType(((CIMObjectPath) v).getObjectName()), v, true)
                        : new CIMProperty<>(name, CIMDataType.STRING_T, v, true));
            } else {
                int comma = s.indexOf(',', i);
                int end = comma < 0 ? n : comma;
                keys.add(bareKey(name, s.substring(i, end)));
                i = end;
            }
            if (i < n) {
                if (s.charAt(i) != ',') {
                    throw new IllegalArgumentException("',' expected at " + i + ": " + s);
                }
                i++;
            }
        }
        return keys.toArray(new CIMProperty<?>[0]);
    }

    private static CIMProperty<?> bareKey(String name, String v)
    {
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
            return new CIMProperty<>(name, CIMDataType.BOOLEAN_T, Boolean.valueOf(v), true);
        }
        try {
            if (v.matches("\\d+")) {
                return new CIMProperty<>(name, CIMDataType.UINT64_T, new UnsignedInteger64(v), true);
            }
            if (v.matches("-\\d+")) {
                return new CIMProperty<>(name, CIMDataType.SINT64_T, Long.valueOf(v), true);
            }
        } catch (NumberFormatException e) {
            // too large: kept as text
        }
        return new CIMProperty<>(name, CIMDataType.STRING_T, v, true);
    }

    /** The path that the text is (see the class description), else the text itself. */
    private static Object refOrString(String s)
    {
        if (s.indexOf('=') > 0) {
            try {
                CIMObjectPath p = new CIMObjectPath(s);
                if (p.mKeys.length > 0 && p.toString().equals(s)) {
                    return p;
                }
            } catch (RuntimeException e) {
                // not a path
            }
        }
        return s;
    }

    public String getScheme()
    {
        return mScheme;
    }

    public String getHost()
    {
        return mHost;
    }

    public String getPort()
    {
        return mPort;
    }

    public String getNamespace()
    {
        return mNamespace;
    }

    /** The class name. */
    public String getObjectName()
    {
        return mObjectName;
    }

    public String getXmlSchemaName()
    {
        return mXmlSchemaName;
    }

    public CIMProperty<?>[] getKeys()
    {
        return mKeys.clone();
    }

    /** The key of that name (case-insensitive), or null if the path has none. */
    public CIMProperty<?> getKey(String name)
    {
        int i = CIMProperty.indexOf(Arrays.asList(mKeys), name);
        return i < 0 ? null : mKeys[i];
    }

    /** The value of the named key, or null if the path has no such key. */
    public Object getKeyValue(String name)
    {
        CIMProperty<?> k = getKey(name);
        return k == null ? null : k.getValue();
    }

    private String namespaceKey()
    {
        String ns = mNamespace == null ? "" : mNamespace;
        return (ns.startsWith("/") ? ns.substring(1) : ns).toLowerCase();
    }

    /** A key value in the form it is compared in: a path, or its text. */
    private static Object comparable(Object v)
    {
        if (v instanceof CIMObjectPath) {
            return v;
        }
        return v instanceof String ? refOrString((String) v) : String.valueOf(v);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CIMObjectPath)) {
            return false;
        }
        CIMObjectPath p = (CIMObjectPath) o;
        if (!namespaceKey().equals(p.namespaceKey())
                || !(mObjectName == null ? p.mObjectName == null : mObjectName.equalsIgnoreCase(p.mObjectName))
                || mKeys.length != p.mKeys.length) {
            return false;
        }
        for (CIMProperty<?> k : mKeys) {
            CIMProperty<?> other = p.getKey(k.getName());
            if (other == null || !comparable(k.getValue()).equals(comparable(other.getValue()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int h = 31 * namespaceKey().hashCode() + Objects.hashCode(mObjectName == null ? null : mObjectName.toLowerCase());
        for (CIMProperty<?> k : mKeys) {
            h += k.getName().toLowerCase().hashCode() ^ comparable(k.getValue()).hashCode();
        }
        return h;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if (mHost != null) {
            if (mScheme != null) {
                sb.append(mScheme).append(':');
            }
            sb.append("//").append(mHost);
            if (mPort != null) {
                sb.append(':').append(mPort);
            }
        }
        if (mHost != null || mNamespace != null) {
            String ns = mNamespace == null ? "" : mNamespace;
            sb.append(ns.startsWith("/") ? "" : "/").append(ns).append(':');
        }
        sb.append(mObjectName);
        for (int i = 0; i < mKeys.length; i++) {
            sb.append(i == 0 ? '.' : ',').append(mKeys[i].getName()).append('=')
                    .append(CIMProperty.text(mKeys[i].getValue()));
        }
        return sb.toString();
    }
}
