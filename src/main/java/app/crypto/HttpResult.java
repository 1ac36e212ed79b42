/*
 * Pairs an HTTP status code with an optional reason text and classifies the code as success or
 * not.
 */
package app.crypto;

import java.net.HttpURLConnection;

public class HttpResult {

    private final int code;
    private final String reason;

    public HttpResult(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public String getReason(){
		return reason;
	}
    public boolean isSuccess() {
        return isSuccessCode(code);
    }

    public int getCode() {
        return code;
    }

    /**
     * Treats an empty reason the same as a null one.
     */
    public boolean hasReason() {
        return reason != null && !reason.isEmpty();
    }

    /**
     * Only 200, 201, 202 and 204 count as success. Other 2xx codes, such as 203 or 206, do not.
     */
    public static boolean isSuccessCode(int code) {
        switch (code) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_NO_CONTENT:
                return true;
            default:
                return false;
        }
    }
}
