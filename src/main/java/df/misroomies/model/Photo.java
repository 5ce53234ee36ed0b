package df.misroomies.model;

/**
 * A photo of an offer: new ones carry the image bytes, stored ones the URL to fetch them from.
 */
public class Photo {
    private int id;
    private byte[] image;
    private String url;

    public Photo() {
    }

    public Photo(int id, byte[] image) {
        this.id = id;
        this.image = image;
    }

    public Photo(int id, String url) {
        this.id = id;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public byte[] getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
