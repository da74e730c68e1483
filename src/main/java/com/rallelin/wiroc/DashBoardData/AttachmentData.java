package com.rallelin.wiroc.DashBoardData;

/**
 * Single object representing an attached file.
 */
public class AttachmentData {
    String mimeType;
    String fileName;
    String url;
    /**
     * Not set by the constructor, so every attachment starts unselected.
     */
    boolean selected;
    String thumbnailUrl;
    String description;
    String path;
    int fileSize;
    int pageCount;

    /**
     * After construction only selected and fileSize can change. The other fields have no setters.
     */
    public AttachmentData(String fileName, String url, String mimeType, String thumbnailUrl, String description, String path, int fileSize, int pageCount) {
        super();
        this.fileName = fileName;
        this.url = url;
        this.mimeType = mimeType;
        this.thumbnailUrl = thumbnailUrl;
        this.description = description;
        this.path = path;
        this.fileSize = fileSize;
        this.pageCount = pageCount;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getPath() {
        return path;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getPageCount() {
        return pageCount;
    }
}
