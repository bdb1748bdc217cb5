/*
 * Shows one row per folder from AppUtils2.loadFolders, compares each with its cloud folder, and
 * queues uploads and downloads for a bound background transfer service. onCreate signs the cloud
 * manager in and starts and binds the service. onResume loads the rows through refreshList and, on
 * the first resume with a ready manager, runs reloadCloudData to list remote folders and flag
 * conflicting and failed ones. Tapping a row runs syncItem, which diffs local and remote file
 * names on a worker thread and fills transferQueue; the row's sync button then hands that list to
 * the service. The service reports back through progressListener, and CloudAdapter.getView draws
 * each UploadTask from two small state codes kept in its priority and threads fields.
 */
package com.meltevel.gallerylocklite.cloud.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.meltevel.gallerylocklite.BaseActivity;
import com.meltevel.gallerylocklite.cloud.FileTransferService;
import com.meltevel.gallerylocklite.cloud.ParcelableList;
import com.meltevel.gallerylocklite.cloud.ProgressItem;
import com.meltevel.gallerylocklite.cloud.RemoteService;
import com.meltevel.gallerylocklite.cloud.RemoteServiceCallback;

import app.cloud.CloudService;
import app.gallery.model.MediaRecord;
import app.gallery.model.UploadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.meltevel.gallerylocklite.R;

import app.config.AppInfo;
import app.cloud.model.AuthCallback;
import app.cloud.CloudManagerFactory;
import app.cloud.CloudUtils;
import app.cloud.model.AuthHelper;
import app.cloud.model.DownloadRecord;
import app.cloud.model.ProgressCallback;
import app.cloud.model.TransferQueue;

import app.util.AppConfig;
import app.util.AppDialogs;
import app.util.AppUtils2;
import app.util.ProgressDialogHelper;
import app.util.ThumbnailMaker;

public class CloudStorageActivity extends BaseActivity {
 
  /**
   * Sent as the payload of the what 7 message that reloadCloudData posts to progressHandler before
   * it compares folders.
   */
  private static final int SPACE_COUNT_TOTAL = 10000;
  
  /**
   * cloudFiles holds one UploadTask per folder from AppUtils2.loadFolders; it is the adapter's
   * backing list and is replaced on each refreshList. remoteFiles holds the latest folder listing
   * taken in reloadCloudData.
   */
  private ArrayList cloudFiles,remoteFiles;
  /**
   * Folder names flagged by CloudUtils.findConflicts and findFailed in reloadCloudData; getView
   * tests each row's folder against both lists to choose the status icon.
   */
  private ArrayList conflictIds=new ArrayList();
  private ArrayList failedIds=new ArrayList();
  /**
   * Pending DownloadRecord lists keyed by folder. syncItem resets and refills a folder's list, and
   * the row's sync button hands that list to the service and then resets it.
   */
  private TransferQueue transferQueue=new TransferQueue();
  /**
   * Maps a task name to the map AppUtils2.loadCoverNames returns for it; loadFolderMaps fills it,
   * and grid thumbnails read it when they are saved or loaded.
   */
  HashMap folderCache=new HashMap();
  private String syncFolderLabel="";
  /**
   * Static so it can be set before this activity resumes. When it is true, the next onResume skips
   * both the list refresh and the re-authentication listener, and onResume then clears it.
   */
  public static boolean skipResume;
  private TextView freeSpaceText;
  /**
   * Maps a folder name to its Drive folder id. reloadCloudData rebuilds it in Drive mode and
   * syncItem reads it for upload parent ids; it is null until the first successful build.
   */
  private HashMap parentIds;
  /**
   * Proxy to the bound transfer service, null until onServiceConnected and again after
   * onServiceDisconnected; the sync-all link and onDestroy test it before use.
   */
  private RemoteService transferService=null; 
  /**
   * Static cloud client that CloudManagerFactory creates in onCreate for the current cloud;
   * syncItem, reloadCloudData, onResume and the logout receiver all use it.
   */
  public static CloudService cloudManager;
  CloudAdapter adapter;
  /**
   * While this is false and Wi-Fi is not connected, the sync button shows a cellular confirmation
   * dialog instead of syncing.
   */
  public boolean cellularConfirmed=false;
  private ListView listView;
  
  private boolean resumed=false;//set once onResume() has run
  private SyncReceiver syncReceiver=new SyncReceiver();
  private LogoutReceiver logoutReceiver=new LogoutReceiver();
  /**
   * Handler built by ProgressDialogHelper in onCreate; reloadCloudData posts its progress messages
   * here and skips posting when it is null.
   */
  private Handler progressHandler;

  /**
   * The service calls onProgress with one ProgressItem per update. The callback finds the first
   * row whose folder equals the item's folder name and copies the item's four counts into the same
   * task fields syncItem fills: downloadable images into progress, downloadable videos into
   * transferred, uploadable images into fileCount and uploadable videos into skipCount.
   */
  private RemoteServiceCallback progressListener = new RemoteServiceCallback.Stub() {
      @Override
      public void onProgress(ProgressItem progressItem) {
  	
      	ArrayList items=cloudFiles;
      	for (Iterator iterator = items.iterator(); iterator.hasNext();) {
      		UploadTask task = (UploadTask) iterator.next();
      		if(task.getFolder().equals(progressItem.getFolderName())) {
      			// A paused task was cancelled from its row; skipping it keeps late reports from
      			// the service from overwriting the canceled display.
      			if(!task.isPaused()) {
      				task.setProgressItem(progressItem);
            	task.setProgress(progressItem.getDownloadableImageCount());
            	task.setTransferred(progressItem.getDownloadableVideoCount());
            	task.setFileCount(progressItem.getUploadableImageCount());
            	task.setSkipCount(progressItem.getUploadableVideoCount());
            	// Result code 2 sets the cancelled flag, which makes getView show the error button
            	// for this folder.
            	if(progressItem.getResultCode()==2) {
            		task.setCancelled(true);
            	}        	
            	// Priority 2 with threads 5 draws the row as syncing: cancel button and progress
            	// row shown, retry button hidden.
            	task.setPriority(2);
            	task.setThreads(5);
            	// Refreshes the free count only when the report has state flag 1 and no result
            	// code 2. For example, with the stored counter at 3 the text reads MAX_FREE_COUNT
            	// minus 3.
            	if(progressItem.getResultCode()!=2 && progressItem.getStateFlag()==1) {
            		freeSpaceText.setText(""+(AppInfo.MAX_FREE_COUNT-settings.getTmpCounter16(settings.getCurrentCloud())));//update free space text
            	}
      			}
      			// Only the first row with a matching folder is updated.
      			break;
      		}
      	}
      	// Runs after every report, matched or not, so each visible row is redrawn from its task.
      	adapter.notifyDataSetChanged();
      }//onProgress()
  };
  
