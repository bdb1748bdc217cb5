/*
 * Implements the cloud contract on Google Drive, keeping all app folders under one top-level
 * "GalleryLock" folder. signIn builds the OAuth credential and, on a background thread, either
 * opens the account chooser or builds the Drive client. When called from an Activity, it then
 * finds or creates the root folder and loads the quota summary. Folder listing, folder creation
 * and file listing all use the root folder id, so they need a completed sign-in first. Uploads and
 * downloads run on the caller's thread under a task id. cancelTransfer uses that id to close an
 * upload's registered stream and to mark the id for the download loop.
 */
package app.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.meltevel.gallerylocklite.cloud.ProgressItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.cloud.exception.CloudException;
import app.gallery.model.MediaRecord;
import app.gallery.model.UploadTask;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.TextHelper;
import com.meltevel.gallerylocklite.R;
import app.cloud.model.AccountInfo;
import app.config.AppInfo;
import app.cloud.model.AuthCallback;
import app.cloud.model.CredentialHelper;
import app.cloud.model.DownloadRecord;
import app.cloud.model.ProgressCallback;
import app.cloud.model.ProgressListener;

public class GoogleDriveService implements CloudService {
	private Context context = null;
	private boolean ready = false;
	private GoogleAccountCredential credential = null;
	private AppPreferences settings = null;
	private Drive drive = null;
	/**
	 * Maps task id to the open upload input stream, so that cancelTransfer can close it from
	 * another thread. Every access is synchronized on the map itself.
	 */
	private HashMap uploadStreams = new HashMap();
	/**
	 * Stays empty until ensureRootFolder succeeds. Until then, listFolders and createFolder build
	 * their queries and parents from an empty id.
	 */
	private String rootFolderId = "";
	/**
	 * Task ids whose download should stop. Set by cancel calls and read by download threads.
	 */
	private ConcurrentHashMap cancelledDownloads = new ConcurrentHashMap();
	private AccountInfo accountInfo = null;
	
	public GoogleDriveService(Context con) {
		context = con;
		settings = new AppPreferences(con);
	}
	 
