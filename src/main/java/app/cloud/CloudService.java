/*
 * Declares the contract a cloud storage backend meets for the gallery: sign-in and readiness,
 * folder and file listing, folder creation, uploads and downloads keyed by a task id with progress
 * reporting, cancellation by that id, and account details. Transfers report progress through the
 * given ProgressItem and ProgressListener.
 */
package app.cloud;

import android.content.Context;

import com.meltevel.gallerylocklite.cloud.ProgressItem;

import java.io.IOException;
import java.util.ArrayList;

import app.cloud.exception.CloudException;
import app.cloud.model.AccountInfo;
import app.cloud.model.AuthCallback;
import app.cloud.model.DownloadRecord;
import app.cloud.model.ProgressCallback;
import app.cloud.model.ProgressListener;

public interface CloudService {
	public boolean initialize(Context context);
	public void reset();
	public void signIn(Context context);
	
	public boolean isReady();
	public ArrayList listFolders() throws IOException, CloudException;
	public void setListener(AuthCallback callback);
	public Object getCredential();
	public boolean createFolder(String folderName);
	public void uploadFile(String taskId, DownloadRecord upload, ProgressItem progressItem, ProgressListener listener) throws IOException;
	public void downloadFile(String taskId, DownloadRecord upload, ProgressItem progressItem, ProgressListener listener) throws IOException, CloudException;
	/**
	 * Takes the same task id that was passed to uploadFile or downloadFile.
	 */
	public void cancelTransfer(String taskId);
	public ArrayList listFiles(String folder, ProgressCallback pcb) throws IOException, CloudException;
	public AccountInfo getAccountInfo();
}
