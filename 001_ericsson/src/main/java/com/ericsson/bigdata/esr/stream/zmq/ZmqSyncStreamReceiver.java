/*
 * Pulls strings from a ZeroMQ publisher on the caller's thread, either waiting for the next
 * message or polling without waiting; init must come first.
 */
package com.ericsson.bigdata.esr.stream.zmq;

import com.ericsson.cea.simulator.esr.stream.api.SyncStreamReceiver;

import org.zeromq.ZMQ;

public class ZmqSyncStreamReceiver implements SyncStreamReceiver<String>
{
    private ZMQ.Context zmqContext;
    private ZMQ.Socket zmqSocket;
    private String zmqConnectString;

    public ZmqSyncStreamReceiver(String zmqConnectString)
    {
        this.zmqConnectString = zmqConnectString;
    }

    @Override
    public void init()
    {
        this.zmqContext = ZMQ.context(1);
        this.zmqSocket = zmqContext.socket(ZMQ.SUB);
        this.zmqSocket.connect(zmqConnectString);
        this.zmqSocket.subscribe("".getBytes());
    }

    @Override
    public String blockingReceive()
    {
        // The bytes are decoded with the platform default charset.
        return new String(zmqSocket.recv());
    }

    @Override
    public String receive()
    {
        // With DONTWAIT, recv returns null when no message is queued, and that null is passed on
        // to the caller.
        byte[] received = zmqSocket.recv(ZMQ.DONTWAIT);
        if (received == null)
        {
            return null;
        }
        return new String(received);
    }

    @Override
    public void close()
    {
        this.zmqSocket.close();
        // The context is terminated only after its socket is closed.
        this.zmqContext.term();
    }
}
