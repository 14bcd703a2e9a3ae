/*
 * Runs the single-study calls through RmiSubstituteStub on two rows that are reseeded before each
 * test: c.here, owned by A, and c.atB, owned by B. All c.% rows are removed before and after each
 * test. Calls on c.here are answered by device A. A call on c.atB that runs directly must throw a
 * RedirectCallException naming B, because through the stub that redirect would be followed.
 */
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;
import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall.CommitRequest;
import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall.CommitResult;
import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall.ShortcutMode;
import com.calretro.rmisubstitute.call.singlestudy.DescribeStudyCall;
import com.calretro.rmisubstitute.call.singlestudy.Forward2ParentCall;
import com.calretro.rmisubstitute.call.singlestudy.QCMergeCall;
import com.calretro.rmisubstitute.call.singlestudy.QCMergeCall.RMIQCMergeChanges;
import com.calretro.rmisubstitute.call.singlestudy.QCMergeCall.RMIQCMergeChanges.FieldSource;
import com.calretro.rmisubstitute.call.singlestudy.QCMergeCall.RMIQCMergeChanges.RMIQCFieldData;
import com.calretro.rmisubstitute.call.singlestudy.UploadStudyCall;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

class SingleStudyCallsTest {
    final RmiSubstituteStub stub = new RmiSubstituteStub(new RMIContext("tester"));

    @BeforeEach
    void seed() throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.execute("DELETE FROM study WHERE STYIUID LIKE 'c.%'");
            // Only some columns are filled; PNAME and MODALITY show up as PNAM and MODY in the
            // describe text.
            st.execute("INSERT INTO study (STYIUID,PNAME,MODALITY,OWNER) VALUES ('c.here','Doe','CT','A'),('c.atB','Roe','MR','B')");
        }
    }

    @AfterEach
    void clean() throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.execute("DELETE FROM study WHERE STYIUID LIKE 'c.%'");
        }
    }

    /**
     * Takes field ids and values in alternation, so commit(s, "PNAM", "X") maps PNAM to X. An odd
     * count throws ArrayIndexOutOfBoundsException at the last key.
     */
    static CommitRequest commit(String study, String... values) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < values.length; i += 2) {
            map.put(values[i], values[i + 1]);
        }
        return new CommitRequest(study, CommitStudyCall.EditMode.DEFAULT, null, map);
    }

    @Test
    void describeHereOrRedirectToTheOwner() throws Exception {
        String text = stub.call("A", new DescribeStudyCall("c.here", "127.0.0.1", null));
        // The describe text holds one id=value line per field, so the test looks for whole lines
        // ending in a newline.
        assertTrue(text.contains("PNAM=Doe\n") && text.contains("MODY=CT\n"), text);
        RedirectCallException rce = assertThrows(RedirectCallException.class,
                () -> new DescribeStudyCall("c.atB", "127.0.0.1", null).run(new RMIContext("tester")));
        assertEquals("B", rce.getDevice());
    }

    @Test
    void commitCreatesChangesAndRefusesAMissingStudy() throws Exception {
        CommitRequest create = commit("c.new", "PNAM", "New^Pat", "DATE", "20260301_120000");
        // setMkStudy(1) lets the commit create the missing study. STAT is not in the map, yet it
        // comes back as 1.
        create.setMkStudy(1);
        CommitResult created = stub.call("A", new CommitStudyCall(create));
        assertEquals("New^Pat", created.m_resultPrp.getProperty("PNAM"));
        assertEquals("20260301_120000", created.m_resultPrp.getProperty("DATE"));
        assertEquals("1", created.m_resultPrp.getProperty("STAT"));
        CommitResult changed = stub.call("A", new CommitStudyCall(commit("c.new", "PNAM", "Other^Pat")));
        assertEquals("Other^Pat", changed.m_resultPrp.getProperty("PNAM"));
        // A commit on an absent study without mkStudy reports through m_error and leaves
        // m_resultPrp null instead of throwing.
        CommitResult missing = stub.call("A", new CommitStudyCall(commit("c.none", "PNAM", "X")));
        assertNull(missing.m_resultPrp);
        assertNotNull(missing.m_error);
        // toEnum matches case-sensitively, so the lowercase name gives NONE.
        assertEquals(ShortcutMode.NONE, ShortcutMode.toEnum("shortcut"));
        assertEquals(ShortcutMode.SHORTCUT, ShortcutMode.toEnum("SHORTCUT"));
    }

    @Test
    void qcMergeTakesTheFieldsNotFromTheStudy() throws Exception {
        RMIQCMergeChanges changes = new RMIQCMergeChanges();
        changes.addValue("PNAM", new RMIQCFieldData("Merged^Pat", FieldSource.ORDER));
        changes.addValue("MODY", new RMIQCFieldData("US", FieldSource.STUDY));
        // PNAM comes from the order and is written. MODY comes from the study and is skipped, so
        // describe shows the merged name and still CT.
        assertTrue(stub.call("A", new QCMergeCall(new QCMergeCall.Attributes("c.here", changes, null, null))));
        String text = stub.call("A", new DescribeStudyCall("c.here", null, null));
        assertTrue(text.contains("PNAM=Merged^Pat\n") && text.contains("MODY=CT\n"), text);
        assertThrows(RedirectCallException.class,
                () -> new QCMergeCall(new QCMergeCall.Attributes("c.atB", changes, null, null)).run(new RMIContext("tester")));
    }

    @Test
    void forwardWrapsTheErrorOrRedirects() throws Exception {
        // A missing study comes back as a failed Result whose error wraps a LocalException; call
        // itself does not throw.
        Forward2ParentCall.Result result = stub.call("A", new Forward2ParentCall("c.none", null));
        assertFalse(result.m_succeeded);
        assertTrue(result.m_error.getCause() instanceof LocalException);
        assertThrows(RedirectCallException.class, () -> new Forward2ParentCall("c.atB", null).run(new RMIContext("tester")));
    }

    @Test
    void uploadHereOrTowardTheHub() throws Exception {
        File file = File.createTempFile("study", ".dcm");
        Files.writeString(file.toPath(), "image");
        // With A as the hub, the file is copied on this device into CD_VAR/upload under its own
        // name.
        assertTrue(stub.call("A", new UploadStudyCall(new UploadStudyCall.Attributes("A", "A", file.getPath(), new String[] {"c.here"}))));
        assertEquals("image", Files.readString(new File(IMEnvBase.getEnv("CD_VAR"), "upload/" + file.getName()).toPath()));
        // Both B and an unknown hub name must redirect to B, so the target is not simply the hub
        // argument.
        for (String hub : new String[] {"B", "elsewhere"}) {
            RedirectCallException rce = assertThrows(RedirectCallException.class, () ->
                    new UploadStudyCall(new UploadStudyCall.Attributes("A", hub, file.getPath(), null)).run(new RMIContext("tester")));
            assertEquals("B", rce.getDevice());
        }
    }
}
