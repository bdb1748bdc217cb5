/*
 * Carries one progress event from the transfer service to its clients: which folder and file it
 * concerns, how far each has got, whether the step finished or failed, and image and video counts
 * copied from the file record. The service fills it through setters and publishes it.
 * writeToParcel and the Parcel constructor carry its thirteen fields across the binder in one
 * fixed order.
 */
package com.meltevel.gallerylocklite.cloud;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Item that contains information about the progress of the file transfer.
 *
 */
public class ProgressItem implements Parcelable
{

    /**
     * The direction of the transfer. The service copies it from the file record and treats 1 as
     * upload and 2 as download.
     */
    private int upDown = 1;

    private String folderName = "";

    private String fileName = "";

    /**
     * Percent done for the current file. The service sets it to 100 when it reports a failure.
     */
    private int fileProgress = 0;

    /**
     * Percent of the folder's files done, from 0 to 100, computed as done / total * 100 and
     * truncated.
     */
    private int folderProgress = 0;

    /**
     * The same count as text, for example "3/8".
     */
    private String folderProgressText = "";

    /**
     * 1 marks the closing item of a folder; the default 2 marks every other item.
     */
    private int finishFlag = 2;

    /**
     * Set to 1 once a file has been sent. publishProgress counts such items unless the result code
     * is 2.
     */
    private int stateFlag = 2;

    /**
     * 1 by default; 2 marks a failed file.
     */
    private int resultCode = 1;

    /**
     * Counts copied unchanged from the file record that the item reports on.
     */
    int downloadableImageCount = 0;
    int downloadableVideoCount = 0;

    int uploadableImageCount = 0;
    int uploadableVideoCount = 0;

    public ProgressItem()
    {

    }

    public int getDownloadableImageCount()
    {
        return downloadableImageCount;
    }

    public int getDownloadableVideoCount()
    {
        return downloadableVideoCount;
    }

    public String getFileName()
    {
        return fileName;
    }

    public int getFileProgress()
    {
        return fileProgress;
    }

    public int getFinishFlag()
    {
        return finishFlag;
    }

    public int getStateFlag()
    {
        return stateFlag;
    }

    public String getFolderName()
    {
        return folderName;
    }

    public int getFolderProgress()
    {
        return folderProgress;
    }

    public String getFolderProgressText()
    {
        return folderProgressText;
    }

    public int getResultCode()
    {
        return resultCode;
    }

    public int getUploadableImageCount()
    {
        return uploadableImageCount;
    }

    public int getUploadableVideoCount()
    {
        return uploadableVideoCount;
    }

    public void readFromParcel(Parcel in)
    {
    }

    public void setDownloadableImageCount(int downloadableImageCount)
    {
        this.downloadableImageCount = downloadableImageCount;
    }

    public void setDownloadableVideoCount(int downloadableVideoCount)
    {
        this.downloadableVideoCount = downloadableVideoCount;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setFileProgress(int progress)
    {
        this.fileProgress = progress;
    }

    public void setFinishFlag(int finishFlag)
    {
        this.finishFlag = finishFlag;
    }

    public void setStateFlag(int stateFlag)
    {
        this.stateFlag = stateFlag;
    }

    public void setFolderName(String folder)
    {
        this.folderName = folder;
    }

    public void setFolderProgress(int progress)
    {
        this.folderProgress = progress;
    }

    public void setFolderProgressText(String progressText)
    {
        this.folderProgressText = progressText;
    }

    public void setResultCode(int code)
    {
        this.resultCode = code;
    }

    @Override
    public String toString()
    {
        // Builds a multi-line dump of the fields, one name:value pair per line.
        return new StringBuffer("==== Progress Item valus ====\n")
                .append("updown:" + upDown + "\n")
                .append("folderName:" + folderName + "\n")
                .append("fileName:" + fileName + "\n")
                .append("fileProgress:" + fileProgress + "\n")
                .append("folderProgress:" + folderProgress + "\n")
                .append("folderProgressText:" + folderProgressText + "\n")
                .append("finish:" + finishFlag + "\n")
                .append("resultCode:" + resultCode + "\n")
                .append("downloadAbleImageCnt:" + downloadableImageCount + "\n")
                .append("downloadAbleVideoCnt:" + downloadableVideoCount + "\n")
                .append("uploadAbleImageCnt:" + uploadableImageCount + "\n")
                .append("uploadAbleVideoCnt:" + uploadableVideoCount + "\n").toString();
    }

    public void setUpDown(int upDown)
    {
        this.upDown = upDown;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * This order is the wire format. The Parcel constructor reads the same thirteen values in the
     * same order, so a field added or moved here must be changed there too.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(upDown);
        out.writeString(folderName);
        out.writeString(fileName);
        out.writeInt(fileProgress);
        out.writeInt(folderProgress);
        out.writeString(folderProgressText);
        out.writeInt(finishFlag);
        out.writeInt(stateFlag);
        out.writeInt(resultCode);
        out.writeInt(downloadableImageCount);
        out.writeInt(downloadableVideoCount);
        out.writeInt(uploadableImageCount);
        out.writeInt(uploadableVideoCount);
    }

    public void setUploadableImageCount(int uploadableImageCount)
    {
        this.uploadableImageCount = uploadableImageCount;
    }

    public void setUploadableVideoCount(int uploadableVideoCount)
    {
        this.uploadableVideoCount = uploadableVideoCount;
    }

    /**
     * Rebuilds items through the Parcel constructor; newArray serves typed arrays.
     */
    public static final Parcelable.Creator<ProgressItem> CREATOR
            = new Parcelable.Creator<ProgressItem>()
    {
        public ProgressItem createFromParcel(Parcel in)
        {
            return new ProgressItem(in);
        }

        public ProgressItem[] newArray(int size)
        {
            return new ProgressItem[size];
        }
    };

    /**
     * Reads the values in writeToParcel's order. A mismatch would shift every field read after it.
     */
    public ProgressItem(Parcel in)
    {
        upDown = in.readInt();
        folderName = in.readString();
        fileName = in.readString();
        fileProgress = in.readInt();
        folderProgress = in.readInt();
        folderProgressText = in.readString();
        finishFlag = in.readInt();
        stateFlag = in.readInt();
        resultCode = in.readInt();
        downloadableImageCount = in.readInt();
        downloadableVideoCount = in.readInt();
        uploadableImageCount = in.readInt();
        uploadableVideoCount = in.readInt();
    }

}
