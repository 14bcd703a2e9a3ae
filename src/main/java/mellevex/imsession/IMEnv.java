package mellevex.imsession;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class IMEnv extends IMEnvBase {
    public static final String ENV_CONF = getEnv("ENV_CONF");

    private static final ThreadLocal<Map<String, Connection>> s_connections =
            ThreadLocal.withInitial(HashMap::new);

    /** A properties file in the ENV_CONF folder; empty when the file can't be read. */
    public static Properties getConfig(String file) {
        Properties prp = new Properties();
        try (InputStream in = new FileInputStream(getEnv("ENV_CONF") + "/" + file)) {
            prp.load(in);
        }
        catch (IOException e) {
            prp.clear();
        }
        return prp;
    }

    /** A key of a properties file in the ENV_CONF folder; null when the file or the key is missing. */
    public static String getConfigProperty(String file, String key) {
        return getConfig(file).getProperty(key);
    }

    /** This thread's connection to this device's database, as db.cfg names it. */
    public static Connection getDB() throws SQLException {
        String device = getEnv("DEVICE_ID");
        Connection con = s_connections.get().get(device);
        if (con == null || !con.isValid(2)) {
            Properties db = getConfig("db.cfg");
            con = DriverManager.getConnection(db.getProperty(device + ".url"),
                    db.getProperty(device + ".user"), db.getProperty(device + ".password"));
            s_connections.get().put(device, con);
        }
        return con;
    }
}
