/*
 * Describes one image change as a deletion flag plus a new image string. The two values are
 * independent, so both can be set at once, and newImage stays null until setNewImage is called.
 */
package resto.chain.corporation.dto;

import resto.db.DataClass;

@DataClass
public class ImageChangeRequest {

    private boolean isDeleted;

    private String newImage;

    protected ImageChangeRequest() {
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getNewImage() {
        return newImage;
    }

    public void setNewImage(String newImage) {
        this.newImage = newImage;
    }
}
