/*
 * Downloads one URL over HTTP into a ".download" temp file and renames it to the target when done,
 * so an interrupted transfer can resume from the temp file's length with a Range request. download
 * checks network and free storage before copying. copy streams the body in 8192-byte blocks
 * through a RandomAccessFile subclass whose every write feeds publishProgress, which passes a
 * percent to the optional Listener. Failures surface as IOException, NetworkErrorException or
 * NoMemoryException.
 */
package com.caldevio.kada.download;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.caldevio.kada.http.AndroidHttpClient;
import com.caldevio.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class SimpleFileDownloader {
	public static final int TIME_OUT = 90 * 1000;
	private static final String TEMP_SUFFIX = ".download";
	private static final int BUFFER_SIZE = 8192;

	private String url;
	private String targetFilePath;
	private Context context;

	private Throwable error = null;
	private long totalSize;

	private long downloadSize;

	/**
	 * Bytes already in the temp file when a resumed transfer began; zero for a fresh or restarted
	 * download.
	 */
	private long previousFileSize;

	private long totalTime;

	private long previousTime;

	private long networkSpeed;

	private long downloadPercent;

	private AndroidHttpClient client;

	private HttpResponse response;

	private RandomAccessFile outputStream;

	private HttpGet httpGet;

	private boolean interrupt = false;

	Listener listener;

	public SimpleFileDownloader(Context _context, String _url,
			String _targetFilePath, Listener _listener) {
		this.context = _context;
		this.url = _url;
		this.targetFilePath = _targetFilePath;
		this.context = _context;
		this.listener = _listener;
	}

	public long download() throws IOException, NetworkErrorException, NoMemoryException {

		// 如果无网络， 取消下载使用
		if (!NetworkUtils.isNetworkAvailable(context)) {
			throw new NetworkErrorException("Network blocked.");
		}

		client = AndroidHttpClient
				.newInstance(DownloadTask.class.getSimpleName());

		httpGet = new HttpGet(url);
		response = client.execute(httpGet);

		// Length of the full file from the first, unranged response, kept as the total even after
		// resuming; negative when the server sends no length.
		totalSize = response.getEntity().getContentLength();
		/**
		 * 1、如果下载完成的文件存在并且大小与远程文件大小相等,则返回成功 2、如果.download结尾的文件存在即
		 * 曾经下载过没有完成,接着下载
		 * 3、如果都不存在,就开辟一个新的临时文件,用于存放下载的东西，但是保持文件名称跟目标文件一致，仅仅就是多个地址递增 , 下载完成的时候， 重命名该文件即可
		 */
		File tempFile = new File(targetFilePath + TEMP_SUFFIX);
		File file = new File(targetFilePath);
		// A finished file whose size equals the server's length counts as done, and nothing is
		// fetched.
		if (file.exists() && totalSize == file.length()) {
			client.close();
			return 0;
		}
		if (tempFile.exists()) {
			// The request is reissued on a fresh client with the temp file's length as start
			// offset; with 5000 bytes saved the header is bytes=5000-.
			httpGet.addHeader("Range", "bytes=" + (tempFile.length()) + "-");// 断点续传
			previousFileSize = tempFile.length();
			client.close();
			client = AndroidHttpClient
					.newInstance(DownloadTask.class.getSimpleName());
			response = client.execute(httpGet);
		}
		int status = response.getStatusLine().getStatusCode();
		// A server that ignores the Range request sends the whole file: it replaces the temp file.
		if (status == 200 && previousFileSize > 0) {
			tempFile.delete();
			previousFileSize = 0;
		}
		if (status != 200 && status != 206) {
			client.close();
			throw new IOException("Unexpected HTTP status: " + status);
		}
		
		//下载前确定存储空间是否足够存储文件
		long availableSpare = StorageUtils.getAvailableStorage();
		// Compares the bytes still to fetch with free storage; a 10000-byte file with 4000 already
		// saved needs 6000 free.
		if ( (totalSize - tempFile.length()) > availableSpare) {
			client.close();
			throw new NoMemoryException("SD card no memory.");
		}
		
		outputStream = new ProgressReportingRandomAccessFile(tempFile, "rw");
		InputStream input = response.getEntity().getContent();
		previousTime = System.currentTimeMillis();
		int downloadSize = copy(input, outputStream);
		// Resumed bytes plus this session's must equal the full length: 4000 saved plus 6000
		// copied matches 10000. With an unknown length of -1 the check is skipped.
		if ((previousFileSize + downloadSize != totalSize) && totalSize != -1 && !interrupt) {
			throw new IOException("Download incomplete: " + downloadSize + " != " + totalSize);
		} else {
			File fileRenameTo = new File(targetFilePath);
			// If the target appeared meanwhile it is kept and the temp copy is discarded.
			if (fileRenameTo.exists()) {// 若跟目标文件重名，直接删除,不再下载
				tempFile.delete();
			} else {
				tempFile.renameTo(fileRenameTo);
			}
		}
		return 0;

	}
	
	public int copy(InputStream contentStream, RandomAccessFile outputStream)
			throws IOException  ,NetworkErrorException{
		int result = -1;
		
		if ((contentStream != null) && (outputStream != null)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			BufferedInputStream bis = new BufferedInputStream(contentStream, BUFFER_SIZE);
			long errorBlockTimePreviousTime = -1;
			try {
				int count = 0, n = 0;
				// Writing starts at the end of the file, appending to resumed bytes; a temp file
				// deleted after a 200 reply is recreated empty.
				outputStream.seek(outputStream.length());
				while (!interrupt && (n = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
					outputStream.write(buffer, 0, n);
					count += n;
					
					//运行时检查断网情况
					//容错处理如果断网应该返回错误
					if (!NetworkUtils.isNetworkAvailable(context)) {
						throw new NetworkErrorException("Network blocked.");
					}
					
					// While the speed rounds to 0 bytes per ms, each non-empty block restarts the
					// timer, and an empty read more than TIME_OUT after the last restart throws
					// ConnectTimeoutException, an IOException. A non-zero speed clears the timer.
					if (networkSpeed == 0) {
						if (errorBlockTimePreviousTime > 0 && n == 0) {// 连接超时临界处理
							if ((System.currentTimeMillis() - errorBlockTimePreviousTime) > TIME_OUT) {
								throw new ConnectTimeoutException("connection time out.");
							}
						} else {
							errorBlockTimePreviousTime = System.currentTimeMillis();
						}
					} else {
						errorBlockTimePreviousTime = -1;
					}
					try {
						Thread.sleep(2);// 过快的网络可能导致InputStream.read一下子读完
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				result = count;
			} finally {
				client.close();
				client = null;
				outputStream.close();
				bis.close();
				contentStream.close();
			}
		}

		return result;
	}

	/**
	 * Percent counts resumed bytes too: 2000 resumed plus 3000 new of 10000 gives 50. Without a
	 * positive total the last percent is reported unchanged. Speed uses only this session's bytes
	 * and time.
	 */
	void publishProgress(int downloadSize){
		if (totalSize > 0 && downloadSize >= 0) {
			downloadPercent = (downloadSize + previousFileSize) * 100 / totalSize;
		}
		totalTime = System.currentTimeMillis() - previousTime;
		networkSpeed = downloadSize / Math.max(totalTime, 1);
		if (listener != null) {
			listener.updateProcess(downloadPercent);
		}
	}
	
	/**
	 * Counts bytes written in this session and reports the running total after every write, so
	 * progress follows what reached the file.
	 */
	private final class ProgressReportingRandomAccessFile extends
	RandomAccessFile {
		private int downloadSize = 0;

		public ProgressReportingRandomAccessFile(File file, String mode)
				throws FileNotFoundException {
			super(file, mode);
		}

		@Override
		public void write(byte[] buffer, int offset, int count)
				throws IOException {
			super.write(buffer, offset, count);
			downloadSize += count;
			publishProgress(downloadSize);
		}
	}
	
	
	public interface Listener{
		public  void updateProcess(final long downloadPercent);
	}

}
