package com.zalrebex.project.core.FileWorker.DataBase;

import com.zalrebex.project.core.FileWorker.FileDownloadRequset;
import com.zalrebex.project.core.FileWorker.FileUploadRequset;
import com.zalrebex.project.core.FileWorker.FileWorkerOption;
import com.zalrebex.project.core.FileWorker.FileWorkerState;
import com.zalrebex.project.core.ZFramework.ZRange;
import com.zalrebex.project.core.services.impl.PathManager;

/**
 * One chunk of a file transfer. Its key, number, range, state and transfer size are kept in
 * FileWorkerPartTable, so an interrupted transfer resumes from the stored parts.
 */
public class FileWorkerPart {
    private long id;
    private String key = "";
    private int number;
    private int startIndex;
    private int chunkLength;
    private int fileSizeForTransfer;
    private FileWorkerState state = FileWorkerState.none;
    private int progess;
    private int retryCountOfTransfer = FileWorkerOption.Companion.getRetryCount();
    private String serverPath;
    private FileDownloadRequset downloadRequest;
    private FileUploadRequset uploadRequest;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /** The part's name in its remote path: "part<number>". */
    public String getName() {
        return "part" + number;
    }

    /** Where the part's (encrypted) bytes are kept while it is transferred. */
    public String getFilePath() {
        java.io.File file = new java.io.File(PathManager.INSTANCE.getTEMP_DIR() + "parts/" + key);
        file.getParentFile().mkdirs(); // the key holds the user's folder: "<user>/<message id>"
        return file.getPath();
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getChunkLength() {
        return chunkLength;
    }

    public void setChunkLength(int chunkLength) {
        this.chunkLength = chunkLength;
    }

    /** The bytes of the source file this part covers. */
    public ZRange getRange() {
        return new ZRange(startIndex, startIndex + chunkLength);
    }

    public int getFileSizeForTransfer() {
        return fileSizeForTransfer;
    }

    public void setFileSizeForTransfer(int fileSizeForTransfer) {
        this.fileSizeForTransfer = fileSizeForTransfer;
    }

    /** How many bytes encryption added to the chunk. */
    public int getChunkAndEncryptSizeDelta() {
        return Math.max(0, fileSizeForTransfer - chunkLength);
    }

    public FileWorkerState getState() {
        return state;
    }

    public void setState(FileWorkerState state) {
        this.state = state;
    }

    public int getProgess() {
        return progess;
    }

    public void setProgess(int progess) {
        this.progess = progess;
    }

    public int getRetryCountOfTransfer() {
        return retryCountOfTransfer;
    }

    public void setRetryCountOfTransfer(int retryCountOfTransfer) {
        this.retryCountOfTransfer = retryCountOfTransfer;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public FileDownloadRequset getDownloadRequest() {
        return downloadRequest;
    }

    public void setDownloadRequest(FileDownloadRequset downloadRequest) {
        this.downloadRequest = downloadRequest;
    }

    public FileUploadRequset getUploadRequest() {
        return uploadRequest;
    }

    public void setUploadRequest(FileUploadRequset uploadRequest) {
        this.uploadRequest = uploadRequest;
    }
}
