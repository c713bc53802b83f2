/*
 * Stand-in for the JSR 48 WBEM API: a client connection to a WBEM server. This one talks to the
 * server stand-in (com.ws.wbem.jserver.StartJWBEMServer) over a TCP socket, sending Java-serialized
 * requests.
 */
package javax.wbem.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.util.Locale;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;

/**
 * A connection to the server at the host and port of the path given to {@link #initialize}.
 * A request is {@code Object[] {user, path, method, inArgs, number of out-argument slots}}; the
 * reply is {@code Object[] {result, outArgs}} or a WBEMException.
 */
public class WBEMClient implements AutoCloseable
{
    private Socket mSocket;
    private ObjectOutputStream mOut;
    private ObjectInputStream mIn;
    private String mUser;

    WBEMClient()
    {
    }

    /** Connects to the server named by the path's host (default: this machine) and port. */
    public void initialize(CIMObjectPath path, Subject subject, Locale[] locales) throws WBEMException
    {
        for (Principal p : subject.getPrincipals()) {
            mUser = p.getName();
        }
        try {
            InetAddress host = null == path.getHost() ? InetAddress.getLoopbackAddress()
                    : InetAddress.getByName(path.getHost());
            mSocket = new Socket(host, Integer.parseInt(path.getPort()));
            mOut = new ObjectOutputStream(mSocket.getOutputStream());
            mOut.flush();
            mIn = new ObjectInputStream(mSocket.getInputStream());
        } catch (IOException | RuntimeException e) {
            close();
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Cannot connect to " + path.getHost() + ":" + path.getPort(), null, e);
        }
    }

    /** Calls a method on the server; out-arguments are copied into outArgs. */
    public Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException
    {
        Object reply;
        try {
            mOut.writeObject(new Object[] {mUser, path, methodName, inArgs, null == outArgs ? 0 : outArgs.length});
            mOut.flush();
            reply = mIn.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Request failed", null, e);
        }
        if (reply instanceof WBEMException) {
            throw (WBEMException) reply;
        }
        Object[] r = (Object[]) reply;
        CIMArgument<?>[] out = (CIMArgument<?>[]) r[1];
        for (int i = 0; null != outArgs && i < outArgs.length && i < out.length; i++) {
            outArgs[i] = out[i];
        }
        return r[0];
    }

    @Override
    public void close()
    {
        try {
            if (null != mSocket) {
                mSocket.close();
            }
        } catch (IOException e) {
            // already gone
        }
    }
}
