/*
 * Stand-in for the WBEM server (host program): the request console, one request per line.
 */
package com.ws.wbem.jserver;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**
 * Runs console requests:
 * <pre>
 * ei CLASS                          enumerate instances (with subclasses)
 * gi PATH                           get an instance
 * mi PATH PROP=TYPE:VALUE ...       modify properties
 * di PATH                           delete an instance
 * cm PATH METHOD [NAME=TYPE:VALUE ...]   call a method
 * sub NAME QUERY DESTINATION        subscribe: filter, CIM-XML listener destination, subscription
 * unsub NAME                        delete what sub NAME created
 * quit
 * </pre>
 * Words are split on spaces outside double quotes; a word wholly in quotes (and a value after
 * TYPE:) loses its quotes. PATH is the text form of CIMObjectPath; without a namespace, classes
 * under the settings' interop.classes are taken from the interop namespace, others from the
 * implementation namespace. TYPE is string, boolean, uint8..uint64, sint8..sint64, datetime or
 * ref, with [] for a comma-separated array; TYPE alone (no colon) is a null value.
 * <p>
 * Output: an instance is its path on one line, then {@code   Name=TYPE:VALUE} per property;
 * a method call prints {@code RESULT TYPE:VALUE} and its out-arguments like properties; mi, di
 * and unsub print OK; sub prints the three paths; errors print {@code ERROR CIM_ERR_xxx: message}.
 */
class ServerConsole
{
    private static final Class<?>[] CLASSES = {String.class, Boolean.class, UnsignedInteger8.class,
        UnsignedInteger16.class, UnsignedInteger32.class, UnsignedInteger64.class, Byte.class, Short.class,
        Integer.class, Long.class, CIMDateTime.class, CIMObjectPath.class};
    private static final CIMDataType[] TYPES = {CIMDataType.STRING_T, CIMDataType.BOOLEAN_T, CIMDataType.UINT8_T,
        CIMDataType.UINT16_T, CIMDataType.UINT32_T, CIMDataType.UINT64_T, CIMDataType.SINT8_T, CIMDataType.SINT16_T,
        CIMDataType.SINT32_T, CIMDataType.SINT64_T, CIMDataType.DATETIME_T, new CIMDataType(null)};
    private static final CIMDataType[] ARRAY_TYPES = {CIMDataType.STRING_ARRAY_T, CIMDataType.BOOLEAN_ARRAY_T,
        CIMDataType.UINT8_ARRAY_T, CIMDataType.UINT16_ARRAY_T, CIMDataType.UINT32_ARRAY_T,
        CIMDataType.UINT64_ARRAY_T, CIMDataType.SINT8_ARRAY_T, CIMDataType.SINT16_ARRAY_T,
        CIMDataType.SINT32_ARRAY_T, CIMDataType.SINT64_ARRAY_T, CIMDataType.DATETIME_ARRAY_T,
        new CIMDataType(null, true)};
    private static final int REF = TYPES.length - 1;

    private static final List<String> REQUESTS = List.of("quit", "ei", "gi", "di", "unsub", "mi", "cm", "sub");
    private static final int[] MIN_WORDS = {1, 2, 2, 2, 2, 3, 3, 4};

    private final StartJWBEMServer mServer;

    ServerConsole(StartJWBEMServer server)
    {
        mServer = server;
    }

    /** Runs one line; returns the printed text (each line ends with a line break). */
    String execute(String line)
    {
        List<String> w = split(line);
        StringBuilder out = new StringBuilder();
        if (w.isEmpty() || w.get(0).startsWith("#")) {
            return "";
        }
        String cmd = w.get(0).toLowerCase();
        try {
            int r = REQUESTS.indexOf(cmd);
            if (r < 0) {
                throw new IllegalArgumentException("unknown request " + w.get(0));
            }
            if (w.size() < MIN_WORDS[r]) {
                throw new IllegalArgumentException("too few words for " + cmd);
            }
            switch (cmd) {
            case "ei":
                for (CIMInstance inst : mServer.enumerateInstances(path(w.get(1)), null)) {
                    print(out, inst);
                }
                break;
            case "gi":
                print(out, mServer.getInstance(path(w.get(1)), null));
                break;
            case "mi":
                modify(path(w.get(1)), w.subList(2, w.size()));
                out.append("OK\n");
                break;
            case "di":
                mServer.deleteInstance(path(w.get(1)));
                out.append("OK\n");
                break;
            case "cm":
                callMethod(out, path(w.get(1)), unquote(w.get(2)), w.subList(3, w.size()));
                break;
            case "sub":
                subscribe(out, unquote(w.get(1)), unquote(w.get(2)), unquote(w.get(3)));
                break;
            case "unsub":
                unsubscribe(out, unquote(w.get(1)));
                break;
            default: // quit
                mServer.stop();
                break;
            }
        } catch (WBEMException e) {
            out.append("ERROR ").append(e.getMessage()).append('\n');
        } catch (IllegalArgumentException e) {
            out.append("ERROR CIM_ERR_INVALID_PARAMETER: ").append(e.getMessage()).append('\n');
        } catch (RuntimeException e) {
            StartJWBEMServer.mLogger.log(Level.WARNING, "Request failed: " + line, e);
            out.append("ERROR CIM_ERR_FAILED: ").append(e).append('\n');
        }
        return out.toString();
    }

