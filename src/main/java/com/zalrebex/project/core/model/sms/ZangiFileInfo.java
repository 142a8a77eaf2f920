/*
 * A Jackson bean describing one sent file: its name, extension, size and path. Unknown JSON keys
 * are dropped when reading. The joined full name is derived on demand and kept out of the JSON,
 * because its getter is marked to be ignored. The class is also Serializable, so it can be passed
 * through Java serialization.
 */
package com.zalrebex.project.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Describes a sent file; travels as JSON in a file message's msgInfo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiFileInfo implements Serializable {
    private String fileName;
    private String fileType;
    /**
     * A boxed Long, so the size stays null when the JSON has no such key.
     */
    private Long fileSize;
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /** "name.type", or just the name when there is no type. */
    @JsonIgnore
    public String getFullFileName() {
        // Example: fileName "report" with fileType "pdf" gives "report.pdf". With fileType null or
        // "" the result is "report", so no trailing dot appears.
        return fileType == null || fileType.isEmpty() ? fileName : fileName + "." + fileType;
    }
}
