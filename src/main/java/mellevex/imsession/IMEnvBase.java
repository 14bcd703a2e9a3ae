package mellevex.imsession;

public class IMEnvBase {

    /**
     * A setting of this device: the environment variable of that name, unless a Java system
     * property of the same name is set (a -D on the command line, or a test acting as another device).
     */
    public static String getEnv(String name) {
        return System.getProperty(name, System.getenv(name));
    }
}
