/*
 * An advertisement's id and URL, fixed at construction, plus image bytes that start null and are
 * filled in later through setImage.
 */
package df.misroomies.model;

public class Advertisement {
    private int id;
    private String url;
    private byte[] image;

    public Advertisement(int id, String url) {
        this.id = id;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
