/*
 * Downloads an update package on its own thread and reports to PRISActivityUpdate through its
 * handler. It can resume from downloadedBytes by appending to the existing file, and restarts from
 * zero when the server refuses a range request. Progress goes either to a notification, when
 * sIsUpdating is set, or to a percentage dialog. After saving, it verifies the md5, posts a
 * success or failure message, and deletes every other file in the save directory. interrupt() is
 * the way to cancel: it sets a flag checked between reads.
 */
package com.netease.protecteyes;

import android.os.Message;
import android.text.TextUtils;

import com.abcehse.protefgsdeh.R;
import com.netease.log.Logger;
import com.netease.protecteyes.app.ProtectEyesApp;
import com.netease.protecteyes.update.HttpDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

class PackageDownloadThread extends Thread {
	final PRISActivityUpdate updateActivity;
	private String url, savePath, md5;
	/**
	 * downloadedBytes is the offset the download starts from. It stays fixed during saveData and
	 * is reset to 0 only when a range request is refused.
	 */
	private long downloadedBytes, totalBytes;
	/**
	 * volatile because interrupt() writes it from another thread while saveData reads it in its
	 * loop.
	 */
	private volatile boolean cancelled;

	private static final int BUFFER_SIZE = 1024;

	PackageDownloadThread(PRISActivityUpdate updateActivity, String url,
                                 String savePath, String md5, long downloadedBytes, long totalBytes) {
		this.updateActivity = updateActivity;
		this.url = url;
		this.savePath = savePath;
		this.downloadedBytes = downloadedBytes;
		this.totalBytes = totalBytes;
		this.md5 = md5;
		cancelled = false;
	}

	/**
	 * Converts bytes to a whole percent for the dialog. For example, 250 of 1000 bytes gives 25.
	 * The long multiply happens before the divide, so small ratios do not truncate to zero.
	 */
	private void updateProgress(long maxBytes, long currentBytes) {
		if (maxBytes > 0 && currentBytes >= 0) {
			updateActivity.sendDownloadCount((int) (currentBytes * 100 / maxBytes));
		} else {
			Logger.error(PRISActivityUpdate.TAG,
					"initializeProgressDialog: invalid input");
		}
	}

