/*
 * Starts run-control HTTP and HTTPS servers in this JVM from a generated port file and drives them
 * with restRunControl clients. setUp makes a self-signed PKCS12 key pair with keytool and uses it
 * as both key store and trust store. It writes the port file, points configDirURL at the folder
 * and initialises ParametersManager before starting the Rc and RcS servers. The tests share the
 * static main: notify events queue parameter maps, status works over TLS, a child JVM serves Rm,
 * and shutdown sets the exit flag.
 */
package com.ericsson.bigdata.common.restclient;

import static org.junit.jupiter.api.Assertions.*;

import com.ericsson.bigdata.common.config.ParametersManager;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Ports and URLs come from serverREST/serverRest.tcpPorts.properties in a -DconfigDirURL folder.
class restRunControlForMainTest {
    /**
     * Shared by notifyReachesMainQueue and shutdownMakesMainExit. Its queued events are what
     * waitMainEvent and getNextTagMap read.
     */
    static restRunControlForMain main = new restRunControlForMain();

    /**
     * Port 0 lets the system choose a free port, which is released when the socket closes so that
     * a server can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @BeforeAll
    static void setUp() throws Exception {
        Path dir = Files.createTempDirectory("runctl");
        String ks = dir.resolve("localhost.p12").toString();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks, "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero keytool exit fails setup before any server starts.
        assertEquals(0, p.waitFor());
        // Using the same file as key store and trust store makes the JVM's default TLS client
        // trust the server's self-signed certificate.
        for (String k : new String[] {"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + k, ks);
            System.setProperty("javax.net.ssl." + k + "Password", "changeit");
        }
        // Three ports: plain HTTP for Rc, TLS for RcS, and plain HTTP for Rm in the child JVM.
        int http = freePort(), https = freePort(), rm = freePort();
        Files.createDirectories(dir.resolve("serverREST"));
        // A parameter list holding only a comment line, so ParametersManager.init has a list file
        // but no files to load.
        Files.writeString(dir.resolve("ParametersManager_List.txt"), "# no parameter files\n");
        // For each instance name X, X.Http_Tcp or X.Http_TcpSSL gives its port and EEA.URL.X its
        // client URL.
        Files.writeString(dir.resolve("serverREST/serverRest.tcpPorts.properties"),
                "Rc.Http_Tcp=" + http + "\nEEA.URL.Rc=http://localhost:" + http + "/EEA/runControl/Rc\n"
                + "RcS.Http_TcpSSL=" + https + "\nEEA.URL.RcS=https://localhost:" + https + "/EEA/runControl/RcS\n"
                + "Rm.Http_Tcp=" + rm + "\nEEA.URL.Rm=http://localhost:" + rm + "/EEA/runControl/Rm\n");
        // Set before init because ParametersManager and the servers read their files from this
        // folder.
        System.setProperty("configDirURL", "file:" + dir);
        ParametersManager.init();
        main.startHttpServer("Rc");
        // A separate instance serves RcS; the tests read none of its events.
        new restRunControlForMain().startHttpServer("RcS");
    }

    @Test
    void notifyReachesMainQueue() throws Exception {
        restRunControl client = new restRunControl("Rc");
        // Names and values go in as parallel arrays, pairing startTime with 1600000000.
        String resp = client.clientRequestNotify(new String[] {"startTime", "DBtableName"},
                new String[] {"1600000000", "agg.p_fivemin"});
        assertTrue(resp.contains("\"Status\":\"OK\""), resp);
        // Blocks up to 5000 ms for the event. The queued map then carries the posted parameters.
        assertTrue(main.waitMainEvent(5000));
        Map<String, String> m = main.getNextTagMap();
        assertEquals("1600000000", m.get("startTime"));
        assertEquals("agg.p_fivemin", m.get("DBtableName"));

        // Both parameters are required. A notify missing one gets error text and queues nothing,
        // as the final null shows.
        assertEquals("ERROR: startTimeIn parameter missing",
                client.clientRequestNotify(new String[] {"DBtableName"}, new String[] {"agg.p_fivemin"}));
        assertEquals("ERROR: DBtableName parameter missing",
                client.clientRequestNotify(new String[] {"startTime"}, new String[] {"1600000000"}));
        assertNull(main.getNextTagMap());
    }

    @Test
    void statusOverHttps() throws Exception {
        assertEquals("{\"Status\":\"OK, Process /EEA/runControl/RcS/status is running\"}",
                new restRunControl("RcS").clientRequestStatus());
    }

    @Test
    void mainSelfTestUsesItsRunId() throws Exception {
        Path out = Files.createTempFile("runctl", ".out");
        // Runs restRunControlForMain as its own process for Rm, with the same class path and
        // config folder, and sends its output to a file.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-DconfigDirURL=" + System.getProperty("configDirURL"), restRunControlForMain.class.getName(), "Rm")
                .redirectOutput(out.toFile()).start();
        restRunControl client = new restRunControl("Rm");
        String[] names = {"startTime", "DBtableName"}, values = {"1", "t"};
        // Polls status every 200 ms until the child's server answers, rethrowing after 101 tries,
        // about 20 seconds.
        for (int i = 0; ; i++) {
            try { client.clientRequestStatus(); break; } catch (Exception e) { if (i == 100) throw e; Thread.sleep(200); }
        }
        client.clientRequestNotify(names, values);
        client.clientRequestNotify(names, values);
        // after two events the main posts status and two notifies to its own run ID
        for (int i = 0; i < 100 && !Files.readString(out).contains("DBG client resp="); i++) Thread.sleep(200);
        client.clientRequestSHUTDOWN();
        // Allows 15 seconds to exit after shutdown. destroyForcibly then makes sure no child is
        // left, and a failure message carries the captured output.
        boolean exited = p.waitFor(15, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(exited && p.exitValue() == 0, Files.readString(out));
    }

    @Test
    void shutdownMakesMainExit() throws Exception {
        assertTrue(new restRunControl("Rc").clientRequestSHUTDOWN().contains("\"Status\":\"OK\""));
        // The wait's result is ignored; the exit flag is checked directly.
        main.waitMainEvent(5000);
        assertTrue(main.isMainShouldExit());
    }
}