    /** Splits on spaces outside double quotes (a backslash escapes the next character); quotes are kept. */
    static List<String> split(String line)
    {
        List<String> words = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c) && !quoted) {
                if (w.length() > 0) {
                    words.add(w.toString());
                    w.setLength(0);
                }
                continue;
            }
            if (c == '\\' && quoted && i + 1 < line.length()) {
                w.append(c);
                c = line.charAt(++i);
            } else if (c == '"') {
                quoted = !quoted;
            }
            w.append(c);
        }
        if (w.length() > 0) {
            words.add(w.toString());
        }
        return words;
    }

    /** The text without one pair of enclosing double quotes and its backslash escapes. */
    static String unquote(String s)
    {
        if (s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            sb.append(c == '\\' && i + 1 < s.length() - 1 ? s.charAt(++i) : c);
        }
        return sb.toString();
    }

    private CIMObjectPath path(String word)
    {
        return mServer.withNamespace(new CIMObjectPath(unquote(word)));
    }

    private static void print(StringBuilder out, CIMInstance inst)
    {
        out.append(inst.getObjectPath()).append('\n');
        for (CIMProperty<?> p : inst.getProperties()) {
            out.append("  ").append(p.getName()).append('=').append(typed(p.getDataType(), p.getValue())).append('\n');
        }
    }

    /** TYPE:VALUE, or TYPE alone for null; the type is taken from the value when not given. */
    static String typed(CIMDataType type, Object value)
    {
        if (null == type && null != value) {
            type = typeOf(value);
        }
        String t = null == type ? "string" : type.toString();
        if (null == value) {
            return t;
        }
        StringBuilder sb = new StringBuilder(t).append(':');
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                sb.append(i > 0 ? "," : "").append(Array.get(value, i));
            }
        } else {
            sb.append(value);
        }
        return sb.toString();
    }

    private static CIMDataType typeOf(Object value)
    {
        boolean array = value.getClass().isArray();
        Class<?> c = array ? value.getClass().getComponentType() : value.getClass();
        for (int i = 0; i < CLASSES.length; i++) {
            if (CLASSES[i].isAssignableFrom(c)) {
                return (array ? ARRAY_TYPES : TYPES)[i];
            }
        }
        return null;
    }

    /** Parses NAME=TYPE:VALUE into a property (key false). */
    static CIMProperty<?> property(String word)
    {
        int eq = word.indexOf('=');
        if (eq <= 0) {
            throw new IllegalArgumentException("NAME=TYPE:VALUE expected: " + word);
        }
        String rest = word.substring(eq + 1);
        int colon = rest.indexOf(':');
        String type = colon < 0 ? rest : rest.substring(0, colon);
        boolean array = type.endsWith("[]");
        String base = array ? type.substring(0, type.length() - 2) : type;
        int t = 0;
        while (t < TYPES.length && !TYPES[t].toString().equals(base)) {
            t++;
        }
        if (t == TYPES.length) {
            throw new IllegalArgumentException("unknown type " + type);
        }
        Object value = null;
        if (colon >= 0) {
            String text = unquote(rest.substring(colon + 1));
            if (array) {
                String[] parts = text.isEmpty() ? new String[0] : text.split(",", -1);
                value = Array.newInstance(CLASSES[t], parts.length);
                for (int i = 0; i < parts.length; i++) {
                    Array.set(value, i, value(t, parts[i]));
                }
            } else {
                value = value(t, text);
            }
        }
        CIMDataType dt = (array ? ARRAY_TYPES : TYPES)[t];
        if (t == REF) {
            dt = new CIMDataType(value instanceof CIMObjectPath ? ((CIMObjectPath) value).getObjectName() : null, array);
        }
        return new CIMProperty<>(word.substring(0, eq), dt, value, false);
    }

    private static Object value(int type, String text)
    {
        switch (TYPES[type].toString()) {
        case "boolean":
            if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("not a boolean: " + text);
            }
            return Boolean.valueOf(text);
        case "uint8": return new UnsignedInteger8(text);
        case "uint16": return new UnsignedInteger16(text);
        case "uint32": return new UnsignedInteger32(text);
        case "uint64": return new UnsignedInteger64(text);
        case "sint8": return Byte.valueOf(text);
        case "sint16": return Short.valueOf(text);
        case "sint32": return Integer.valueOf(text);
        case "sint64": return Long.valueOf(text);
        case "datetime":
            return text.length() == 25 && text.charAt(21) == ':' ? new CIMDateTimeInterval(text)
                    : new CIMDateTimeAbsolute(text);
        case "ref": return new CIMObjectPath(text);
        default: return text;
        }
    }

    private void modify(CIMObjectPath path, List<String> assignments) throws WBEMException
    {
        List<CIMProperty<?>> props = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String a : assignments) {
            CIMProperty<?> p = property(a);
            props.add(p);
            names.add(p.getName());
        }
        CIMInstance inst = mServer.getInstance(path, null).deriveInstance(props.toArray(new CIMProperty<?>[0]));
        mServer.modifyInstance(inst, names.toArray(new String[0]));
    }

    private void callMethod(StringBuilder out, CIMObjectPath path, String method, List<String> args)
            throws WBEMException
    {
        List<CIMArgument<?>> in = new ArrayList<>();
        for (String a : args) {
            CIMProperty<?> p = property(a);
            in.add(new CIMArgument<>(p.getName(), p.getDataType(), p.getValue()));
        }
        CIMArgument<?>[] outArgs = new CIMArgument<?>[8];
        Object result = mServer.invokeMethod(path, method, in.toArray(new CIMArgument<?>[0]), outArgs);
        out.append("RESULT ").append(null == result ? "null" : typed(null, result)).append('\n');
        for (CIMArgument<?> a : outArgs) {
            if (null != a) {
                out.append("  ").append(a.getName()).append('=').append(typed(a.getDataType(), a.getValue())).append('\n');
            }
        }
    }

    private static CIMInstance element(String className, String name, CIMProperty<?>... others)
    {
        return StartJWBEMServer.instance(JServerProperties.getInteropNamespace(), className,
                StartJWBEMServer.systemKeys(className, name, others));
    }

    private static CIMProperty<CIMObjectPath> ref(String name, CIMObjectPath value)
    {
        return new CIMProperty<>(name, new CIMDataType(value.getObjectName()), value, true);
    }

    private static final String FILTER = "CIM_IndicationFilter", DESTINATION = "CIM_ListenerDestinationCIMXML",
            SUBSCRIPTION = "CIM_IndicationSubscription";

    private void subscribe(StringBuilder out, String name, String query, String destination) throws WBEMException
    {
        CIMObjectPath filter = mServer.createInstance(element(FILTER, name, StartJWBEMServer.str("Query", query),
                StartJWBEMServer.str("QueryLanguage", "WQL"),
                StartJWBEMServer.str("SourceNamespace", JServerProperties.getImplementationNamespace())));
        out.append(filter).append('\n');
        CIMObjectPath handler = mServer.createInstance(element(DESTINATION, name, StartJWBEMServer.u16("Protocol", 2),
                StartJWBEMServer.str("Destination", destination)));
        out.append(handler).append('\n');
        out.append(mServer.createInstance(StartJWBEMServer.instance(JServerProperties.getInteropNamespace(),
                SUBSCRIPTION, ref("Filter", filter), ref("Handler", handler)))).append('\n');
    }

    private void unsubscribe(StringBuilder out, String name)
    {
        CIMObjectPath filter = element(FILTER, name).getObjectPath();
        CIMObjectPath handler = element(DESTINATION, name).getObjectPath();
        CIMObjectPath sub = StartJWBEMServer.instance(JServerProperties.getInteropNamespace(), SUBSCRIPTION,
                ref("Filter", filter), ref("Handler", handler)).getObjectPath();
        int errors = 0;
        for (CIMObjectPath p : new CIMObjectPath[] {sub, filter, handler}) {
            try {
                mServer.deleteInstance(p);
            } catch (WBEMException e) {
                out.append("ERROR ").append(e.getMessage()).append('\n');
                errors++;
            }
        }
        if (errors == 0) {
            out.append("OK\n");
        }
    }
}