  //START Cloud service code
  private ServiceConnection serviceConnection = new ServiceConnection() {
      // On connect the callback is registered first; then the folders the service still has
      // pending are matched against the rows, so folders already transferring show as syncing.
      @Override
      public void onServiceConnected(ComponentName component, IBinder binder) {
          transferService = RemoteService.Stub.asInterface(binder);
          try {
              transferService.registerCallback(progressListener);
              /*Set the status of any resumed background tasks to syncing/full priority*/
              if(transferService!=null) {
                  // A pending name that matches no row is ignored. A name that matches several
                  // rows marks every match, whereas onProgress stops at the first.
                  String[] pending=transferService.getPendingNames();
                  if(pending!=null)
                      for(int i=0; i<pending.length; i++) {
                          ArrayList items=cloudFiles;
                          for (Iterator iterator = items.iterator(); iterator.hasNext();) {
                              UploadTask item = (UploadTask) iterator.next();
                              if(item.getFolder().equals(pending[i])) {
                                  item.setPriority(2);
                                  item.setThreads(5);
                              }
                          }
                      }
              }
          }
          catch (RemoteException e) {
              e.printStackTrace();
          }
      }

      @Override
      public void onServiceDisconnected(ComponentName component) {
          // Clearing the reference makes onDestroy skip unregistering the callback.
          if (transferService != null) {
              try {
                  // With the service process gone this call can throw RemoteException; the
                  // exception is logged and the reference is cleared anyway.
                  transferService.unregisterCallback(progressListener);
              }
              catch (RemoteException e) {
                  e.printStackTrace();
              }
              transferService = null;
          }
      }
  };
  //END Cloud service code
  
