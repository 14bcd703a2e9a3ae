/*
 * Formats and sends one syslog line per call over UDP. The constructor turns the facility name
 * into its index in FACILITIES, which is its syslog number; otherwise it parses the name as a
 * number, and otherwise it uses 1. syslog reads syslog.cfg again on every call, builds the
 * priority and header, and sends from a new socket, which is closed after each send. A failed send
 * is logged rather than thrown.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/** Sends RFC 3164 messages to the syslog host and port of syslog.cfg (this machine's port 514 by default). */
public class Syslog {
    private static final List<String> FACILITIES = Arrays.asList("kern", "user", "mail", "daemon", "auth",
            "syslog", "lpr", "news", "uucp", "cron", "authpriv", "ftp", "ntp", "audit", "alert", "clock",
            "local0", "local1", "local2", "local3", "local4", "local5", "local6", "local7");

    private final String m_ident;
    private final int m_option;
    private final int m_facility;

    /** @param facility a facility name such as "local0", or its number; "user" when unknown */
    public Syslog(String ident, int option, String facility) {
        m_ident = ident;
        m_option = option;
        int f = FACILITIES.indexOf(facility);
        if (f < 0) {
            try {
                f = Integer.parseInt(facility);
            }
            catch (NumberFormatException e) {
                f = 1;
            }
        }
        m_facility = f;
    }

    public void syslog(int level, String message) {
        Properties cfg = IMEnv.getConfig("syslog.cfg");
        String host = cfg.getProperty("host");
        String port = cfg.getProperty("port");
        String stamp = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        // The priority is facility times 8 plus level: local0, at index 16, with level 6 gives
        // <134>. A nonzero option adds this process id after the ident.
        byte[] data = ("<" + (m_facility * 8 + level) + ">" + stamp + " " + hostName() + " " + m_ident
                + (m_option != 0 ? "[" + ProcessHandle.current().pid() + "]" : "") + ": " + message)
                .getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, Math.min(data.length, 65000),
                    InetAddress.getByName(host == null ? "127.0.0.1" : host),
                    port == null ? 514 : Integer.parseInt(port)));
        }
        catch (Exception e) {
            Helper.ERRORLOG("syslog failed: " + e);
        }
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e) {
            return "localhost";
        }
    }
}
