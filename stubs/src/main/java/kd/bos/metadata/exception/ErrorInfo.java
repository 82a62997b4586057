// Stand-in of the platform: an error a metadata save found on one item.
package kd.bos.metadata.exception;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ErrorInfo {
    private String itemId;
    private String error;
    private String level = "Error";

    public ErrorInfo() {
    }

    public ErrorInfo(String itemId, String error) {
        this.itemId = itemId;
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
