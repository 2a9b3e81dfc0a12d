// Stand-in for the face verification vendor service (a device camera plus the vendor's liveness and
// identity check), which can't be had here. Sign-in checks the signed nonce the game's server gave;
// the face check compares the real-name data with itself: a non-empty name and an 18-character
// resident id number whose check character is right (GB 11643).
package local.face;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class FaceVerifyService {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";

    private FaceVerifyService() {
    }

    /** One answer: passed, a code ("0" when passed) and a message. */
    public static final class Result {
        public final boolean passed;
        public final String code;
        public final String message;

        Result(boolean passed, String code, String message) {
            this.passed = passed;
            this.code = code;
            this.message = message;
        }
    }

    /** The sign the service expects: SHA-1 hex of faceId + orderNo + nonce. */
    public static String sign(String faceId, String orderNo, String nonce) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : sha1.digest((faceId + orderNo + nonce).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Result login(String faceId, String orderNo, String nonce, String sign) {
        if (faceId == null || faceId.isEmpty() || orderNo == null || orderNo.isEmpty()) {
            return new Result(false, "1001", "missing face id or order");
        }
        if (!sign(faceId, orderNo, nonce).equals(sign)) {
            return new Result(false, "1002", "bad sign");
        }
        return new Result(true, "0", "login ok");
    }

    public static Result verify(String name, String idNo) {
        if (name == null || name.trim().isEmpty()) {
            return new Result(false, "2001", "no name");
        }
        if (idNo == null || !idNo.matches("\\d{17}[\\dXx]")) {
            return new Result(false, "2002", "id number malformed");
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNo.charAt(i) - '0') * WEIGHTS[i];
        }
        if (Character.toUpperCase(idNo.charAt(17)) != CHECK_CHARS.charAt(sum % 11)) {
            return new Result(false, "2003", "id number check failed");
        }
        return new Result(true, "0", "face matches");
    }
}
