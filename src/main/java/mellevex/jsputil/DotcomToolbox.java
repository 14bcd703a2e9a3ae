package mellevex.jsputil;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.proliferate.ProliferateFileItem;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/** The devices of the network, as ENV_CONF/dotcom.cfg lists them: ID.type, ID.version, ID.url, ID.parent. */
public class DotcomToolbox {

    private static Properties dotcomCfg() {
        return IMEnv.getConfig("dotcom.cfg");
    }

    public static String getSelfDeviceID() {
        return IMEnvBase.getEnv("DEVICE_ID");
    }

    public static Set<String> getDeviceIDs() {
        Set<String> ids = new TreeSet<String>();
        for (String key : dotcomCfg().stringPropertyNames()) {
            if (key.endsWith(".url")) {
                ids.add(key.substring(0, key.length() - 4));
            }
        }
        return ids;
    }

    public static RmiPeerType getDeviceType(String device) {
        return RmiPeerType.valueOf(dotcomCfg().getProperty(device + ".type"));
    }

    public static String getDeviceURL(String device) {
        return dotcomCfg().getProperty(device + ".url");
    }

    public static Integer getMainVersionSelf() throws IMException {
        return getMainVersion(getSelfDeviceID());
    }

    /** @throws IMException for a device that dotcom.cfg doesn't list */
    public static Integer getMainVersion(String device) throws IMException {
        String version = dotcomCfg().getProperty(device + ".version");
        if (version == null) {
            throw new IMException("Unknown device: " + device);
        }
        return Integer.valueOf(version.trim());
    }

    /** The device that owns the study, from the study table; null when this device holds it or knows no owner. */
    public static String getDeviceTowardOwner(String study) {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT OWNER FROM study WHERE STYIUID=?")) {
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            String owner = rs.next() ? rs.getString(1) : null;
            return owner == null || owner.equals(getSelfDeviceID()) ? null : owner;
        }
        catch (SQLException e) {
            Helper.defaultCatch(e);
            return null;
        }
    }

    /** null when the hub is this device, the hub when it is listed, else this device's parent. */
    public static String getServerNameTowards(String hub) {
        if (hub.equals(getSelfDeviceID())) {
            return null;
        }
        return getDeviceURL(hub) != null ? hub : getParentDeviceID();
    }

    public static String getParentDeviceID() {
        return dotcomCfg().getProperty(getSelfDeviceID() + ".parent");
    }

    /** Sends the file under USERS_DATA or CD_VAR, or its removal when it is gone, to every peer. */
    public static void proliferateFile(String file) {
        new RmiSubstituteStub(new RMIContext(null)).proliferate(new ProliferateFileItem(file));
    }
}
