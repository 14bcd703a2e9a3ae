/*
 * Tests how UserPreferences loads, takes form input and saves, each time for a new user folder
 * under USERS_DATA named from nanoTime, so tests don't share files. The legacy cases also write
 * CD_VAR/dcmmkdir.cfg, one file for all users, which noSharedLegacy deletes after every test.
 */
package mellevex.util;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.TabToolbox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class UserPreferencesTest {
    final Path users = new File(IMEnvBase.getEnv("USERS_DATA")).toPath();
    final Path dcmmkdir = new File(IMEnvBase.getEnv("CD_VAR"), "dcmmkdir.cfg").toPath();
    String user;

    @BeforeEach
    void newUser() throws Exception {
        user = "u" + System.nanoTime();
        Files.createDirectories(users.resolve(user));
        Files.createDirectories(dcmmkdir.getParent());
    }

    @AfterEach
    void noSharedLegacy() throws Exception {
        Files.deleteIfExists(dcmmkdir);
    }

    /**
     * Builds a session whose request holds only the given pairs, as a submitted preferences form.
     */
    static IMSession form(String user, String... params) {
        Map<String, String[]> map = new HashMap<String, String[]>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], new String[] {params[i + 1]});
        }
        return new IMSession(user, "sid", new IMRequest(map), new PrintWriter(new StringWriter()));
    }

    UserPreferences loaded() {
        UserPreferences pref = new UserPreferences(user);
        pref.load();
        return pref;
    }

    @Test
    void formIsSavedAndReadBack() {
        assertEquals("128x128", loaded().getPreference("qv_thumbnail_size"));
        UserPreferences pref = loaded();
        // cUPQVSize and cUPDefaultPage fill qv_thumbnail_size and default_page. burn_add_viewer
        // and burn_media_type were not in the form and come back as false and CD.
        pref.processForm(form(user, "cUPQVSize", "256x256", "cUPDefaultPage", "Preferences"));
        pref.save();
        UserPreferences again = loaded();
        assertEquals("256x256", again.getPreference("qv_thumbnail_size"));
        assertEquals("false", again.getPreference("burn_add_viewer"));
        assertEquals("CD", again.getPreference("burn_media_type"));
        assertTrue(Files.exists(users.resolve(user + "/preferences.cfg")));
        // getPrefValue reads the saved value by user name, and Preferences maps to the start page
        // /pref/index.jsp.
        assertEquals("/pref/index.jsp", TabToolbox.STARTPAGESMAP.get(UserPreferences.getPrefValue(user, "default_page")));
    }

    @Test
    void legacyFilesAreMigrated() throws Exception {
        // These legacy files use older key names, such as cSet and MEDIA_TYPE, which load carries
        // over to the new preferences.
        Files.writeString(users.resolve(user + "/quickview.rec"), "cSet=64x64\n");
        Files.writeString(users.resolve(user + "/settings.cfg"), "default_page=Preferences\nother=1\n");
        Files.writeString(dcmmkdir, "MEDIA_TYPE=DVD\nCOMPRESSION=JPEG\nOMITSR_CHECKED=true\n");
        UserPreferences pref = loaded();
        assertEquals("64x64", pref.getPreference("qv_thumbnail_size"));
        assertEquals("Preferences", pref.getPreference("default_page"));
        assertEquals("DVD", pref.getPreference("burn_media_type"));
        assertEquals("JPEG", pref.getPreference("burn_compression"));
        assertEquals("true", pref.getPreference("burn_omit_sr"));
        // quickview.rec is deleted, while settings.cfg stays and only loses default_page.
        assertFalse(Files.exists(users.resolve(user + "/quickview.rec")));
        assertFalse(Files.readString(users.resolve(user + "/settings.cfg")).contains("default_page"));
        assertTrue(Files.exists(users.resolve(user + "/preferences.cfg")));
    }

    @Test
    void legacyCompressionCheckbox() throws Exception {
        // UNCOMPRESS_CHECKED=false becomes AsIs. For a second user, a legacy file without that
        // entry gives Uncompressed.
        Files.writeString(dcmmkdir, "UNCOMPRESS_CHECKED=false\n");
        assertEquals("AsIs", loaded().getPreference("burn_compression"));
        Files.writeString(dcmmkdir, "MEDIA_TYPE=USB\n");
        user = user + "b";
        Files.createDirectories(users.resolve(user));
        assertEquals("Uncompressed", loaded().getPreference("burn_compression"));
    }

    @Test
    void noFolderNoChangeAndUnknownKey() {
        // A user without a folder still gets defaults, and loading does not create the folder.
        user = "nofolder" + System.nanoTime();
        assertEquals("CD", loaded().getPreference("burn_media_type"));
        assertFalse(Files.exists(users.resolve(user)));
        user = "u" + System.nanoTime();
        UserPreferences pref = loaded();
        // Setting the value the preference already has leaves nothing changed, and the debug text
        // reports NOT CHANGED.
        pref.setPreference("burn_media_type", "CD");
        pref.save();
        assertTrue(pref.getDebug().contains("NOT CHANGED"));
        // An unknown key throws IllegalArgumentException both when read and when named to
        // processForm.
        assertThrows(IllegalArgumentException.class, () -> pref.getPreference("nosuch"));
        assertThrows(IllegalArgumentException.class, () -> pref.processForm(form(user), new String[] {"nosuch"}));
    }

    @Test
    void aNewLanguageAsksForARefresh() {
        UserPreferences pref = loaded();
        // Setting system leaves isRefreshNeeded false; setting en turns it on.
        pref.setPreference("language", "system");
        assertFalse(pref.isRefreshNeeded());
        pref.setPreference("language", "en");
        assertTrue(pref.isRefreshNeeded());
    }
}
