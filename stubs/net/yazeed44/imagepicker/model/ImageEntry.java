/*
 * Stand-in for MultipleImagePick's ImageEntry (net.yazeed44.imagepicker.model), which no package registry
 * serves: one picked image, by its file path.
 */
package net.yazeed44.imagepicker.model;

public class ImageEntry {

    /** File path of the image (MediaStore.Images.Media.DATA). */
    public final String path;

    public ImageEntry(String path) {
        this.path = path;
    }
}
