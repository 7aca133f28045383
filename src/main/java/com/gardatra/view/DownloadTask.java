/*
 * Downloads one drive file into a local directory as a JavaFX background task, resuming a partial
 * download when a temporary file named after the file id already exists. The constructor creates
 * the directory if needed and posts a waiting message. call() fetches a download link and requests
 * only the missing bytes with an HTTP Range header. It appends them to the temporary file while
 * publishing percent and speed, then renames that file to the item's name, or to a numbered
 * variant if the name is taken.
 */
package com.gardatra.view;

import com.gardatra.entity.FileItem;
import com.gardatra.utils.AliApiUtils;
import com.gardatra.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

import javafx.concurrent.Task;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask extends Task {

	FileItem fileItem;
	String saveDir;
	
	public DownloadTask(FileItem fileItem, String saveDir) {
		this.fileItem = fileItem;
		this.saveDir = saveDir;
		
		File checkFile = new File(saveDir);
		if (!checkFile.exists()) {
			checkFile.mkdirs();
		}
		
		updateMessage("《"+fileItem.getName()+"》等待下载中...");
	}

	@Override
	protected Object call() throws Exception {
		String downloadUrl = AliApiUtils.getDownloadUrl(fileItem.getDrive_id(), fileItem.getFile_id());
		
		File tmpFile = resolveInSaveDir(fileItem.getFile_id() + ".tmp");

		// opening the RandomAccessFile creates the file, so check beforehand
		boolean tmpExists = tmpFile.exists();
		RandomAccessFile downFile = new RandomAccessFile(tmpFile, "rw");
		long rangeBegin = 0;
		// The resume offset is the existing temporary file's length, so a 1000-byte partial file
		// leads to the header bytes=1000-.
		if (tmpExists) {
			long currentPosition = downFile.length();
			rangeBegin = currentPosition;
			updateMessage("《"+fileItem.getName()+"》继续下载 . . .");
		}else {
			updateMessage("《"+fileItem.getName()+"》开始下载 . . .");
		}
		
		Request.Builder requestBuilder = new Request.Builder();
		if (rangeBegin > 0) {
			requestBuilder.addHeader("Range", "bytes=" + rangeBegin + "-");
		}
		
		
		Request request = requestBuilder.url(downloadUrl).build();
		OkHttpClient okHttpClient = new OkHttpClient();
		Call call = okHttpClient.newCall(request);
		Response response;
		try {
			response = call.execute();
		} catch (Exception e) {
			// The temporary file is closed here because the request failed before the try/finally
			// that normally closes it.
			downFile.close();
			throw e;
		}
		
		InputStream is = null;
		byte[] buf = new byte[8192];
		int len = 0;
		try {
			if (!response.isSuccessful()) {
				response.close();
				throw new IOException("HTTP " + response.code());
			}
			is = response.body().byteStream();
			// The body length covers only the remaining bytes, so the bytes already on disk are
			// added to get the full size used for percentages.
			long total = response.body().contentLength()+rangeBegin;
			
			if (rangeBegin > 0) {
				downFile.seek(rangeBegin);
			}
			
			long sum = rangeBegin;//长度
			long speed = 0;
			long lastData = 0;
			long lastTime = System.currentTimeMillis();
			
			String last_progress = ""; 
			while ((len = is.read(buf)) != -1) {
				downFile.write(buf, 0, len);
				sum += len;
				// Progress is rounded to one decimal, and the UI is updated only when that rounded
				// text changes, which limits message traffic.
				String progress = String.format(Locale.ROOT, "%.1f", sum * 1.0f / total*100);
				if (!last_progress.equalsIgnoreCase(progress)) {
					int time = (int) (System.currentTimeMillis()-lastTime);
					// Speed is resampled at most every 500 ms: for example, 256000 bytes over 500
					// ms gives 512000 bytes per second.
					if (time >= 500) {
						speed = (long) ((sum-lastData) * 1.0f / time*1000);
						lastData = sum;
						lastTime = System.currentTimeMillis();
					}
					this.updateProgress(Double.parseDouble(progress), 100);
					if (speed > 0) {
						updateMessage(progress+"% 速度："+StringUtils.formatFileSize(speed)+"/秒《"+fileItem.getName()+"》下载中...");
					}else {
						updateMessage(progress+"% 《"+fileItem.getName()+"》下载中...");
					}
					last_progress = progress;
				}
			}
			
			if (downFile != null) {
				// The file is closed before the rename so that its handle is released first.
				downFile.close();
			}
			
			updateMessage("%《"+fileItem.getName()+"》下载完成！");
			
			File file = resolveInSaveDir(fileItem.getName());
			if (file.exists()) {
				String name = fileItem.getName();
				String ext = "";
				String prename = name;
				int index = 1;
				// The counter goes before the last dot, so report.pdf tries report_1.pdf,
				// report_2.pdf and so on. A name without a dot gets the suffix appended.
				if (name.indexOf(".") != -1) {
					ext = name.substring(name.lastIndexOf("."));
					prename = name.substring(0, name.lastIndexOf("."));
				}
				
				boolean found = false;
				while (true) {
					File nFile = resolveInSaveDir(prename+"_"+index++ +ext);
					if (!nFile.exists()) {
						tmpFile.renameTo(nFile);
						found = true;
						break;
					}
					if (found) {
						break;
					}
				}
			}else {
				tmpFile.renameTo(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
			updateMessage("《"+fileItem.getName()+"》下载失败！"+e.getLocalizedMessage());
			// Rethrowing lets the Task end in the failed state after the message is shown.
			throw e;
		} finally {
			// Close errors are ignored so that they do not replace an exception already
			// propagating.
			try {
				if (downFile != null) {
					downFile.close();
				}
			} catch (IOException e) {
			}

			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		
		return null;
	}

	private File resolveInSaveDir(String name) throws IOException {
		// Both paths are canonicalized, so a name with .. or separators that leaves saveDir, or
		// resolves to saveDir itself, is rejected.
		File base = new File(saveDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

}
