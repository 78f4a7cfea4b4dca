package solvitix.parts;

// An image picked in the media frame: its name, media key and size in pixels (0 when unknown).
public class ImageInfo {
    final String name;
    final Object rowId;
    final int width, height;

    public ImageInfo(String name, Object rowId, int width, int height) {
        this.name = name;
        this.rowId = rowId;
        this.width = width;
        this.height = height;
    }
}
