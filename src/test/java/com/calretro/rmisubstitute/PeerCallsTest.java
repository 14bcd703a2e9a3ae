/*
 * Tests calls that leave this device over HTTP. startPeer runs an HTTP server whose /rmi handler
 * stores the two objects of each request in received and replies with the current status and
 * answer. It then copies db.cfg and dotcom.cfg into a temporary folder, with the localhost:8080
 * and 8081 URLs pointed at that server, and sets ENV_CONF to it. Each test sets status and answer
 * before calling. stopPeer deletes the study row, stops the server and clears both properties.
 */
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.proliferate.ProliferateUserItem;
import com.calretro.rmisubstitute.call.singlestudy.DescribeStudyCall;
import com.sun.net.httpserver.HttpServer;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Devices A and B are a peer on this machine that answers each call with a status and an object of the test's. */
class PeerCallsTest {
    HttpServer peer;
    final List<Object> received = new ArrayList<Object>();
    int status = 200;
    Serializable answer;
    final RMIContext ctx = new RMIContext("tester");
    final Path users = new File(IMEnvBase.getEnv("USERS_DATA")).toPath();

    @BeforeEach
    void startPeer() throws Exception {
        // Port 0 makes the system pick a free port, which getAddress reports when the configs are
        // rewritten.
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/rmi", exchange -> {
            try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
                // Reads two objects per request; the tests expect the RMIContext at index 0 and
                // the call at index 1.
                received.add(in.readObject());
                received.add(in.readObject());
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // A response length of 0 means a chunked body, so the answer can be streamed without
            // knowing its size.
            exchange.sendResponseHeaders(status, 0);
            try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
                out.writeObject(answer);
            }
        });
        peer.start();
        Path conf = Files.createTempDirectory("conf");
        for (String f : new String[] {"db.cfg", "dotcom.cfg"}) {
            Files.writeString(conf.resolve(f), Files.readString(new File(IMEnvBase.getEnv("ENV_CONF"), f).toPath())
                    .replaceAll("http://localhost:808[01]", "http://127.0.0.1:" + peer.getAddress().getPort()));
        }
        System.setProperty("ENV_CONF", conf.toString());
        // Gives the proliferation tests a user folder, puser, with known content to send and
        // compare.
        Files.createDirectories(users.resolve("puser"));
        Files.writeString(users.resolve("puser/preferences.cfg"), "language=en\n");
    }

    @AfterEach
    void stopPeer() throws Exception {
        // Removes the row that aRedirectIsFollowedToTheOwner inserts; for the other tests the
        // delete matches nothing.
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.execute("DELETE FROM study WHERE STYIUID='p.atB'");
        }
        peer.stop(0);
        System.clearProperty("ENV_CONF");
        System.clearProperty("DEVICE_ID");
    }

    @Test
    void aRedirectIsFollowedToTheOwner() throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.execute("REPLACE INTO study (STYIUID, OWNER) VALUES ('p.atB', 'B')");
        }
        answer = "described by B";
        // The row names B as the owner, so the call made to A ends at the peer, and its answer
        // comes back. The peer also received the caller's user and the call name.
        assertEquals("described by B", new RmiSubstituteStub(ctx).call("A", new DescribeStudyCall("p.atB", null, null)));
        assertEquals("tester", ((RMIContext) received.get(0)).getUser());
        assertEquals(DescribeStudyCall.CALLNAME, ((DescribeStudyCall) received.get(1)).getCallName());
    }

    @Test
    void aPeerLackingTheCallGetsTheMissingOrDowngradedCall() {
        status = RmiSubstituteStub.SC_MISSING_CALL;
        // With the peer replying SC_MISSING_CALL, a call to B fails with a LocalException that
        // names both the call and B.
        LocalException missing = assertThrows(LocalException.class,
                () -> new RmiSubstituteStub(ctx).call("B", new DescribeStudyCall("p.x", null, null)));
        assertTrue(missing.getMessage().contains(DescribeStudyCall.CALLNAME) && missing.getMessage().contains("B"));
        // Once this device's id is B, the same reply to a call to A gives a message containing
        // callDowngraded and A.
        System.setProperty("DEVICE_ID", "B");
        RuntimeException downgraded = assertThrows(RuntimeException.class,
                () -> new RmiSubstituteStub(ctx).call("A", new DescribeStudyCall("p.x", null, null)));
        assertTrue(downgraded.getMessage().contains("callDowngraded") && downgraded.getMessage().contains("A"));
    }

    @Test
    void aUserExportedToANewerPeerIsImportedThere() throws Exception {
        // The peer answers 0. The test then runs the item the peer received; since preferences.cfg
        // was deleted first, the file read back must come from what was sent.
        answer = 0;
        new RmiSubstituteStub(ctx).proliferate(new ProliferateUserItem("puser", true));
        ProliferateUserItem sent = (ProliferateUserItem) received.get(1);
        Files.delete(users.resolve("puser/preferences.cfg"));
        assertEquals(0, sent.runLocal(ctx));
        assertEquals("language=en\n", Files.readString(users.resolve("puser/preferences.cfg")));
    }

    @Test
    void versionPairsMissingUserAndNullExport() throws Exception {
        // isNew false makes the copy go under outbox/A/changed; each of the other three cases
        // returns -1: a default item, a user without a folder, and an unknown device.
        assertEquals(0, new ProliferateUserItem("puser", false).prepareForSending(ctx, "A"));
        assertTrue(Files.exists(new File(IMEnvBase.getEnv("CD_VAR"), "outbox/A/changed/puser/preferences.cfg").toPath()));
        assertEquals(-1, new ProliferateUserItem().prepareForSending(ctx, "B"));
        assertEquals(-1, new ProliferateUserItem("nobody", true).prepareForSending(ctx, "B"));
        assertEquals(-1, new ProliferateUserItem("puser", true).prepareForSending(ctx, "unknown"));
        // Seen from device B, the item prepared for A succeeds and also runs locally with 0.
        System.setProperty("DEVICE_ID", "B");
        ProliferateUserItem fromB = new ProliferateUserItem("puser", true);
        assertEquals(0, fromB.prepareForSending(ctx, "A"));
        assertEquals(0, fromB.runLocal(ctx));
    }
}
