/*
 * Sends strings from a ZeroMQ producer to a synchronous and an asynchronous receiver on the same
 * loopback endpoint. The round runs once with a blocking producer and once with a non-blocking
 * one. Each round gets a fresh free port, waits with settle until both subscriptions are live,
 * sends three strings and checks that both receivers get them in order. Afterwards it checks that
 * closed receivers get nothing and that no thread died with an uncaught exception.
 */
package com.ericsson.bigdata.esr.stream.zmq;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ZmqStreamTest
{
    /**
     * The async receiver's callback fills this queue, which both rounds share; settle clears it
     * before real messages are sent.
     */
    BlockingQueue<String> async = new LinkedBlockingQueue<String>();
    ZmqSyncStreamReceiver sync;

    /** PUB/SUB drops what is sent before a subscriber has joined: probe until both receivers get one. */
    void settle(ZmqStreamProducer producer) throws Exception
    {
        // The non-short-circuit | polls both receivers on every pass. Probing stops once both have
        // a message in the same pass, or after 100 tries, about ten seconds.
        for (int i = 0; i < 100 && (sync.receive() == null | async.poll() == null); i++)
        {
            producer.produce("probe");
            Thread.sleep(100);
        }
        // The pause lets late probes arrive, so the drain below leaves only the real messages.
        Thread.sleep(200);
        while (sync.receive() != null);
        async.clear();
    }

    @Test
    @Timeout(60)
    void stringsArriveInOrder() throws Exception
    {
        // a receiver closed while it waits stops without an uncaught exception
        BlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<Throwable>();
        // Collects exceptions from any thread that has no handler of its own; the list must be
        // empty at the end.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        String endpoint = null;
        for (boolean block : new boolean[] { true, false })
        {
            // each producer binds a port of its own, with receivers of their own
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
            {
                endpoint = "tcp://127.0.0.1:" + s.getLocalPort();
            }
            sync = new ZmqSyncStreamReceiver(endpoint);
            sync.init();
            ZmqAsyncStreamReceiver asyncReceiver = new ZmqAsyncStreamReceiver(endpoint);
            asyncReceiver.init(async::add);
            // With nothing sent yet, receive returns null instead of waiting.
            assertNull(sync.receive());

            ZmqStreamProducer producer = new ZmqStreamProducer(endpoint, block);
            producer.init();
            settle(producer);
            for (String s : new String[] { "one", "two", "three" })
            {
                producer.produce(s + block);
            }
            for (String s : new String[] { "one", "two", "three" })
            {
                assertEquals(s + block, sync.blockingReceive());
                // The asynchronous side may lag, so each message gets up to ten seconds.
                assertEquals(s + block, async.poll(10, TimeUnit.SECONDS));
            }
            assertNull(sync.receive());
            producer.close();
            sync.close();
            asyncReceiver.close();
        }

        // the closed receivers get nothing from a producer on their port
        ZmqStreamProducer producer = new ZmqStreamProducer(endpoint, true);
        producer.init();
        producer.produce("late");
        Thread.sleep(300);
        assertNull(async.poll());
        producer.close();
        // Comparing as a list shows the collected exceptions in a failure message.
        assertEquals(List.of(), new ArrayList<Throwable>(uncaught));
    }
}
