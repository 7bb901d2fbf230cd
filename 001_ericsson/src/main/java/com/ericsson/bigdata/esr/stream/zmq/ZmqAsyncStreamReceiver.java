/*
 * Receives strings from a ZeroMQ publisher and pushes each one to a callback on a background
 * daemon thread. init must run before close, because it creates the context, socket and thread
 * that close uses. Shutdown relies on context termination to break the blocking receive.
 */
package com.ericsson.bigdata.esr.stream.zmq;

import com.ericsson.cea.simulator.esr.stream.api.AsyncStreamReceiver;
import com.ericsson.cea.simulator.esr.stream.api.ReceiveCallback;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class ZmqAsyncStreamReceiver implements AsyncStreamReceiver<String>
{
    private ZMQ.Context zmqContext;
    private ZMQ.Socket zmqSocket;
    private String zmqConnectString;
    private Thread receiverThread;

    public ZmqAsyncStreamReceiver(String zmqConnectString)
    {
        this.zmqConnectString = zmqConnectString;
    }

    @Override
    public void init(final ReceiveCallback<String> receiverCallback)
    {
        this.zmqContext = ZMQ.context(1);
        this.zmqSocket = zmqContext.socket(ZMQ.SUB);
        this.zmqSocket.connect(zmqConnectString);
        // An empty subscription prefix matches every message.
        this.zmqSocket.subscribe("".getBytes());
        this.receiverThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    while (!receiverThread.isInterrupted())
                    {
                        receiverCallback.receive(zmqSocket.recvStr());
                    }
                }
                catch (ZMQException e)
                {
                    // close() terminated the context
                }
                finally
                {
                    // closed on this thread, the one that uses it
                    zmqSocket.close();
                }
            }
        };
        // As a daemon, this thread does not keep the JVM running.
        receiverThread.setDaemon(true);
        receiverThread.start();
    }

    @Override
    public void close()
    {
        // term makes the waiting receive throw, and waits until the receiver thread has closed the
        // socket.
        zmqContext.term();
        // The interrupt is sent only after term returns, once the receive loop has already ended
        // through the exception.
        receiverThread.interrupt();
    }

}
