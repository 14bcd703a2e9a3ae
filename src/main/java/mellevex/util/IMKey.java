/*
 * Derives a study key by hashing the study UID and session ID, and checks a given key by
 * recomputing it.
 */
package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** A study key opens one study for one HTTP session. */
public class IMKey {

    public static String studyKey(String studyIUID, String sessionID) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // SHA-256 over "studyIUID/sessionID" in UTF-8, written as 64 lowercase hex digits.
            return HexFormat.of().formatHex(md.digest((studyIUID + "/" + sessionID).getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkStudyKey(String studyIUID, String sessionID, String key) {
        // Null IDs give false without hashing; a null key never equals the computed one.
        return studyIUID != null && sessionID != null && studyKey(studyIUID, sessionID).equals(key);
    }
}
