/*
 * Holds one menu row's title text, set at construction and only read afterwards.
 */
package df.misroomies.menu.model;

public class MenuSingleLineItem {
    private String title;

    public MenuSingleLineItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
