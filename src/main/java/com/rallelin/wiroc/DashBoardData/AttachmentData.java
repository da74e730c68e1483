package com.rallelin.wiroc.DashBoardData;

/**
 * Single object representing an attached file.
 */
public class AttachmentData {
    String description;
    String id;
    String name;
    /**
     * Not set by the constructor, so every attachment starts with no download started.
     */
    boolean downloadStarted;
    String fileUrl;
    String fileName;
    String fileType;
    int progress;
    int downloaded;

    /**
     * After construction only downloadStarted and progress can change. The other fields have no setters.
     */
    public AttachmentData(String id, String name, String description, String fileUrl, String fileName, String fileType, int progress, int downloaded) {
        super();
        this.id = id;
        this.name = name;
        this.description = description;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.fileType = fileType;
        this.progress = progress;
        this.downloaded = downloaded;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDownloadStarted() {
        return downloadStarted;
    }

    public void setDownloadStarted(boolean downloadStarted) {
        this.downloadStarted = downloadStarted;
    }

    public String getDescription() {
        return description;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getDownloaded() {
        return downloaded;
    }
}
