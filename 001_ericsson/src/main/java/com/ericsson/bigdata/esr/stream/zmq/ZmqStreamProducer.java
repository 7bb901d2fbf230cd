/*
 * Publishes strings on a bound ZeroMQ PUB socket, either blocking or non-blocking depending on the
 * constructor flag; init must be called before produce or close.
 */
package com.ericsson.bigdata.esr.stream.zmq;

import com.ericsson.cea.simulator.esr.stream.api.StreamProducer;

import org.zeromq.ZMQ;

public class ZmqStreamProducer implements StreamProducer<String>
{
    private ZMQ.Context zmqContext;
    private ZMQ.Socket zmqSocket;
    private String zmqConnectString;
    private boolean block;

    public ZmqStreamProducer(String zmqConnectString, boolean block)
    {
        this.zmqConnectString = zmqConnectString;
        this.block = block;
    }

    @Override
    public void init()
    {
        this.zmqContext = ZMQ.context(1);
        this.zmqSocket = zmqContext.socket(ZMQ.PUB);
        // The publisher binds the address, while the receivers in this package connect to it.
        this.zmqSocket.bind(zmqConnectString);
    }

    @Override
    public void produce(String stringToProduce)
    {
        if (block)
        {
            this.zmqSocket.send(stringToProduce);
        }
        else
        {
            // DONTWAIT stops send from waiting when the message cannot be queued at once.
            this.zmqSocket.send(stringToProduce, ZMQ.DONTWAIT);
        }
    }

    @Override
    public void close()
    {
        // The socket is closed before term, because term waits for every socket of the context to
        // close.
        this.zmqSocket.close();
        this.zmqContext.term();
    }
}
