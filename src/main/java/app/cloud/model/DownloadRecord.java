/*
 * Holds one file transfer as a Parcelable so lists of them can be handed between components. The
 * setters fill it in and the getters read it back. Several getters share a field: getFileName,
 * getTitle and getRemoteName all return name, and getFilePath returns getLocalPath. Every string
 * field starts empty and type and mediaType start at 1, so a field that was never set reads as
 * that default rather than null. writeToParcel and the private Parcel constructor must handle the
 * fields in the same order.
 */
package app.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import app.util.AppConfig;

/**
 * One file to transfer, built by the cloud screen's compare and sent by the transfer service:
 * type 1 uploads the hidden file thumbnailPath (its stored name) as name, type 2 downloads the
 * remote file name. Every record also carries its folder's counts: downloadableImageCount and
 * downloadableVideoCount of the files to download, uploadableImageCount and uploadableVideoCount
 * of those to upload.
 */
public class DownloadRecord implements Parcelable {
	/**
	 * The stored name only, relative to AppConfig.hiddenFilesDir; getLocalPath joins the two when
	 * an upload needs the real file.
	 */
	private String thumbnailPath = "";
	private String path = "";
	/**
	 * One field serves as the local file name, the display title and the remote name, so setting
	 * it changes all three getters.
	 */
	private String name = "";
	private int type = 1;
	private int mediaType = 1;
	private String remoteId = "";
	private String downloadUrl = "";
	/**
	 * Kept as a primitive long; setFileSize turns a missing size into 0.
	 */
	private long fileSize;
	private String parentId = "";
	private int downloadableImageCount;
	private int downloadableVideoCount;
	private int uploadableImageCount;
	private int uploadableVideoCount;

	public DownloadRecord() {
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** 1 upload, 2 download. */
	public void setType(int type) {
		this.type = type;
	}

	/** 1 image, 2 video. */
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setFileSize(Long fileSize) {
		// A null Long would throw NullPointerException on unboxing, so it is stored as 0 instead.
		this.fileSize = fileSize == null ? 0 : fileSize;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setDownloadableImageCount(int downloadableImageCount) {
		this.downloadableImageCount = downloadableImageCount;
	}

	public void setDownloadableVideoCount(int downloadableVideoCount) {
		this.downloadableVideoCount = downloadableVideoCount;
	}

	public void setUploadableImageCount(int uploadableImageCount) {
		this.uploadableImageCount = uploadableImageCount;
	}

	public void setUploadableVideoCount(int uploadableVideoCount) {
		this.uploadableVideoCount = uploadableVideoCount;
	}

	public String getPath() {
		return path;
	}

	public String getFileName() {
		return name;
	}

	public String getTitle() {
		return name;
	}

	public String getRemoteName() {
		return name;
	}

	public int getUpDown() {
		return type;
	}

	/** The hidden file an upload reads. */
	public String getLocalPath() {
		// Joins the hidden directory and the stored name, for example hiddenFilesDir plus "a.glk"
		// gives hiddenFilesDir/a.glk. The path is built afresh on each call from the current
		// AppConfig value.
		return new File(AppConfig.hiddenFilesDir, thumbnailPath).getPath();
	}

	public String getFilePath() {
		return getLocalPath();
	}

	public String getParentId() {
		return parentId;
	}

	public long getSize() {
		return fileSize;
	}

	public String getUrl() {
		return downloadUrl;
	}

	public int getDownloadableImageCount() {
		return downloadableImageCount;
	}

	public int getDownloadableVideoCount() {
		return downloadableVideoCount;
	}

	public int getUploadableImageCount() {
		return uploadableImageCount;
	}

	public int getUploadableVideoCount() {
		return uploadableVideoCount;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written to the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here is the wire format. A field added here must be read at the same
		// position in the Parcel constructor.
		out.writeString(thumbnailPath);
		out.writeString(path);
		out.writeString(name);
		out.writeInt(type);
		out.writeInt(mediaType);
		out.writeString(remoteId);
		out.writeString(downloadUrl);
		out.writeLong(fileSize);
		out.writeString(parentId);
		out.writeInt(downloadableImageCount);
		out.writeInt(downloadableVideoCount);
		out.writeInt(uploadableImageCount);
		out.writeInt(uploadableVideoCount);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. If one read is out of place,
	 * every later field gets the wrong value, or an int is read where a string was written.
	 */
	private DownloadRecord(Parcel in) {
		thumbnailPath = in.readString();
		path = in.readString();
		name = in.readString();
		type = in.readInt();
		mediaType = in.readInt();
		remoteId = in.readString();
		downloadUrl = in.readString();
		fileSize = in.readLong();
		parentId = in.readString();
		downloadableImageCount = in.readInt();
		downloadableVideoCount = in.readInt();
		uploadableImageCount = in.readInt();
		uploadableVideoCount = in.readInt();
	}

	public static final Parcelable.Creator<DownloadRecord> CREATOR = new Parcelable.Creator<DownloadRecord>() {
		public DownloadRecord createFromParcel(Parcel in) {
			return new DownloadRecord(in);
		}

		// The array holds nulls; the framework fills it with createFromParcel.
		public DownloadRecord[] newArray(int size) {
			return new DownloadRecord[size];
		}
	};
}