	/**
	 * Looks for a non-trashed folder titled "GalleryLock" anywhere in the drive, with no parent
	 * filter, and takes the first match. If none exists, it creates one with no parent given. Only
	 * after that does it flag the service ready, broadcast DRIVE_READY_ACTION and record the
	 * current cloud as logged on. A failure rethrows before any of these happen.
	 */
	private void ensureRootFolder() throws IOException {
		try {
			String query = "title = 'GalleryLock' and mimeType = 'application/vnd.google-apps.folder'"
					+ " and trashed = false";

			Drive.Files.List listRequest = drive.files().list().setQ(query);

			// Execute the query.
			FileList files = listRequest.execute();

			List items = files.getItems();

			if (items == null || items.size() == 0) {
				File folder = new File();
				folder.setTitle("GalleryLock");
				folder.setMimeType("application/vnd.google-apps.folder");
				File created = drive.files().insert(folder).execute();
				if (created != null) {
					rootFolderId = created.getId();
				}
			} else {
				File root = (File) items.get(0);
				rootFolderId = root.getId();
			}
			
			ready = true;
			context.sendBroadcast(new Intent(AppInfo.DRIVE_READY_ACTION));
			settings.setCloudLoggedOn(settings.getCurrentCloud(), true);
		} catch (UserRecoverableAuthIOException e) {
			e.printStackTrace();
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Escaping matters for titles such as O'Hara. The result must hold at least one folder,
	 * because the first item is read without a size check. The lookup is not limited to the root
	 * folder, so when titles are duplicated the first match wins.
	 */
	private String findFolderId(String folderName) throws IOException {
		// escape backslashes and single quotes for the Drive query syntax
		String escapedName = String.valueOf(folderName).replace("\\", "\\\\").replace("'", "\\'");
		String query = "title = '" + escapedName
				+ "' and mimeType = 'application/vnd.google-apps.folder'"
				+ " and trashed = false";

		Drive.Files.List listRequest = drive.files().list().setQ(query);

		// Execute the query.
		FileList files = listRequest.execute();

		List items = files.getItems();
		File folder = (File) items.get(0);

		return folder.getId();
	}
	
	/**
	 * The containsKey check inside the same lock keeps removal atomic with respect to uploadFile
	 * and cancelTransfer.
	 */
	private void removeStream(String id) {
		synchronized(uploadStreams) {
			if(uploadStreams.containsKey(id)) {
				uploadStreams.remove(id);
			}
		}
	}
	
	private void loadAccountInfo() {
		try {
			About about = drive.about().get().execute();
			accountInfo = new AccountInfo();
			accountInfo.setName(about.getName());
			accountInfo.setQuotaTotal(about.getQuotaBytesTotal());
			accountInfo.setQuotaUsed(about.getQuotaBytesUsed());
			
			String template = context.getResources().getString(R.string.drive_quota_summary);
			String summary = template.replaceAll("@1", TextHelper.formatFileSize(about.getQuotaBytesTotal(), true)).replaceAll("@2", TextHelper.formatFileSize(about.getQuotaBytesUsed(), true));
			accountInfo.setSummary(summary);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public ArrayList listFolders() throws IOException {		
		ArrayList folders = new ArrayList();
		List allData = new ArrayList();
		
		Drive.Files.List request = drive.files().list().setQ("mimeType = 'application/vnd.google-apps.folder'"
                + " and trashed = false" + " and '" + rootFolderId + "' in parents");

        // Pages are fetched until the next page token is null or empty. An IOException on any page
        // ends the loop but keeps the pages already collected.
        do {
            try {
                FileList files = request.execute();

                allData.addAll(files.getItems());

                request.setPageToken(files.getNextPageToken());
            } catch (IOException e) {
				e.printStackTrace();
                request.setPageToken(null);
            }
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);
        
        // The folders are sorted oldest first by creation date. Each UploadTask carries the Drive
        // folder id in its errorMessage field and the title in its folder field.
        Collections.sort(allData, new CreatedDateComparator());
        for(Iterator i = allData.iterator(); i.hasNext();) {
        	File folder = (File)i.next();
        	UploadTask entry = new UploadTask();
        	entry.setErrorMessage(folder.getId());
        	// single quotes in a title are replaced by a marker text
        	entry.setFolder(folder.getTitle().replaceAll("'", "_\"'\" char_is_not_allowed."));
        	
        	folders.add(entry);
        }
        
        return folders;
	}

	@Override
	public boolean initialize(Context context) {
		// Clearing the stored account makes the next signIn from an Activity open the account
		// chooser. The method always returns true.
		settings.setDriveAccount("");
		return true;
	}

	@Override
	public void reset() {
	}

	@Override
	public void signIn(final Context caller) {
		// The credential is built from the constructor's context, not from caller. Its account
		// name is set on the worker thread.
		credential = GoogleAccountCredential.usingOAuth2(context,
				Collections.singleton(DriveScopes.DRIVE));
		new Thread(new Runnable() {
			@Override
			public void run() {
				Activity act = null;
				if(caller instanceof Activity) {
					act = (Activity)caller;
				}
				
				// With no Activity, the chooser cannot be shown. The stored account is then used
				// even if it is empty, and the root folder and account info are not loaded.
				if (act != null && "".equals(settings.getDriveAccount())) {
					CredentialHelper.chooseAccount(act, credential);
				} else {
					credential.setSelectedAccountName(settings.getDriveAccount());
					drive = CredentialHelper.buildDriveService(credential);
					
					if(act != null) {
						try {
							ensureRootFolder();
							loadAccountInfo();
						} catch (UserRecoverableAuthIOException e) {
							// The intent from the exception asks the user to grant Drive access.
							// Its result comes back to the activity under request code 2.
							Intent intent = e.getIntent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
							// request code for the authorization result
							act.startActivityForResult(intent, 2);
						} catch (Exception e) {
							// The toast is posted to the UI thread through showToast, because this
							// code runs on the worker thread.
							showToast(act, R.string.drive_connect_failed);
						}
					}
				}
			}
		}).start();
	}

	@Override
	public void setListener(AuthCallback callback) {
	}

	@Override
	public Object getCredential() {
		return credential;
	}

	@Override
	public boolean createFolder(String folderName) {
		try {
			File file = new File();
			file.setTitle(folderName);
			file.setMimeType("application/vnd.google-apps.folder");
			// The new folder is created under the root folder, which is where listFolders looks
			// for folders.
			file.setParents(Arrays.asList(new ParentReference().setId(rootFolderId)));
			drive.files().insert(file).execute();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}			
	}
	
	@Override
	public void uploadFile(final String id, final DownloadRecord upload, final ProgressItem progressItem, final ProgressListener listener) throws IOException {
		try {
				String filePath = upload.getLocalPath();
				String assetFilename = upload.getTitle();
				String mimeType = AppUtils2.getMimeType(assetFilename);
				java.io.File localFile = new java.io.File(filePath);

				InputStreamContent mediaContent = new InputStreamContent(
						mimeType, new BufferedInputStream(new FileInputStream(
								localFile)));

				mediaContent.setLength(localFile.length());

				File body = new File();
				body.setTitle(assetFilename);
				body.setMimeType(mimeType);
				body.setParents(Arrays.asList(new ParentReference().setId(upload
						.getParentId())));

				Drive.Files.Insert insert = drive.files().insert(body, mediaContent);
				MediaHttpUploader uploader = insert.getMediaHttpUploader();
				// Turning off direct upload forces a resumable upload in chunks of the minimum
				// size. Progress callbacks then fire per chunk instead of only once at the end.
				uploader.setDirectUploadEnabled(false);
				uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
				uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
					@Override
					public void progressChanged(MediaHttpUploader uploader) throws IOException {
			            switch (uploader.getUploadState()) {
			              case MEDIA_COMPLETE:
			                progressItem.setFileProgress(100);
		                    listener.onProgress(progressItem);
			                break;
			              case MEDIA_IN_PROGRESS:
			                // getProgress is a 0 to 1 fraction. For example, 0.375 becomes 37
			                // percent after the cast truncates.
			                progressItem.setFileProgress((int)(uploader.getProgress()*100));
		                    listener.onProgress(progressItem);
			                break;
			            }
					}
				});
				
				// The stream is registered before execute starts, so a cancelTransfer that closes
				// it makes the upload's reads fail and execute throw.
				synchronized(uploadStreams) {
					uploadStreams.put(id, mediaContent.getInputStream());
				}
				File file = insert.execute();

				if (file == null) {
					String message = context.getResources().getString(R.string.upload_failed);
					// sneakyThrow lets a checked Exception carry the localized message out of a
					// method that declares only IOException.
					throw sneakyThrow(new Exception(message));
				}
				
				removeStream(id);
		} catch(GoogleJsonResponseException e) {
			String err = e.getLocalizedMessage();
			// A Drive JSON error is rethrown as a plain Exception carrying only its message.
			throw sneakyThrow(new Exception(err));
		} finally {
			// A failed upload leaves its stream registered and open.
			InputStream is;
			synchronized(uploadStreams) {
				is = (InputStream)uploadStreams.remove(id);
			}
			if(is != null) {
				is.close();
			}
		}
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void cancelTransfer(String id) {
		try	{
			InputStream is;
			synchronized(uploadStreams) {
				is = (InputStream)uploadStreams.get(id);
			}
			// Only uploads have a registered stream, so for a download id this step does nothing.
			if(is != null) {
				is.close();
				
				removeStream(id);
			}
			
			// Every id is marked, even an upload's. The mark stays until a download loop with that
			// id sees it or the next download with that id starts.
			cancelledDownloads.put(id, true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList listFiles(String folder, ProgressCallback pcb) throws IOException {
		ArrayList results = new ArrayList();
		List allData = new ArrayList();
		
		// The folder is looked up by title and must exist, or the lookup throws before any listing
		// starts.
		String folderId = findFolderId(folder);
		
		Drive.Files.List request = drive.files().list().setQ("mimeType != 'application/vnd.google-apps.folder'"
                + " and trashed = false" + " and '" + folderId + "' in parents");

		int count = 0;
        do {
            try {
            	// The callback gets count*100 before each page after the first, so page 2 reports
            	// 100 and page 3 reports 200. After the loop, -1 signals the end.
            	if(pcb != null && count > 0) {
            		pcb.onProgress(count*100);
            	}
            	
                FileList files = request.execute();

                allData.addAll(files.getItems());

                request.setPageToken(files.getNextPageToken());
            } catch (IOException e) {
				e.printStackTrace();
                request.setPageToken(null);
            }
            
            count++;
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);
        
        if(pcb != null) {
        	pcb.onProgress(-1);
        }
        
        Collections.sort(allData, new CreatedDateComparator());
        for(Iterator i = allData.iterator(); i.hasNext();) {
        	File file = (File)i.next();
        	// Both the thumbnail and file path hold the Drive title. The Drive File object itself
        	// rides along as the attachment for later use.
        	MediaRecord medium = new MediaRecord();
        	medium.setThumbnailPath(file.getTitle());
        	medium.setFilePath(file.getTitle());
        	medium.setAttachment(file);
        	
        	results.add(medium);
        }
        
        return results;
	}

	/**
	 * Sorts Drive files by creation time, oldest first. For example, times 1000 and 2000 compare
	 * as -1, and equal times compare as 0.
	 */
	public static class CreatedDateComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareCreatedDate((File) o1, (File) o2);
		}

		public int compareCreatedDate(File file1, File file2) {
			int ret = file1.getCreatedDate().getValue() > file2.getCreatedDate()
					.getValue() ? 1
					: file1.getCreatedDate().getValue() == file2
							.getCreatedDate().getValue() ? 0 : -1;
			return ret;
		}
	}

	/**
	 * Posts the toast to the UI thread, so it can be called from a background thread.
	 */
	public void showToast(final Activity finalAct, final int id) {
		finalAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast t1 = Toast.makeText(finalAct, finalAct.getResources()
						.getString(id), Toast.LENGTH_SHORT);
				t1.setGravity(Gravity.CENTER, 0, 0);
				t1.show();
			}
		});
	}

	@Override
	public void downloadFile(String id, DownloadRecord record, ProgressItem progressItem, ProgressListener listener) throws IOException, CloudException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		InputStream download = null;
		try {
			// A cancel mark left by an earlier transfer with this id does not stop this download.
			cancelledDownloads.remove(id);
			String fileName = record.getFileName();
			// The file name comes from the record. Rejecting one whose resolved path escapes the
			// download folder, such as "../x", keeps the write inside that folder.
			if (!isInsideFolder(AppConfig.downloadFolder + "/", AppConfig.downloadFolder + "/" + fileName)) {
				String message = context.getResources().getString(R.string.download_failed);
				throw sneakyThrow(new Exception(message));
			}
			long beforeTime = System.currentTimeMillis();
			long fileSize = record.getSize();
			HttpResponse resp = null;
			try {
				HttpRequestFactory requestFactory = drive.getRequestFactory();
				// The record's URL is fetched with the Drive client's authorized request factory.
				// Any failure here becomes a generic "download failed" exception.
				HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(record.getUrl()));
				resp = request.execute();
				download = resp.getContent();
			} catch (Exception e) {
				e.printStackTrace();
				String message = context.getResources().getString(R.string.download_failed);
				throw sneakyThrow(new Exception(message));
			}
	
			in = new BufferedInputStream(download);
			new java.io.File(AppConfig.downloadFolder).mkdirs();
			out = new BufferedOutputStream(new FileOutputStream(AppConfig.downloadFolder + "/" + fileName));
			byte[] bytes = new byte[4096];
			int count = 0;
			long total = 0;
			long newTime = 0;
			
			String err = "";			
			do {
				// The cancel mark is checked before each 4096-byte read. Once seen, the mark is
				// consumed, the partial file is deleted, and the loop ends with a cancelled error
				// thrown below.
				if(cancelledDownloads.containsKey(id)) {
					cancelledDownloads.remove(id);
					AppUtils2.deleteFileIfExists(context, AppConfig.downloadFolder + "/" + fileName);
					
					err = context.getResources().getString(R.string.download_cancelled);
					break;
				} else {
					count = in.read(bytes);
					total += count;
					
					if (count <= 0) {
						progressItem.setFileProgress(100);
	                    listener.onProgress(progressItem);
						break;
					} else {
						out.write(bytes, 0, count);
						
						//update every 500 millis
						newTime = System.currentTimeMillis();
						// Progress is reported at most once per 500 ms. For example, 2048 of 4096
						// bytes gives 50 percent.
						long q = beforeTime+500;
						if(q < newTime) {
							int p = (int)(((float)total/fileSize)*100);
		                    progressItem.setFileProgress(p);
		                    listener.onProgress(progressItem);
							
							beforeTime = newTime;
						}
					}
				}
			} while (true);
			
			if(!"".equals(err)) {
				throw sneakyThrow(new Exception(err));
			}
		} finally {
			if (out != null) {
				out.close();
			}

			if (in != null) {
				in.close();
			}
		}
	}

	@Override
	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	// tells whether a path resolves to a location below the given folder
	private static boolean isInsideFolder(String folder, String path) throws IOException {
		// Canonical paths resolve ".." and symbolic links before comparing. The appended separator
		// stops a sibling such as "/dl2/x" from passing as inside "/dl".
		String base = new java.io.File(folder).getCanonicalPath();
		if (!base.endsWith(java.io.File.separator)) {
			base += java.io.File.separator;
		}
		String target = new java.io.File(path).getCanonicalPath();
		return target.startsWith(base);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generics erasure removes the cast at run time, so any Throwable escapes undeclared.
		// Callers write "throw sneakyThrow(...)" so the compiler sees a throw statement.
		throw (T) thrown;
	}

}