  private void bindErrorButton(final ImageButton errorButton,final UploadTask task) {
    
    // The error text is fetched from the service by folder at click time. getView shows and binds
    // this button only while the task's cancelled flag is set.
    errorButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        try {
          String errorText = transferService.getError(task.getFolder());
          new AlertDialog.Builder(CloudStorageActivity.this)
          .setTitle(getResources().getString(R.string.error_title))
            .setMessage(errorText)
            .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
              public void onClick(DialogInterface di, int id) {
                di.dismiss();
              }
            })
            .create().show();
          
        }
        catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    });
  
  }  

  /**
   * Runs on a worker thread. When CloudUtils reports that a storage check is due for the current
   * cloud, it resets that check and calls hideStorageBanner, which hides the banner only if it has
   * been dismissed.
   */
  private void refreshStorageCheck() {
    new Thread(new Runnable() {
      public void run() {
        final int cloud=settings.getCurrentCloud();
        if(CloudUtils.needsStorageCheck(CloudStorageActivity.this, cloud)) {
          CloudUtils.resetStorageCheck(cloud);
          hideStorageBanner();
        }
      }
    }).start();    
  }
  
  /**
   * save all cached thumbnails that may have been displayed as default thumbnails
   */
  final void saveCachedItems() {
    // Needs folderCache filled by loadFolderMaps, which refreshList runs just before this on the
    // same worker thread; a name missing from the cache passes null to saveCloudGrid.
    ArrayList items=cloudFiles;
    for (Iterator iterator = items.iterator(); iterator.hasNext();) {
      final UploadTask item = (UploadTask) iterator.next();
      ThumbnailMaker.saveCloudGrid(CloudStorageActivity.this, (HashMap)folderCache.get(item.getName()), item);    
    }    
  }
  
  /**
   * Calls syncItem with notify false, so each row starts its own worker thread and a failed
   * listing marks that row failed without a toast.
   */
  private void syncAllItems() {
    for (int i = 0; i < adapter.getCount(); i++) {
      syncItem((UploadTask)adapter.getItem(i),false);
    }    
  }
  
  /**
   * Hide the storage banner 
   */
  private void hideStorageBanner() {
    // View changes must run on the UI thread, and refreshStorageCheck calls this method from a
    // worker thread.
    runOnUiThread(new Runnable() {
      public void run() {
        final Context appContext=getApplicationContext();
        final int cloudId=settings.getCurrentCloud(); 
        if(CloudUtils.isStorageBannerDismissed(appContext, cloudId)) {
          final View banner = findViewById(R.id.interstitial);
          // INVISIBLE rather than GONE keeps the banner's space in the layout.
          banner.setVisibility(View.INVISIBLE);
        }          
      }
    });
  }
  
  /**
   * Reloads only in cloud 2. In cloud 1 the auth listener in onResume reloads and then sends
   * ACTION_SYNC, so this receiver does not cause a second reload there.
   */
  class SyncReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      if(settings.getCurrentCloud()==2) {
        reloadCloudData();
      }
    }
  }; 
  
  /**
   * Also receives the ACTION_LOGOUT that reloadCloudData sends when its folder listing fails, so
   * that failure marks the cloud logged off and opens the folder screen.
   */
  class LogoutReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      cloudManager.initialize(CloudStorageActivity.this);
      settings.setCloudLoggedOn(settings.getCurrentCloud(), false);
      app.util.AppUtils.showToastResource(CloudStorageActivity.this, R.string.logged_out, false);
      AppUtils2.openFolderScreen(CloudStorageActivity.this);
    }
  };  
  
  private void registerReceivers() {
    IntentFilter logoutFilter = new IntentFilter(AppInfo.ACTION_LOGOUT);
    // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions; onDestroy unregisters
    // both receivers.
    this.registerReceiver(logoutReceiver, logoutFilter, Context.RECEIVER_NOT_EXPORTED);
    IntentFilter syncFilter=new IntentFilter(AppInfo.ACTION_SYNC);
    this.registerReceiver(syncReceiver, syncFilter, Context.RECEIVER_NOT_EXPORTED);
  }  
  
  /**
   * Load the local file map of every folder
   */
  final void loadFolderMaps() {
    // Iterates the list captured at the start, so a refreshList that replaces cloudFiles during
    // the pass does not affect it; a repeated name overwrites its earlier entry.
    ArrayList items=cloudFiles;

    for (Iterator iterator = items.iterator(); iterator.hasNext();) {
      UploadTask item = (UploadTask) iterator.next();
      String name=item.getName();
      HashMap locItems=AppUtils2.loadCoverNames(this,name);
      folderCache.put(name, locItems);
    }    
    
  }
  
  private void setupViews() {
    // Current cloud 1 shows a sign-in link that starts AuthHelper's sign-in flow; any other cloud
    // shows the account layout instead.
    if(settings.getCurrentCloud()==1) {
      LinearLayout signin=(LinearLayout)findViewById(R.id.signin_layout);
      signin.setVisibility(View.VISIBLE);

      TextView tv=(TextView)findViewById(R.id.signin_link);
      tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      tv.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          AuthHelper.startSignIn(CloudStorageActivity.this);
        }});  
    }
    else {
      LinearLayout accountLayout=(LinearLayout)findViewById(R.id.account_layout);
      accountLayout.setVisibility(View.VISIBLE);
    }  
    TextView tv=(TextView)findViewById(R.id.sync_all);
    tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    tv.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        try {
          
          // Sync all is refused while the service reports any pending folder, even one belonging
          // to another row. Before the service is connected there is nothing to sync with, and no
          // pending list counts as none.
          if(transferService==null)
            return;
          String[] pending = transferService.getPendingNames();
          if(pending!=null && pending.length!=0) {
            //transfers still pending, cannot sync all
            showToastRes(R.string.sync_all_busy);
          }
          else {            
            syncAllItems();              
          }          
        }
        catch (RemoteException e) {
          e.printStackTrace();
        }
      }});
    
    ImageButton settingsButton=(ImageButton)findViewById(R.id.info_button);
    settingsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        CloudUtils.showInfo(CloudStorageActivity.this);
      }});
    syncFolderLabel=getResources().getString(R.string.sync_folder_label);

    this.freeSpaceText=(TextView)findViewById(R.id.free_space);
    this.freeSpaceText.setPaintFlags(this.freeSpaceText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    // The free count is MAX_FREE_COUNT minus the current cloud's stored counter. progressListener
    // updates the same text, and the sync button refuses to run when this value is below 1 and the
    // banner is not dismissed.
    int size=AppInfo.MAX_FREE_COUNT-settings.getTmpCounter16(settings.getCurrentCloud());
    this.freeSpaceText.setText(""+size);

    final View storageLabel=findViewById(R.id.interstitial);
    // The banner starts visible unless it was dismissed for this cloud; both the banner and the
    // storage icon open the same info dialog.
    if(!CloudUtils.isStorageBannerDismissed(getApplicationContext(), settings.getCurrentCloud())) {
      storageLabel.setVisibility(View.VISIBLE);
    }
    storageLabel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AppUtils2.showInfoDialog(CloudStorageActivity.this);
      }});           

    final ImageView storageIcon=(ImageView)findViewById(R.id.storage_icon);
    storageIcon.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AppUtils2.showInfoDialog(CloudStorageActivity.this);
      }});      
    
  }

  /**
   * Switches the row's trailing control from the loading indicator to the retry button. Both views
   * are looked up through the button's parent, so they must share that parent; any exception is
   * only logged.
   */
  public void showSyncOptions(Activity activity,View button) {
	  try {
		  View parent=(View)button.getParent();
		  parent.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
		  parent.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
	  } catch(Exception e) {
		  e.printStackTrace();
	  }
  }
  
   /**
    * Diffs one folder's local and remote file lists by file name and rebuilds its transfer queue.
    * The row first switches to loading (priority 1, threads 2). A worker thread then lists the
    * remote folder, queues downloads for remote-only media and uploads for local-only media, and
    * stores the counts on the task. It finally shows queued (priority 3) or nothing to do
    * (priority 4), with threads 3. notify controls only the failure toast.
    */
   protected void syncItem(final UploadTask task, final boolean notify) {
    // Unpausing lets progressListener update this task again, and clearing the progress item drops
    // the last complete or active display.
    task.setPaused(false);
    task.setProgressItem(null);
    task.setPriority(1);
    task.setThreads(2);
    adapter.notifyDataSetChanged();

      new Thread(new Runnable() {
        public void run() {
          
          final String path=""+task.getName();
          final String folder=""+task.getFolder();
          // Resetting first keeps records from an earlier diff of this folder from being added a
          // second time.
          transferQueue.reset(folder);//remove pending queue items

          ArrayList fileList=AppUtils2.loadItemsFiltered(CloudStorageActivity.this, path);
          ArrayList remoteFiles=null;
          try {
            // Clearing the service's stored error and the cancelled flag lets the next draw hide
            // the error button. Any exception from here through the listing, including one from
            // the service call, lands in the catch below.
            transferService.clearError(task.getFolder());
            task.setCancelled(false);
            // listFiles reports a running count through this callback. The count is stored as the
            // task id and shown in the row's count text while the loading indicator is up.
            remoteFiles=cloudManager.listFiles(folder,new ProgressCallback() {
              public void onProgress(final int i) {
                task.setTaskId(i);
                runOnUiThread(new Runnable() {
                  public void run() {
                    adapter.notifyDataSetChanged(); 
                  } 
                });
              }
            });
          }
          catch(Exception e) {
            e.printStackTrace();
            // Only callers passing notify true, the row's own taps and retry, get a toast; sync
            // all passes false.
            if(notify) {
              showToastRes(R.string.folder_load_failed);
            }
            runOnUiThread(new Runnable() {
              public void run() {
                task.setThreads(4);//mark failed
                adapter.notifyDataSetChanged();
              }
            });
            return;
          }
          
          DownloadRecord n;
          String finalName="";
          
          int remoteImages=0;
          int remoteVideos=0;
          
          //make download list
          boolean remoteContainsLocal;
          // Download pass: a remote file whose name matches no local name, and that is an image or
          // a video, becomes a download record. For example, remote names A, B and C with local
          // name A, where B is a video name and C is neither, queue only B and leave remoteVideos
          // at 1.
          for (Iterator iterator = remoteFiles.iterator(); iterator.hasNext();) {
            MediaRecord remoteFile = (MediaRecord)iterator.next();
            finalName=remoteFile.getFileName();
            remoteContainsLocal=false;
            for (Iterator localIterator = fileList.iterator(); localIterator.hasNext();) {
              MediaRecord localFile = (MediaRecord)localIterator.next();
              if(localFile.getFileName().equals(finalName)) {
                remoteContainsLocal=true;
                break;
              }              
            }
            
            if(!remoteContainsLocal && (ThumbnailMaker.isImageFile(finalName) || ThumbnailMaker.isVideoFile(finalName))) {
              //file to download
              n=new DownloadRecord();
              n.setThumbnailPath(remoteFile.getThumbnailPath());
              // The record path joins REMOTE_ROOT and the thumbnail path with a slash; the upload
              // pass builds its path the same way.
              n.setPath(AppConfig.REMOTE_ROOT+"/"+remoteFile.getThumbnailPath());//remote path 
              n.setName(remoteFile.getFileName());//final name
              // Type 2 is a download and type 1 an upload; media type 1 marks an image and 2 a
              // video.
              n.setType(2);
              // In Drive mode the remote record's attachment is a Drive File, which supplies the
              // remote id, download URL and size stored on the record.
              if(settings.getCurrentCloud()==2) {
                com.google.api.services.drive.model.File file=(com.google.api.services.drive.model.File)remoteFile.getAttachment();
                n.setRemoteId(file.getId());
                n.setDownloadUrl(file.getDownloadUrl());
                n.setFileSize(file.getFileSize());  
              }                  
              if(ThumbnailMaker.isImageFile(finalName)) {
                n.setMediaType(1);
                remoteImages+=1;              
              }
              else if(ThumbnailMaker.isVideoFile(finalName)) {
                n.setMediaType(2);
                remoteVideos+=1;
              }
              
              transferQueue.add(folder, n);
            }
          }
          
          //make upload list
          int localImages=0;
          int localVideos=0;          

          boolean localContainsRemote;
          // Upload pass, the mirror of the download pass: local media whose name no remote file
          // has become type 1 records, except names that AppUtils2 treats as sample files.
          for (Iterator iterator = fileList.iterator(); iterator.hasNext();) {
            MediaRecord localFile = (MediaRecord) iterator.next();
            finalName=localFile.getFileName();
            
            localContainsRemote=false;
            for (Iterator remoteIterator = remoteFiles.iterator(); remoteIterator.hasNext();) {
              MediaRecord remoteFile = (MediaRecord)remoteIterator.next();
              if(remoteFile.getFileName().equals(finalName)) {
                localContainsRemote=true;
                break;
              }
            }            
            
            if(!localContainsRemote && (ThumbnailMaker.isImageFile(finalName) || ThumbnailMaker.isVideoFile(finalName))) {
              if(!AppUtils2.isSampleFileName(finalName)) {
                //file to upload
                n=new DownloadRecord();
                n.setThumbnailPath(localFile.getThumbnailPath());
                n.setPath(AppConfig.REMOTE_ROOT+"/"+localFile.getThumbnailPath());//remote path
                n.setName(localFile.getFileName());//final name
                n.setType(1);//upload, not a download
                if(ThumbnailMaker.isImageFile(finalName)) {
                  n.setMediaType(1);
                  localImages+=1;
                }
                else if(ThumbnailMaker.isVideoFile(finalName)) {
                  n.setMediaType(2);
                  localVideos+=1;
                }
                if(settings.getCurrentCloud()==2) {
                  // Parent ids come from reloadCloudData's second listing, keyed by folder name; a
                  // folder missing from that map, or a map not built yet, gets a null parent id.
                  n.setParentId(parentIds==null ? null : (String)parentIds.get(task.getFolder()));
                }
                
                transferQueue.add(folder, n);
              }
            }
          }
          

          // These are the same fields progressListener later fills from the service: remote
          // images, remote videos, local images, local videos. getView prints the first pair in
          // the download count text and the second pair in the upload count text.
          task.setProgress(remoteImages);
          task.setTransferred(remoteVideos);
          task.setFileCount(localImages);
          task.setSkipCount(localVideos);
          // The totals are stamped only after both passes, because each record needs the final
          // counts rather than the counts at the time it was added.
          ParcelableList list=transferQueue.get(folder);
          if(list!=null) {
            for (int i = 0; i < list.getSize(); i++) {
              DownloadRecord item = (DownloadRecord) list.getItem(i);
              item.setDownloadableImageCount(remoteImages);
              item.setDownloadableVideoCount(remoteVideos);
              item.setUploadableImageCount(localImages);
              item.setUploadableVideoCount(localVideos);
            }
          }
          runOnUiThread(new Runnable() {
              public void run() {
                // Priority 3 shows the sync button bound to this queue; when get returns null for
                // the folder, priority 4 hides it. Threads 3 replaces the loading indicator with
                // the retry button and its ic_sysbar_canceled icon.
                if(transferQueue.get(folder)!=null) {
                  task.setPriority(3);
                }
                else {
                  task.setPriority(4);
                }
                task.setThreads(3);
                adapter.notifyDataSetChanged();                          
              }
            });                  
        }
      }).start();
   }
  
  /**
   * Reloads the folder rows, then fills folderCache and saves cached thumbnails on a worker
   * thread. The adapter reads cloudFiles directly, so setting it right after replacing the list
   * redraws the rows from the new tasks; notify adds one more redraw once the cache is ready.
   */
  public void refreshList(final boolean notify) {

    showProgressBar(this);
    
    cloudFiles=AppUtils2.loadFolders(this);
   
    listView.setAdapter(adapter);
    
    new Thread(new Runnable() {
      public void run() {
        
        // loadFolderMaps must finish before saveCachedItems, which reads folderCache.
        loadFolderMaps();
        saveCachedItems();

        runOnUiThread(new Runnable() {
          public void run() {
            if(notify) {
              adapter.notifyDataSetChanged();
            }
          }
        });
        hideProgressBarDelayed(CloudStorageActivity.this);
      }
      
    }).start();

  }
  
  /**
   * Acts only in Drive mode. Request 1 is the account chooser; request 2 is a sign-in step whose
   * result decides between signing in again and choosing an account.
   */
  @Override
  protected void onActivityResult(
          final int requestCode, final int resultCode, final Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if(settings.getCurrentCloud()==2) {
        switch (requestCode) {
          case 1:
              if (resultCode == Activity.RESULT_OK && data != null &&
                      data.getExtras() != null) {
                  // An account name saves the choice and restarts sign-in. An OK result without a
                  // name leaves the screen as it is, while a cancelled or empty result closes it.
                  String accountName =
                          data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                  if (accountName != null) {
                      settings.setDriveAccount(accountName);
                      cloudManager.signIn(this);
                  }
              } else {
                showToastRes_Long(R.string.login_required);
                  finish();
              }
              break;
          case 2:
              if (resultCode == Activity.RESULT_OK) {
              	settings.setDriveAccount(settings.getDriveAccount());
              	cloudManager.signIn(this);
              } else {
                  // On refusal the account chooser starts again under request 1, so its result
                  // comes back to the first case.
                  Intent chooseIntent=((GoogleAccountCredential)cloudManager.getCredential()).newChooseAccountIntent();
                  chooseIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                  startActivityForResult(chooseIntent, 1);
              }
              break;
        }
      }
  }  

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  
    // Without a network, or with no current cloud (id 0), the screen closes before any view,
    // receiver or service binding exists.
    if(!AppUtils2.hasNetworkConnection(this)) {
      this.showToastRes(R.string.no_network);
      finish();
      return;
    } 
    
    int cloudId=settings.getCurrentCloud();
    if(cloudId==0) {
      this.finish();
      return;
    }

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.cloud);

    setTitleText(CloudUtils.getTitle(this, settings.getCurrentCloud()));
    
    final ImageView cloudIcon=(ImageView)findViewById(R.id.cloud_icon);

    final int resId=CloudUtils.getIconRes(this, settings.getCurrentCloud());
    cloudIcon.setImageResource(resId);
    
    
    // The handler's dialog uses the sync progress title and message; reloadCloudData later feeds
    // it progress messages.
    progressHandler= new ProgressDialogHelper().newHandler(this, "sync_folder", R.string.sync_progress_title, R.string.sync_progress_message);
    
    this.adapter=new CloudAdapter(this);
    this.listView=(ListView)findViewById(R.id.grid);
    
    registerReceivers();
    
    // The manager is created for the current cloud, signed in and reset before setupViews runs and
    // before onResume can test isReady.
    cloudManager=CloudManagerFactory.create(this);
    cloudManager.signIn(this);
    cloudManager.reset();

    setupViews();
    
    refreshStorageCheck();
    
    // Starting the service as well as binding it keeps the service running after this activity
    // unbinds.
    startService(new Intent(CloudStorageActivity.this, FileTransferService.class));
    if (transferService == null) {
        final Intent svcIntent = new Intent(AppInfo.ACTION_CLOUD_SERVICE);
        svcIntent.setPackage(getPackageName());
        bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // reloadCloudData hides this dialog once its folder listing succeeds.
    showBlockingDialog(this, true);
    
  }

  /**
   * Unregisters the progress callback if the service is still bound, then the receivers and the
   * binding. When onCreate closed early none of these exist, and the resulting exceptions are only
   * logged.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(transferService!=null) {
        try {
            transferService.unregisterCallback(progressListener);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    try {
      unregisterReceiver(syncReceiver);
      unregisterReceiver(logoutReceiver);
      // Unbound even when the service has not connected yet or has disconnected.
      unbindService(serviceConnection);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * The first resume only loads rows and, if the manager is already ready, reloads cloud data.
   * Later resumes in cloud 1 also install an auth listener whose success marks the cloud logged
   * on, reloads and broadcasts ACTION_SYNC.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if(settings.getCurrentCloud()==1 &&
        resumed && !skipResume) {
      new Thread(new Runnable() {
        public void run() {    

          // The listener is installed from a worker thread; on failure, the toast and finish go
          // through the UI thread.
          cloudManager.setListener(new AuthCallback() {

            public void onFailure(){
              runOnUiThread(new Runnable() {
                public void run() {
                  showToastRes(R.string.auth_failed);
                  finish();
                }
              });
            }

            public void onSuccess() {
              settings.setCloudLoggedOn(settings.getCurrentCloud(), true);
              reloadCloudData();
              // SyncReceiver reloads only in cloud 2, so this broadcast does not trigger a second
              // reload in this activity.
              Intent intent=new Intent(AppInfo.ACTION_SYNC);
              sendBroadcast(intent);
            }
          });
        }
      }).start();
    }

    if(!skipResume) {
      refreshList(true);
    }
    // Guarded by resumed, so only the first resume reloads here; later reloads come from the auth
    // listener or the sync broadcast.
    if(!resumed && cloudManager.isReady()) {
      reloadCloudData();        
    }
    
    refreshStorageCheck();
    
    // Set last, after every branch above has read the old values.
    resumed=true;
    skipResume=false;
  }

  @Override
  protected void onStart() {
    super.onStart();

  }
  
  /**
   * Switches the row to loading: sync button, retry button and count text hidden, loading
   * indicator shown, all found through v's parent. Exceptions are only logged.
   */
  public void showAlternateOptions(Activity activity,View v) {
	  try {
		  View parent=(View)v.getParent();
		  parent.findViewById(R.id.sync_button).setVisibility(View.GONE);
		  parent.findViewById(R.id.retry_button).setVisibility(View.GONE);
		  parent.findViewById(R.id.count_text).setVisibility(View.GONE);
		  parent.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
	  } catch(Exception e) {
		  e.printStackTrace();
	  }
  }
  
  /**
   * Draws cloudFiles and binds each row's buttons. Every click handler captures its row's task, so
   * a state change goes to that UploadTask and notifyDataSetChanged then redraws.
   */
  public class CloudAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    String sizeTemplate="";
    String progressTemplate="";
    
    public CloudAdapter(Context context) {
      inflater=LayoutInflater.from(context);
      sizeTemplate=getResources().getString(R.string.count_template);
      progressTemplate=getResources().getString(R.string.progress_template);
    }

    public int getCount() {
      // Reads cloudFiles on each call, so the adapter works only after refreshList has set the
      // list.
      return cloudFiles.size();
    }

    public Object getItem(int pos) {
      return cloudFiles.get(pos);
    }

    public long getItemId(int pos) {
      return pos;
    }

    //*** START SYNC
    private void bindSyncButton(final ImageButton syncButton,
	final UploadTask task, final TextView statusText, final TextView progressText, final ProgressBar progressBar, final TextView progressDisplay, final LinearLayout syncLayout) {

       // The checks run in order and the first failure stops the sync. Wi-Fi-only without Wi-Fi
       // shows an error; otherwise, no Wi-Fi and no cellular confirmation shows the confirm
       // dialog. Roaming shows another confirm dialog even on Wi-Fi. A free count below 1 while
       // the banner is not dismissed opens the info dialog.
       syncButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            //Execute Sync Process  
        	if (settings.isWifiOnly()) {// wi-fi only option enabled
          		if (!AppUtils2.isWifiConnected(CloudStorageActivity.this)) {// wi-fi not connected
                      AppDialogs.showErrorMessage(CloudStorageActivity.this, R.string.wifi_only);                   			
                      return;                   		        			
          		}
   		      } else if (!AppUtils2.isWifiConnected(CloudStorageActivity.this)
              && !cellularConfirmed) {// not using Wi-Fi, prompt to authorize cellular data
            	AppDialogs.showCloudConfirmDialog(CloudStorageActivity.this, R.string.confirm_cellular, syncButton);
            	return;
		      }
        if (AppUtils2.isRoaming()) {// roaming
              AppDialogs.showCloudConfirmDialog(CloudStorageActivity.this, R.string.confirm_roaming,
                  syncButton);
              return;
        }

        	if (!CloudUtils.isStorageBannerDismissed(getApplicationContext(),settings.getCurrentCloud())) { // storage banner not dismissed
        		int size = AppInfo.MAX_FREE_COUNT-settings.getTmpCounter16(settings.getCurrentCloud());
        		if (size < 1) {// free count is 0
        			// display popup
        			AppUtils2.showInfoDialog(CloudStorageActivity.this);
        			return;
        		}
        	}        	  
        vibrateShort();
        		// Clearing the progress item and texts drops the previous run's display before the
        		// service starts reporting.
        		task.setProgressItem(null);
        		resetProgressText(statusText, progressText, progressBar,progressDisplay, syncLayout);
        		
        		ParcelableList list;
				try {
				// The queue list goes to the service, and the local copy is then dropped whether
				// or not enqueue accepted it; transfers start only when it did. When the folder
				// has no list, nothing is sent and the row keeps its state.
				list = transferQueue.get(task.getFolder());
	        if(list!=null) {
        		  boolean queued=transferService.enqueue(list);
        		  transferQueue.reset(task.getFolder());
              if(queued) {
                transferService.startTransfers();
              }
              task.setPriority(2);
              task.setThreads(5);
        		}
				} catch (RemoteException e1) {
				e1.printStackTrace();
				}
        notifyDataSetChanged();
            //End Sync Process          
          }});
    }
    //*** END SYNC  
    
    private void resetProgressRow(final TextView statusText,final TextView progressText, final ProgressBar progressBar, final TextView progressDisplay, final LinearLayout syncLayout) {//hide progress row
      // Clears the progress texts and bar, then hides the whole progress row.
      resetProgressText(statusText, progressText, progressBar, progressDisplay, syncLayout);
      syncLayout.setVisibility(View.GONE);          	  
    }
    
    private void resetProgressText(final TextView statusText,final TextView progressText, final ProgressBar progressBar, final TextView progressDisplay, final LinearLayout syncLayout) {
        statusText.setText(getResources().getString(R.string.status_waiting));
        progressText.setText("");
        progressBar.setProgress(0);
        progressDisplay.setText("");
    }    
    
    private void setPlaceholderText(TextView size, TextView remainder) {
      // Both count texts get the count template with each placeholder set to a dash, so a template
      // like "@1 / @2" reads "- / -".
      size.setText(sizeTemplate.replaceAll("@1", "-").replaceAll("@2", "-"));
      remainder.setText(sizeTemplate.replaceAll("@1", "-").replaceAll("@2","-"));  
    }    
    
    //*** START RETRY    
	private void bindRetryButton(final ImageButton retryButton,
	final UploadTask task, final TextView statusText,
	final TextView progressText, final ProgressBar progressBar,	final TextView progressDisplay, final LinearLayout syncLayout) {
	  // Retry re-runs the folder diff with the failure toast enabled, whatever state the row is
	  // in.
	  retryButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	      //Execute Retry Process  
	      vibrateShort();
		  syncItem(task,true);
	      //End Retry Process          
	    }});
	}
	//*** END RETRY   
	
    //*** START CANCEL   
	
	
	private void bindCancelButton(final ImageButton cancelButton,
	final UploadTask task) {
	  // Asks the service to cancel this folder. The task is then marked paused so progressListener
	  // ignores it, with priority 6 for the canceled status and threads 1 for the retry button;
	  // these local changes happen even if the service call throws.
	  cancelButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	      //Execute Cancel Process  
	      vibrateShort();
	      try {
          transferService.cancelTransfer(task.getFolder());
        }
        catch (RemoteException e) {
          e.printStackTrace();
        }
        task.setPaused(true);
        task.setPriority(6);
        task.setThreads(1);
	      notifyDataSetChanged();
	      //End Cancel Process          
	    }});
	}
	//*** END CANCEL   	
  
    public View getView(final int position, View convertView, ViewGroup parent) {
      // Inflates a row once and reuses it through ViewHolder, then redraws it from the task. The
      // status text comes from the last ProgressItem, the sync button from priority, the retry
      // button and loading indicator from threads, and the counts from the four count fields.
      // Listeners are rebound on each call because a recycled row may have shown another task.
      View view = null;
      ViewHolder holder = null;

      if(convertView == null) {
        view = inflater.inflate(R.layout.cloud_folder, null);
        
        holder = new ViewHolder();
        holder.nameText = (TextView)view.findViewById(R.id.folder_name);
        holder.thumbnail=(ImageView)view.findViewById(R.id.folder_thumbnail);
        holder.statusIcon=(ImageView)view.findViewById(R.id.status_icon);
        holder.syncButton=(ImageButton)view.findViewById(R.id.sync_button);
        holder.retryButton=(ImageButton)view.findViewById(R.id.retry_button);
        holder.countText=(TextView)view.findViewById(R.id.count_text);

        holder.sizeText=(TextView)view.findViewById(R.id.download_count);
        holder.sizeText2=(TextView)view.findViewById(R.id.upload_count);
        
        holder.syncLayout=(LinearLayout)view.findViewById(R.id.progress_layout);
        holder.statusText=(TextView)view.findViewById(R.id.status_text);
        holder.progressText=(TextView)view.findViewById(R.id.progress_text);
        holder.progressBar=(ProgressBar)view.findViewById(R.id.progress_bar);
        holder.progressDisplay=(TextView)view.findViewById(R.id.progress_display);
        
        holder.errorButton=(ImageButton)view.findViewById(R.id.error_button);
        holder.item=new UploadTask();
        view.setTag(holder);
      }
      else {
          // get holder back...much faster than inflate
          holder = (ViewHolder)convertView.getTag();
          view = convertView;
      }
      
      final TextView text = holder.nameText;
      final ImageView image=holder.thumbnail;
      final ImageView statusImg=holder.statusIcon;
      final ImageButton syncButton=holder.syncButton;
      final ImageButton retryButton=holder.retryButton;
      final TextView countText=holder.countText;
      final TextView sizeText=holder.sizeText;
      final TextView sizeText2=holder.sizeText2;
      final LinearLayout syncLayout=holder.syncLayout;

      final TextView statusText=holder.statusText;
      final TextView progressText=holder.progressText;
      final ProgressBar progressBar=holder.progressBar;
      final TextView progressDisplay=holder.progressDisplay;

      final UploadTask task = (UploadTask) cloudFiles.get(position);

      final ImageButton errorButton=holder.errorButton;//error indicator
      
      retryButton.setFocusable(false);
      syncButton.setFocusable(false);

      // Each draw starts from the waiting text, so a recycled row does not keep another task's
      // status.
      statusText.setText(getResources().getString(R.string.status_waiting));
      
      ProgressItem progressItem=task.getProgressItem();
      if(progressItem!=null) {
        // Finish flag 1 shows the folder complete with a full bar and sets priority 5, unless the
        // task was cancelled from its row and stays at 6.
        if(progressItem.getFinishFlag()==1) {
          statusText.setText(getResources().getString(R.string.status_complete));
          statusText.setTextColor(getResources().getColor(R.color.status_done));
          progressText.setText("");
          progressBar.setProgress(100);
          progressDisplay.setText(progressItem.getFolderProgressText());
          if(!task.isPaused())//don't reset queue priority if cancelled
            task.setPriority(5);
        }
        else if(progressItem.getFinishFlag()==2) {
          // Finish flag 2 shows the file being transferred, its percentage through
          // progressTemplate, and the folder's progress on the bar.
          statusText.setText(progressItem.getFileName());
          statusText.setTextColor(getResources().getColor(R.color.status_active));
          progressText.setText(progressTemplate.replaceAll("@1", ""+progressItem.getFileProgress()));
          progressBar.setProgress(progressItem.getFolderProgress());
          progressDisplay.setText(progressItem.getFolderProgressText());
        }     
      }
      // A complete task gets threads 1, so further down the retry button shows the synced icon.
      if(task.getPriority()==5) {
        task.setThreads(1);
      }
      else if(task.getPriority()==6) {
        statusText.setText(getResources().getString(R.string.status_canceled));
        statusText.setTextColor(getResources().getColor(R.color.status_done));
        progressText.setText("");
      }
      
      // The cancelled flag decides whether the error button is shown and bound; progressListener
      // sets it on result code 2, and syncItem clears it before listing.
      if(task.isCancelled()) {
        errorButton.setVisibility(View.VISIBLE);
        bindErrorButton(errorButton, task);
      }
      else {
        errorButton.setVisibility(View.GONE);         
      }

      // The grid bitmap is built off the UI thread from the folder's cached map. It is set back on
      // the UI thread, where the click listener that re-runs syncItem is also attached.
      new Thread(new Runnable() {
        public void run() {
          final Bitmap bitmap=ThumbnailMaker.loadCloudGrid(getApplicationContext(),(HashMap)folderCache.get(task.getName()),task);
          runOnUiThread(new Runnable(){
            public void run(){        
              image.setImageBitmap(bitmap);
              image.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                   vibrateShort();
                   syncItem(task,true);
                 }});              
            }
          });
        }
      }).start(); 

       // The name, thumbnail and both count texts each start syncItem for this row with the toast
       // enabled.
       text.setText(task.getFolder());
       text.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
           vibrateShort();
           syncItem(task,true);
         }});
       
       // Failed folders get one icon and toast, and conflicting folders another; a folder in both
       // lists shows as failed. Otherwise the icon and listener are cleared, so a recycled row
       // shows none.
       if(failedIds!=null && failedIds.contains(task.getFolder())) {
         statusImg.setImageResource(R.drawable.errorb);
          statusImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               showToastRes(R.string.folder_failed);
            }});

       }
       else if(conflictIds!=null && conflictIds.contains(task.getFolder())) {
          statusImg.setImageResource(R.drawable.errora);
          statusImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               showToastRes(R.string.folder_conflict);
            }});

       }
       else {
         statusImg.setImageBitmap(null);
      statusImg.setOnClickListener(null);
       }
       
       // Download counts: remote images fill @1 and remote videos @2. The upload text below uses
       // local images and videos. Priorities 1, 5 and 6 overwrite both texts with placeholders
       // further down.
       sizeText.setText(sizeTemplate.replaceAll("@1", ""+task.getProgress()).replaceAll("@2", ""+task.getTransferred()));
       sizeText.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
           vibrateShort();
           syncItem(task,true);
         }});
       
       sizeText2.setText(sizeTemplate.replaceAll("@1", ""+task.getFileCount()).replaceAll("@2", ""+task.getSkipCount()));
       sizeText2.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
           vibrateShort();
           syncItem(task,true);
         }});
       
       // Priority chooses the sync button: 2 cancel, 3 sync with the queue, 1 and 4 hidden, 5 and
       // 6 hidden with the progress row kept visible.
       if(task.getPriority()==2) {//syncing: show cancel button

         syncButton.setVisibility(View.VISIBLE); 
         syncButton.setImageResource(R.drawable.ic_sysbar_cloudload);
         syncLayout.setVisibility(View.VISIBLE);//show upload progress row
         
         bindCancelButton(syncButton,task);
       }
       else if(task.getPriority()==3) {//transfers queued: show sync button
         syncButton.setVisibility(View.VISIBLE); 
         syncButton.setImageResource(R.drawable.ic_sysbar_cloudsave);          
           
         // The progress row stays hidden while the queue is still waiting to be sent.
         resetProgressRow(statusText, progressText, progressBar, progressDisplay, syncLayout);
           
         bindSyncButton(syncButton,task,statusText, progressText, progressBar, progressDisplay, syncLayout);
       }
       else if(task.getPriority()==1) {
         syncButton.setVisibility(View.GONE);  
         
         setPlaceholderText(sizeText, sizeText2);
      
         resetProgressRow(statusText, progressText, progressBar, progressDisplay, syncLayout);//hide progress row
       }
       else if(task.getPriority()==4) {
         syncButton.setVisibility(View.GONE);
      
         resetProgressRow(statusText, progressText, progressBar, progressDisplay, syncLayout);//hide progress row

       }
       else if(task.getPriority()==5) {
         syncButton.setVisibility(View.GONE);
         setPlaceholderText(sizeText, sizeText2);
         syncLayout.setVisibility(View.VISIBLE);//show progress row
       }
       else if(task.getPriority()==6) {
         syncButton.setVisibility(View.GONE);
         setPlaceholderText(sizeText, sizeText2);
         syncLayout.setVisibility(View.VISIBLE);
       }
       
       // Threads chooses the trailing control: 1 retry with the synced icon, 2 loading indicator
       // with the running count, 3 and 4 retry with the canceled or failed icon, 5 neither while
       // syncing.
       if(task.getThreads()==1) {
    	   retryButton.setVisibility(View.VISIBLE);
    	   showSyncOptions(CloudStorageActivity.this, retryButton);
    	   retryButton.setImageResource(R.drawable.ic_sysbar_synced);
    	   countText.setVisibility(View.GONE);
       }
       else if(task.getThreads()==2) {
    	   resetProgressRow(statusText, progressText, progressBar, progressDisplay, syncLayout);
    	   retryButton.setVisibility(View.VISIBLE);
    	   showAlternateOptions(CloudStorageActivity.this, retryButton);
      	   // Shown again after showAlternateOptions hid it, so the loading row displays the
      	   // running count from listFiles.
      	   countText.setVisibility(View.VISIBLE);
       }
       else if(task.getThreads()==3) {
    	   retryButton.setVisibility(View.VISIBLE);
    	   showSyncOptions(CloudStorageActivity.this, retryButton);
    	   retryButton.setImageResource(R.drawable.ic_sysbar_canceled);
      	   countText.setVisibility(View.GONE); 
       }
       else if(task.getThreads()==4) {
    	   retryButton.setVisibility(View.VISIBLE);
    	   showSyncOptions(CloudStorageActivity.this, retryButton);
    	   retryButton.setImageResource(R.drawable.ic_sysbar_failed);
      	   countText.setVisibility(View.GONE); 
       }
       else if(task.getThreads()==5) {//syncing
    	   retryButton.setVisibility(View.GONE);      
       }
       // Retry is bound in every state, including those where the button is hidden.
       bindRetryButton(retryButton,task, statusText, progressText, progressBar, progressDisplay, syncLayout);//set click listener to sync

      
       // Task id -1 clears the count; any other value is the count listFiles last reported.
       if (task.getTaskId() != -1) {
       	countText.setText("" + task.getTaskId());  
       } else {
       	countText.setText("");           	
       }
      holder.item = task;
      
      return view;
    }

  }

  /**
   * Cached child views of one row, stored as the row's tag so getView skips repeated lookups; item
   * is the task last drawn into the row.
   */
  class ViewHolder {
    ImageView thumbnail;
    TextView nameText;
    TextView sizeText;
    TextView sizeText2;
    ImageView statusIcon;
    ImageButton errorButton;
    ImageButton syncButton;
    ImageButton retryButton;
    LinearLayout syncLayout;
    TextView statusText;
    TextView progressText;
    ProgressBar progressBar;
    TextView progressDisplay;
    TextView countText;
    UploadTask item;
  }
  
  
  /**
   * Refresh the cloud folder set and determine status of cloud folders relative to local folders
   */
  protected void reloadCloudData() {
    // Runs on a worker thread under the activity's monitor. It lists remote folders, hides the
    // blocking dialog, posts progress to the handler, and computes conflicting and failed folders
    // against the rows. In Drive mode it also rebuilds the parent ids, then refreshes the list if
    // anything was flagged.
    new Thread(new Runnable() {
      public void run() {
        // One load at a time: the first resume and the ready broadcast would both create a missing folder.
        synchronized (CloudStorageActivity.this) {
        
        // A manager that is not ready only gets a login toast; the blocking dialog is not hidden
        // on this path.
        if(!cloudManager.isReady()) {
          showToastRes(R.string.login_required);
          return;
        }

        try {
          // A failed listing resets the manager and broadcasts ACTION_LOGOUT, which this
          // activity's LogoutReceiver also handles, and then finishes the screen.
          remoteFiles=cloudManager.listFolders();
        }
        catch (Exception e) {
          e.printStackTrace();
          runOnUiThread(new Runnable() {
            public void run() {
              cloudManager.initialize(CloudStorageActivity.this);
              sendBroadcast(new Intent(AppInfo.ACTION_LOGOUT));
              showToastRes(R.string.folder_list_failed);
              finish();
            }
          });
          return;
        }
        
        hideDialog(CloudStorageActivity.this);
        
        
        if(progressHandler !=null) {
          Message msg=new Message();
          msg.what = 7;
          msg.obj = SPACE_COUNT_TOTAL;
          progressHandler.sendMessage(msg);            
          
          // Removes the literal (@1) placeholder, so a message like "Syncing (@1)" becomes
          // "Syncing "; it is posted as what 8 after a 100 ms delay, behind the what 7 message.
          String text=getResources().getString(R.string.sync_progress_message).replaceAll("\\(@1\\)", "");
          msg = new Message();
          msg.what = 8;
          msg.obj = String.valueOf(text);
          progressHandler.sendMessageDelayed(msg, 100);
        }
        
        // Both results replace the previous lists and are read by getView on the next redraw.
        conflictIds=CloudUtils.findConflicts(CloudStorageActivity.this, remoteFiles, cloudFiles,progressHandler);
        failedIds=CloudUtils.findFailed(CloudStorageActivity.this, remoteFiles, cloudFiles,cloudManager,progressHandler);
        
        if(settings.getCurrentCloud()==2) { // Google Drive mode
        	
        try {
          // A second listing supplies each folder's Drive id, used as the parent id for uploads; if it
          // fails, the previous map stays in place.
          remoteFiles=cloudManager.listFolders();
          // Each listed folder's id is taken from the record's error message field and keyed by
          // the record's folder name.
          parentIds=new HashMap();
          for (Iterator iterator = remoteFiles.iterator(); iterator.hasNext();) {
            final UploadTask record=(UploadTask)iterator.next();
            parentIds.put(record.getFolder(), record.getErrorMessage());
          }          
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        }
        
        runOnUiThread(new Runnable() {
          public void run() {

            // The list is reloaded only when at least one folder was flagged; otherwise the rows
            // stay as drawn.
            if((conflictIds!=null && conflictIds.size()!=0) ||
                (failedIds!=null && failedIds.size()!=0)) {
              refreshList(true);                    
            }
          }
            });

        if(progressHandler !=null) {//START Use Handler to update UI in UI thread
          Message msg = new Message();
          msg.what = 2;
          progressHandler.sendMessage(msg);
        }//END Use Handler to update UI in UI thread
        
        }
      }

    }).start();    
  }
  
}
