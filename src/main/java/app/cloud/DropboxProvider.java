/*
 * Connects the app's cloud screens to a Dropbox-style API: it lists remote files and folders,
 * creates folders, uploads and downloads files with progress reports, cancels transfers and drives
 * sign-in. Most calls go through the api field, which stays null until signIn runs, either
 * directly or through setListener when stored authorization exists. Active upload handles are kept
 * in a map keyed by folder name so cancelTransfer can reach them, while downloads poll a
 * cancel-flag map on each read. Transfer failures become plain exceptions with localized messages
 * and are rethrown unchecked through sneakyThrow, and account details load on a background thread.
 */
package app.cloud;

import app.cloud.dropbox.DropboxApi;
import app.cloud.dropbox.DropboxApi.UploadHandle;
import app.cloud.dropbox.DropboxApi.DownloadStream;
import app.cloud.dropbox.DropboxApi.Account;
import app.cloud.dropbox.DropboxApi.RemoteEntry;
import app.cloud.dropbox.TransferListener;
import app.cloud.dropbox.UrlBuilder;
import app.cloud.exception.ApiException;
import app.cloud.exception.AuthException;
import app.cloud.exception.CloudException;
import app.cloud.exception.ConflictException;
import app.cloud.exception.RateLimitException;
import app.cloud.exception.ServerException;
import app.cloud.model.AccountInfo;
import app.cloud.model.AuthCallback;
import app.cloud.model.AuthHelper;
import app.cloud.model.DownloadRecord;
import app.cloud.model.ProgressCallback;
import app.cloud.model.ProgressListener;
import app.cloud.session.DropboxSession;
import app.gallery.model.MediaRecord;
import app.gallery.model.UploadTask;
import com.meltevel.gallerylocklite.R;
import app.util.AppConfig;
import app.util.AppUtils2;
import app.util.TextHelper;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.meltevel.gallerylocklite.cloud.ProgressItem;
import com.meltevel.gallerylocklite.cloud.activity.CloudWebViewActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxProvider implements CloudService{

	private Context context;
	private DropboxSession session;
	private DropboxApi api;
	private AccountInfo accountInfo;
	/**
	 * Both maps are keyed by remote folder name; uploads holds active upload handles and is only
	 * touched under its own lock. cancelled is set by cancel calls and read by download threads.
	 */
	private HashMap uploads = new HashMap();
	private ConcurrentHashMap cancelled = new ConcurrentHashMap();
	private String appKey = "YOUR_DROPBOX_APP_KEY",
		appSecret = "YOUR_DROPBOX_APP_SECRET";
	private boolean busy = false;
	/**
	 * Key/value pairs sent with the connect URL; this initializer can read appKey and appSecret
	 * because those fields are declared, and so initialized, before it.
	 */
	public final String[] authParams = new String[]{
		"k", appKey, "s", computeHash()
	};

	// last 8 hex digits of the SHA-1 of the app secret
	private String computeHash() {
		// The digest bytes are read as a positive BigInteger; %040X left-pads to the full 40 hex
		// digits of SHA-1, so substring(32) always yields exactly 8 characters even when leading
		// bytes are zero.
		MessageDigest s;
		try {
			s = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			s = null;
		}
		s.update(appSecret.getBytes(), 0, appSecret.length());
	    return String.format("%1$040X", new BigInteger(1, s.digest())).substring(32);
	}
	
	/**
	 * Only stores the context; api and session remain null until signIn.
	 */
	public DropboxProvider(Context context) {
		this.context = context;
	}

	@Override
	public ArrayList listFiles(String folderName, ProgressCallback callback) throws CloudException{
		try {
			RemoteEntry meta = api.getMetadata("/" + folderName, 10000, null, true, null);
			if (meta == null) {
				return null;
			}
			ArrayList results = new ArrayList();
			for (RemoteEntry child : (List<RemoteEntry>) meta.children) {
				if (!child.deleted && !child.directory) {
					MediaRecord entry = new MediaRecord();
					entry.setThumbnailPath(child.getPath());
					entry.setFilePath(child.getPath());
					results.add(entry);
				}
			}
			return results;
		} catch (CloudException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	private void removeUpload(String folderName) {
		// The lock matches the one used by uploadFile and cancelTransfer, since uploads is a plain
		// HashMap shared across threads.
		synchronized(uploads) {
			if (uploads.containsKey(folderName)) {
				uploads.remove(folderName);
			}
		}
	}
	
	@Override
	public boolean initialize(Context context) {
		try {
	        api.getSession().unlink();
	        AuthHelper.clear(this.context);
	        CookieSyncManager.createInstance(context);
	        CookieManager cookieManager = CookieManager.getInstance();
	        cookieManager.removeAllCookie();
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean createFolder(String folderName) {
		try {
			RemoteEntry entry = api.createFolder(folderName);
			// Success requires the returned path to equal the requested name exactly, so a
			// differently formed path counts as failure.
			return (entry != null && entry.getPath().equals(folderName));
		} catch (CloudException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void uploadFile(String folderName, DownloadRecord entry, ProgressItem result, ProgressListener listener) {
		FileInputStream fileInputStream = null;
		try {
			String filePath = entry.getFilePath(),
					fileName = entry.getRemoteName();
				File f = new File(filePath);
			    fileInputStream = new FileInputStream(f);
			    String folder = "/" + folderName + "/";
				String path = folder + fileName;
				UploadHandle upload = api.uploadStream(path, fileInputStream, f.length(), new TransferListener() {
				    
                    @Override
                    public long getIntervalMillis() {
                        return 500;
                    }

                    @Override
                    public void onProgress(long bytesSent, long bytesSentWithinInterval) {
                    	// Percent of the local file length; for example 2,500,000 of 10,000,000
                    	// bytes gives 25.
                    	result.setFileProgress((int)((float)bytesSent/(float)f.length()*100f));
                    	listener.onProgress(result);
                    }
				});
				// The handle is registered before the blocking finish() so
				// cancelTransfer(folderName) can reach it mid-transfer.
				if (upload != null) {
					synchronized(uploads) {
						// Keyed by folder only, so a later upload into the same folder replaces
						// this entry.
						uploads.put(folderName, upload);
					}
					upload.finish();
			    	result.setFileProgress(100);
                	listener.onProgress(result);
                	removeUpload(folderName);
				}
		} catch (ConflictException e) {
			// ConflictException and the other specific types are caught before CloudException so
			// each gets its own message.
			throw sneakyThrow(new Exception(""));
		} catch (AuthException e) {
			throw sneakyThrow(new Exception(context.getResources().getString(R.string.error_unauthorized)));
		} catch (ApiException e) {
			int code = e.statusCode;
	        String errMsg = null;
	        // For example a 507 status yields the storage-full string; unmapped codes use the
	        // server detail and then its summary if detail is null.
	        if (code == 401) {
	        	errMsg = context.getResources().getString(R.string.error_unauthorized);
	        } else if (code == 403) {
	        	errMsg = context.getResources().getString(R.string.error_forbidden);
	        } else if (code == 404) {
	        	errMsg = context.getResources().getString(R.string.error_not_found);
	        } else if (code == 507) {
	        	errMsg = context.getResources().getString(R.string.error_storage_full);
	        } else {
	        	errMsg = e.error.detail;
	        }
	        if(errMsg == null) {
	        	errMsg = e.error.summary;	
	        }
	        throw sneakyThrow(new Exception(errMsg));
		} catch (RateLimitException e) {
			throw sneakyThrow(new Exception(context.getResources().getString(R.string.error_request_failed)));
		} catch (ServerException e) {
			throw sneakyThrow(new Exception(context.getResources().getString(R.string.error_server)));
		} catch (CloudException e) {
			throw sneakyThrow(new Exception("Unknown error.  Try again."));
		} catch (FileNotFoundException e) {
			throw sneakyThrow(new Exception(context.getResources().getString(R.string.error_file_not_found)));
		} finally {
			// Closes the input stream on every path, including after a sneaky rethrow.
			if(fileInputStream != null)
				try {
					fileInputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	@Override
	public void signIn(Context context) {
		session = AuthHelper.createSession(this.context);
        
        api = new DropboxApi(session);
	}
	
	private void setAccountInfo(Account info) {
		accountInfo = new AccountInfo();
		accountInfo.setDisplayName(info.displayName);
		accountInfo.setUsedBytes(info.usedBytes);
		accountInfo.setQuotaBytes(info.quotaBytes);
		String summary = context.getResources().getString(R.string.account_usage_summary);
		// The template's @1 and @2 placeholders receive the formatted used and quota sizes.
		summary = summary.replaceAll("@1", TextHelper.formatFileSize(info.usedBytes, true)).
				replaceAll("@2", TextHelper.formatFileSize(info.quotaBytes, true));
		accountInfo.setSummary(summary);
	}
	
	/**
	 * Runs on a background thread, so getAccountInfo() returns the previous value, possibly null,
	 * until api.accountInfo() finishes; on failure it stays unchanged.
	 */
	private void loadAccountInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Account info = api.accountInfo();
					setAccountInfo(info);
				} catch (CloudException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void setListener(final AuthCallback callback) {
		if (AuthHelper.isAuthorized(context)) {
			try {
				signIn(context);
				loadAccountInfo();
				callback.onSuccess();
			} catch(IllegalStateException e) {
				e.printStackTrace();
				callback.onFailure();
			}
		} else {
			callback.onFailure();
		}
	}

	@Override
	public void downloadFile(String folderName, final DownloadRecord entry, final ProgressItem result, final ProgressListener listener) throws IOException, CloudException{
		try {
			// A cancel mark left by an earlier transfer of this folder does not stop this download.
			cancelled.remove(folderName);
			// Only checks the link state when api and its session exist.
			if (api != null && api.getSession() != null) {
				if (!api.getSession().isLinked()) {
					throw new Exception("Sorry. Need to login again.");
				}
			}
			long last = System.currentTimeMillis();
			int timeout = 500;
			String fileName = entry.getFileName();
			String relPath = "/" + folderName + "/" + fileName;
			RemoteEntry meta = api.getMetadata(relPath, 10000, null, true, null);
			// A directory at that path cannot be downloaded, so it is rejected before any stream
			// opens.
			if (meta.directory) {
				throw new Exception("can't get meta data");
			}
			long length = meta.size;
			long offset = 0;
			DownloadStream is = null;
			BufferedInputStream bis = null;
			try {
				is = api.openDownload(relPath, null);
				bis = new BufferedInputStream(is);
			} catch (CloudException e) {
				e.printStackTrace();
				String errMsg = context.getResources().getString(R.string.error_request_failed);
				throw new Exception(errMsg);
			}
			OutputStream os = null;
			BufferedOutputStream bos = null;
			try {
				new File(AppConfig.downloadPath).mkdirs();
				os = new FileOutputStream(AppConfig.downloadPath + "/" + fileName);
				bos = new BufferedOutputStream(os);
				int n = 0;
				byte[] buf = new byte[4*1024];
				String errorString = "";
				for(;;) {
					// Checked before every 4 KB read, so cancellation takes effect within one
					// buffer; the partial local file is deleted.
					if (cancelled.containsKey(folderName)) {
						cancelled.remove(folderName);
						AppUtils2.deleteFileIfExists(context, AppConfig.downloadPath + "/" + fileName);
						errorString = context.getResources().getString(R.string.download_cancelled);
						break;
					}
					n = bis.read(buf);
					offset += n;
					// End of stream reports 100 percent regardless of how far the throttled
					// reports had got.
					if(n<=0) {
						result.setFileProgress(100);
	                	listener.onProgress(result);
	                	break;
					}
					bos.write(buf, 0, n);
					
					long current = System.currentTimeMillis();
					// Progress is throttled to at most one report per 500 ms; for example
					// 3,000,000 of 12,000,000 bytes reports 25.
					if (last + timeout < current) {
                    	float pct = (float)offset/(float)length;
                    	result.setFileProgress((int) (pct*100f));
                    	listener.onProgress(result);
                    	last = current;
                	}
				}
				// The cancel error is thrown after the loop so the finally block still closes both
				// streams.
				if(!"".equals(errorString)) {
					throw new Exception(errorString);	
				}
			} finally {
				if(bos!=null) {
					bos.close();
				}
				if(bis!=null) {
					bis.close();
				}
			}
		} catch (Exception e) {
			// Rethrows the original exception unchanged, so callers see IOException,
			// CloudException or a plain Exception.
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public ArrayList listFolders() throws CloudException {
		try {
			RemoteEntry meta = api.getMetadata("/", 10000, null, true, null);
			if (meta == null) {
				return null;
			}
			ArrayList results = new ArrayList();
			for (RemoteEntry child : (List<RemoteEntry>) meta.children) {
				if (!child.deleted && child.directory) {
					UploadTask entry = new UploadTask();
					entry.setFolder(child.getPath());
					results.add(entry);
				}
			}
			return results;
		} catch (CloudException e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void reset() {
		if (api.getSession().isLinked()) {
			loadAccountInfo();
			return;
		}
        
        Intent nextScreen = new Intent();
        nextScreen.setClass(context,CloudWebViewActivity.class);
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        nextScreen.putExtra(
          "urlStr",
          UrlBuilder.build(
        		  AuthHelper.getWebRoot(context),
                  1,
                  "/connect",
                  authParams));
        context.startActivity(nextScreen);
        
	}

	@Override
	public boolean isReady() {
		if (api != null && api.getSession() != null) {
			if (api.getSession().isLinked()) {
				return true;
			}	
		}
		return false;
	}

	@Override
	public void cancelTransfer(String folderName) {
		try {
			UploadHandle upload;
			// The handle is read under the lock, but cancel() runs after the lock is released, and
			// the entry is then removed.
			synchronized(uploads) {
				upload = (UploadHandle) uploads.get(folderName);
			}
			if (upload != null) {
				upload.cancel();
				removeUpload(folderName);
			}
		    // Set even when no upload handle exists, so a download loop under the same key also
		    // stops. The flag stays until such a loop consumes it or the next download of that key
		    // starts.
		    cancelled.put(folderName, true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	@Override
	public Object getCredential() {
		return null;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
