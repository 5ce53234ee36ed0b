package df.misroomies.model.web;

/**
 * The status code and body text of a server answer.
 */
public class APIResponse {
    private int status;
    private String responseText;

    public APIResponse(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    public int getStatus() {
        return status;
    }

    public String getResponseText() {
        return responseText;
    }
}
