/*
 * Links one image URL to an offer id; a null URL is stored as "", so getImageUrl never returns
 * null.
 */
package ua.com.quasano.yoo.models;

public class PictureModel {
    private int actionId;
    private String imageUrl = "";

    public int getActionId() {
        return actionId;
    }
    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl == null ? "" : imageUrl;
    }
}