	/**
	 * Appends the stream to savePath until end of stream or cancellation, reporting progress along
	 * the way. It returns false on invalid arguments or when the directory cannot be created, and
	 * rethrows read or write IOExceptions to run.
	 */
	boolean saveData(String savePath, BufferedInputStream bufferedInputStream,
			long totalBytes, long currentBytes) throws IOException {
		// 检查参数
		boolean success = false;
		if (TextUtils.isEmpty(savePath)) {
		} else if (bufferedInputStream == null) {
		} else if (totalBytes < 0) {
		} else if (currentBytes < 0) {
		} else // all input valid
		{
			// Keeps everything up to and including the last slash. A path without a slash yields
			// an empty directory path.
			String directoryPath = savePath.substring(0, savePath
					.lastIndexOf("/") + 1);
			File directory = new File(directoryPath);
			if (!directory.exists()) {
				try {
					directory.mkdirs();
				} catch (SecurityException e) {
					Logger.error(PRISActivityUpdate.TAG,
							"unable to create directory required to save file: "
									+ savePath);
					e.printStackTrace();
					return success;
				}
			}

			// 创建临时文件
			File tmpFile = new File(savePath);
			long fileLength = tmpFile.length();
			RandomAccessFile file;
			
			// 从输入流读取数据，写入文件
			file = new RandomAccessFile(savePath, "rw");
			// Writing starts at the current file length, so bytes from an earlier partial download
			// are kept and the new bytes continue after them.
			file.seek(fileLength);
			byte data[] = new byte[BUFFER_SIZE];
			int bytesRead = 0;
			int bytesBeforeProgressUpdate = 0;		// 上次更新进度时已下载的字节数
			// Aims for about 50 progress updates. For 1,000,000 total bytes the step is 20,000. If
			// the total is under 50 the step is 0, and every read reports progress.
			long bytesOfStep = totalBytes / 50;	// 进度更新的步长
			try {
				for (;!cancelled; ) {
					int numBytesReadOnce = bufferedInputStream.read(data, 0, data.length);
					if (numBytesReadOnce > 0) {
						bytesRead += numBytesReadOnce;
						file.write(data, 0, numBytesReadOnce);

						// 更新进度条
						if (bytesRead - bytesBeforeProgressUpdate >= bytesOfStep) {
							if (PRISActivityUpdate.sIsUpdating) {
								updateActivity.sendHandlerMessage( (int) (currentBytes + bytesRead), (int) totalBytes );
							} else {
								updateProgress(totalBytes, currentBytes + bytesRead);
							}
							// 更新下载进行的计数
							bytesBeforeProgressUpdate = bytesRead;
						} else if (currentBytes + bytesRead == totalBytes) {
							// 已经读完最后一部分数据
							if (PRISActivityUpdate.sIsUpdating) {
								updateActivity.sendHandlerMessage( (int) (currentBytes + bytesRead), (int) totalBytes );
							} else {
								updateProgress(totalBytes, currentBytes + bytesRead);
							}
						}
						
						// If the app stops running mid-download, the activity is told to stop and
						// finish. The loop itself continues only until cancelled is set.
						if (!ProtectEyesApp.getInstance().isRunning())
						{
							/* 主程序退出 */
							updateActivity.stopDownload();
							updateActivity.finish();
						}						
					} else {
						break;
					}
				}
				if (PRISActivityUpdate.DEBUG) {
					Logger.debug(PRISActivityUpdate.TAG,
						"Totally download bytes: "
								+ bytesRead);
				}

				// Also reached when the loop ends because of cancellation, so true does not mean
				// the file is complete.
				success = true;
			} catch (FileNotFoundException e) {
				Logger.error(PRISActivityUpdate.TAG, "could not open file: "
						+ savePath);
			} catch (IOException e) {
				Logger.error(PRISActivityUpdate.TAG, "saveData: IOException thrown"
						+ e.getMessage());
				throw e;
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return success;
	}

	@Override
	public void interrupt() {
		cancelled = true;
		super.interrupt();
	}

	@Override
	public void run() {
		// 显示下载进度条
		if (PRISActivityUpdate.sIsUpdating) {
			// Prepares either a fresh notification progress record or the progress dialog before
			// any network work.
			updateActivity.handler.sendEmptyMessage(PRISActivityUpdate.MSG_NEW_PROGRESS_INFO);
		} else {
			updateActivity.handler.sendEmptyMessage(PRISActivityUpdate.MSG_SHOW_DIALOG);
		}

		// 连接远程服务器并获取安装包资源
		BufferedInputStream bufferedInputStream = null;
		// 声明一个StringBuilder，用于返回请求错误码
		StringBuilder errorCode = new StringBuilder();
		try {
			// Requests data starting at downloadedBytes. On failure it returns null and writes a
			// numeric code into errorCode.
			bufferedInputStream = HttpDownloader.openStream(url, downloadedBytes, updateActivity,
					errorCode);
			
			// 如果连接失败，判断原因
			if (bufferedInputStream == null) {
				// 检查错误码
				int errorValue = Integer.valueOf(errorCode.toString());
				// The server would not resume, so the partial file is deleted and a full download
				// from byte 0 is tried once.
				if(errorValue == HttpDownloader.RANGE_REFUSED){
					// 删除旧的下载文件
					File file = new File(savePath);
					if (file.exists()) {
						file.delete();
					}
					// 从头开始下载新版本安装包
					downloadedBytes = 0;
					bufferedInputStream = HttpDownloader.openStream(url, downloadedBytes, updateActivity,
							errorCode);
				}
			}

			if (bufferedInputStream == null) {
				// 取消下载进度条，显示下载失败信息
				updateActivity.handler.sendEmptyMessage(PRISActivityUpdate.MSG_ERROR);
				updateActivity.handler.sendEmptyMessage(R.string.download_fail_retry_later);

				return;
			} else {
				updateActivity.handler.sendEmptyMessage(R.string.new_package_downloading);
			}

			// 显示初始化进度条
			updateProgress(totalBytes, downloadedBytes);

			// 保存文件
			boolean saveResult = saveData(savePath, bufferedInputStream,
					totalBytes, downloadedBytes);
			
			if (!cancelled) {
				// MSG_ERROR here only cancels the download notification in the handler. It is sent
				// on every completed attempt, not just on errors.
				updateActivity.handler.sendEmptyMessage(PRISActivityUpdate.MSG_ERROR);
				// 检查MD5码值是否正确
				boolean isCorrect = updateActivity.checkMd5(savePath, md5);
				if (PRISActivityUpdate.DEBUG) {
					Logger.debug(PRISActivityUpdate.TAG,"_md5 ==" + md5);
				}
				if (saveResult && isCorrect) {
					updateActivity.handler.sendEmptyMessage(R.string.sd_card_save_ok_start_install);
				} else {
					// 出错处理
					if (!saveResult) {
						Logger.error(PRISActivityUpdate.TAG,
								"save data failed when download package from net.");
					}
					if (!isCorrect) {
						Logger.error(PRISActivityUpdate.TAG, "md5 check failed.");
					}
					// arg1 carries the start offset. The handler deletes the stored package only
					// when this is greater than 0.
					Message message = updateActivity.handler
							.obtainMessage(R.string.sd_card_save_failed_install_cancel, (int)downloadedBytes, PRISActivityUpdate.NO_VALUE);
					updateActivity.handler.sendMessage(message);
				}
			}
			
			// 删除过时安装包
			File tempFile = new File(savePath);
			// Every entry in the save directory except the current package is deleted, even after
			// cancellation or a failed check.
			String savedName = tempFile.getName();
			File parent = tempFile.getParentFile();
			String[] children = parent.list();
			if (children != null) {
				for (String item : children) {
					if (!savedName.equals(item)) {
						File oldPackage = new File(parent, item);
						oldPackage.delete();
					}
				}
			}
			
		} catch (IOException e) {
			updateActivity.handler.sendEmptyMessage(PRISActivityUpdate.MSG_ERROR);
			if (e instanceof NoHttpResponseException
				|| e instanceof ConnectTimeoutException
				|| e instanceof SocketTimeoutException) {
				// 提示用户网络出现问题
				updateActivity.handler.sendEmptyMessage(R.string.network_time_out);
				return;
			} else if(e instanceof InterruptedIOException){
				Logger.warn(PRISActivityUpdate.TAG,"A blocking I/O "
						+ "operation has been interrupted. Ignore this exception.");
			}else {
				Logger.error(PRISActivityUpdate.TAG, "Unknown IOException: " + e.toString());
				// 处理未知错误
				Message message = updateActivity.handler
						.obtainMessage(R.string.sd_card_save_failed_install_cancel, PRISActivityUpdate.NO_VALUE, PRISActivityUpdate.NO_VALUE);
				updateActivity.handler.sendMessage(message);
				return;
			}
		} catch (Exception e) {
			updateActivity.handler.sendEmptyMessage(PRISActivityUpdate.MSG_ERROR);
			Message message = updateActivity.handler
					.obtainMessage(R.string.sd_card_save_failed_install_cancel, PRISActivityUpdate.NO_VALUE, PRISActivityUpdate.NO_VALUE);
			updateActivity.handler.sendMessage(message);
		} finally {
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached after normal completion, the interrupted-I/O case and the generic exception
		// case. The returns above skip it.
		ProtectEyesApp.getInstance().setDownloading(false);
	}
}
