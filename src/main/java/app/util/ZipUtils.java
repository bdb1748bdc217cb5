package app.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class ZipUtils {

	/**
	 * Only a zipname ending in .zip, in any case, is accepted. Another name, or a missing source,
	 * throws before any output file is created.
	 */
	public static void zipFolder(String foldername, String zipname, Handler handler) throws Exception  {
		ZipOutputStream z = null;
		BufferedOutputStream out = null;
		FileOutputStream fos = null;

		try {
			File cached_dir = new File(AppConfig.coverCacheDir);
			if (!cached_dir.exists())
				cached_dir.mkdirs();
			
			// 전달받은 경로의 파일을 생성합니다.
			File f = new File(foldername);
			if (f.isFile() || f.isDirectory()) {
				String extension = TextHelper.getExtension(zipname);
				if (extension.equalsIgnoreCase("zip")) {
					fos = new FileOutputStream(zipname);
					out = new BufferedOutputStream(fos);
					z = new ZipOutputStream(out);
					z.setLevel(8);
					// A single file is stored under its own name, relative to its folder.
					addFilesToZip(f, f.isFile() ? f.getParent() : foldername, z, handler);
					// finish writes the zip directory before the streams are closed.
					z.finish();
				}
				else throw new Exception("압축 후 저장 파일명의 확장자를 확인하세요");
			
			} else 
				throw new Exception("압축 대상의 파일을 찾을 수가 없습니다.");
		} finally {
			if (z != null)
				z.close();
			if (out != null)
				out.close();
			if (fos != null)
				fos.close();
		}
	}
	
	/** 
	 * 실제로 압축 시켜주는 method
	 * */
	private static void addFilesToZip(File f, String basePath,
			ZipOutputStream z, Handler h) throws Exception {
		if (f.isDirectory()) {
			// .metadata 폴더는 압축하지 않는다.
			if (f.getName().equalsIgnoreCase(".metadata"))
				return;
			File[] fileArray = f.listFiles();
			
			// Handler messages: what 0 carries the child count, what 1 the 1-based index of the
			// child being added, and what 2 signals interruption. All are delayed 100 ms. This
			// branch needs a non-null handler.
			Message firstMessage = new Message();
			firstMessage.what = 0;
			firstMessage.obj = fileArray.length;
			h.sendMessageDelayed(firstMessage, 100);
			
			for (int i = 0; i < fileArray.length; i++) {
				
				Log.e("asdf","fileArray.length:" + fileArray.length);
				Log.e("asdf","progress" + i);

				// interrupted() clears the flag, so the stop is thrown, as during a file copy, and
				// the walk of every enclosing folder ends with it.
				if(Thread.currentThread().interrupted()) {
					h.sendEmptyMessageDelayed(2, 100);
					throw new Exception("interrupt");
				}
				
				Message checkMessage = new Message();
				checkMessage.what = 1;
				checkMessage.obj = i+1;
				h.sendMessageDelayed(checkMessage, 100);
				
				addFilesToZip(fileArray[i], basePath, z, h);
			}
		} else {
			BufferedInputStream in = null;
			try {
				// Entry names are relative to basePath, and the +1 skips the separator: base
				// "/sdcard/x" and file "/sdcard/x/a/b.jpg" give entry "a/b.jpg".
				String unmodifiedFilePath = f.getPath();
				final String STRIP_FROM = basePath;
				// 상대 경로만 취하기 위해
				String relativePath = unmodifiedFilePath.substring(
						STRIP_FROM.length() + 1, unmodifiedFilePath.length());
				// 읽을 파일객체를 생성
				in = new BufferedInputStream(new FileInputStream(f));
				ZipEntry entry = new ZipEntry(relativePath);
				entry.setTime(f.lastModified()); // to keep modification time
				// after unzipping
				z.putNextEntry(entry);
				int count;
				byte[] buffer = new byte[2048 * 16];

				while ((count = in.read(buffer, 0, 2048 * 16)) != -1) {
					// An interrupt during the copy throws, so the entry is never closed and only
					// the finally blocks close the streams.
					if (Thread.interrupted()) {
						if (h != null)
							h.sendEmptyMessageDelayed(2, 100);
						throw new Exception("interrupt");
					}
					z.write(buffer, 0, count);
				}
				z.closeEntry();
			} finally {
				if (in != null)
					in.close();
			}
		}
	}
}
