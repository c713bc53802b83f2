/*
 * Stand-in for the WBEM server (host program): the local socket that the WBEMClient stand-in
 * (javax.wbem.client.WBEMClient) sends its method calls to.
 */
package com.ws.wbem.jserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Listens on the loopback address. Each connection carries requests
 * {@code Object[] {user, path, method, inArgs, number of out-argument slots}}, answered with
 * {@code Object[] {result, outArgs}} or a WBEMException.
 */
class ClientListener
{
    private final StartJWBEMServer mServer;
    private final ServerSocket mSocket;

    ClientListener(StartJWBEMServer server, int port) throws IOException
    {
        mServer = server;
        mSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "JServerListener");
        t.setDaemon(true);
        t.start();
        StartJWBEMServer.mLogger.info("Listening for clients on port " + port);
    }

    private void accept()
    {
        while (!mSocket.isClosed()) {
            try {
                Socket s = mSocket.accept();
                Thread t = new Thread(() -> serve(s), "JServerClient");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s)
    {
        try (Socket socket = s; ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            while (true) {
                Object[] req = (Object[]) in.readObject();
                Object reply;
                try {
                    CIMArgument<?>[] outArgs = new CIMArgument<?>[(Integer) req[4]];
                    Object result = mServer.invokeMethodAs((String) req[0], (CIMObjectPath) req[1], (String) req[2],
                            (CIMArgument<?>[]) req[3], outArgs);
                    reply = new Object[] {result, outArgs};
                } catch (WBEMException e) {
                    String m = e.getMessage();
                    reply = new WBEMException(e.getID(), m.indexOf(": ") < 0 ? null : m.substring(m.indexOf(": ") + 2));
                } catch (RuntimeException e) {
                    reply = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString());
                }
                out.writeObject(reply);
                out.flush();
                out.reset();
            }
        } catch (EOFException e) {
            // client closed the connection
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            StartJWBEMServer.mLogger.log(Level.WARNING, "Client connection failed", e);
        }
    }

    void close()
    {
        try {
            mSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
