package com.zalvenix.ray.support;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * A resumable downloader. It appends to the file at path using an HTTP Range request, retries
 * every 500 ms unless the file is missing or the address malformed, and lets only the newest task
 * keep downloading.
 */
public final class HttpFileDownloader implements FileDownloader {

	private final class DownloadTask extends AsyncTask<String, Long, DownloadResult> {

	byte[] buffer;
    static final int BUFFER_SIZE = 4096;
    private WeakReference<ArrayList<NameValuePair>> headersRef;
    private int serialNumber = 0;

		DownloadTask () {
			buffer = new byte [BUFFER_SIZE];
			// threadCounter is static and shared by every task. A newer task raising it makes
			// older tasks stop at their next read.
			int threadSerialNum = ++HttpFileDownloader.threadCounter; 
			serialNumber = threadSerialNum;
			this.headersRef = new WeakReference<ArrayList<NameValuePair>>(null);
			// 시리얼 넘버는 하나씩 증가 하는 값으로 활용하고, 증가한 값과, 현재 지정된 시리얼 넘버를 대조함으로써.
			// 중복 다운로드 창을 방지 하기 위함..
			HttpFileDownloader.log ( "ThreadSerialNum = " +serialNumber+ " // ThreadNUM = " + HttpFileDownloader.threadCounter); 

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@SuppressWarnings({"ResultOfMethodCallIgnored", "ThrowFromFinallyBlock"})
		@Override
		protected DownloadResult doInBackground(String... params) {

			RandomAccessFile fos = null;
			InputStream is = null;
			
			// 상태에 따른 다운로드 결과값
			DownloadResult result = new DownloadResult();
            // Starting above 0 means an IOException before the length is known still leads to a
            // retry.
            long remains = 100;
			long lengthOfFile = 0;
			// false once a newer download task has been started
			boolean latestTask = true;
			// true while the server sends a body without a reported length that is not yet fully read
			boolean unknownLength = false;
            // Each pass reopens the file and resumes from its current length. Bytes written by
            // earlier passes, or by superseded tasks, are kept unless the server ignores the range.
            do {
                try {
		            // params come from download(): [0] is the URL and [1] is the local path.
		            File file = new File (params[1]);
		    		int count = -1;
		    		
		    		if (!file.exists()) {
		    			File parent = new File (file.getParent());
		    			if(!parent.exists())
		    				parent.mkdirs();
		    			file.createNewFile();
		    		}
		    		
		    		fos = new RandomAccessFile(file.getAbsolutePath(), "rw") ;
		    		
		    		//이어 쓰기 하기 때문에 지금까지 쓴 기록을 찾아서,
		    		long fileSize = fos.length();
		    		//그 부분부터 저장하기로 한다.
		    		fos.seek(fileSize);
		            URL url = new URL(params[0]);
		            URLConnection conn = url.openConnection();
		    		//이어 쓰기 하기 위해서 GET은 Partial GET을 한다.
		    		conn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-");
		    		
		    		//타임아웃 세팅
		    		conn.setConnectTimeout(30*1000);
		    		conn.setReadTimeout(30*1000);
		            
		    		log ( "Connect start");
		    		conn.connect();
		    		log ( "Connect end");
		    		
		    		// The server has no such file.
		    		if (conn instanceof HttpURLConnection
		    				&& ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
		    			throw new FileNotFoundException(params[0]);
		    		}
		    		// The server ignored the range and sends the whole body, so the file starts over.
		    		if (fileSize > 0 && conn instanceof HttpURLConnection
		    				&& ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK) {
		    			fos.setLength(0);
		    			fos.seek(0);
		    			fileSize = 0;
		    		}
		    		
		    		//남은 용량을 저장해 본다
			        remains = conn.getContentLength();
			        unknownLength = remains < 0;
			        
			        log ( "getContentLength");
			        // For example, 4,000 bytes on disk plus 6,000 reported remaining gives 10,000.
			        lengthOfFile = unknownLength ? -1 : remains + fileSize; //현재 까지 받은 용량 + 남은 용량 = 전체 용량.
			        log ( "remains=" + remains + "// lenghtOfFile=" +lengthOfFile+ "//  fileSize="+fileSize );
			        
			        // A length of 0 counts as done; an unknown length is read until the stream ends.
			        if(remains == 0)
	            	{
			        	//결과  성공적으로 받은 용량이 0 이라면 또는 이어받기 용량이 0 이라면 사용자가 다시 받은 것으로 생각하고 보정
		        		result.completed = true;
		        		result.file = file;			        	
		        		break; //그냥 끝 ..
	            	}
		            if (remains > 0 || unknownLength) {
		
		            	is = conn.getInputStream();
						if (unknownLength || fileSize < lengthOfFile) {
							while ((count = is.read(buffer)) != -1) {
								// When remains reaches 0 after a full read, the do-while ends.
								remains -= count;
								
			                    fileSize = fileSize + count;
			                    fos.write(buffer, 0, count);
			                    // 업데이트
			                    publishProgress(new Long[]{fileSize, lengthOfFile });
			                    HttpFileDownloader.log ( "Thread Read" +count); 
			                
			                    // A newer task has started. This one stops writing, and completed
			                    // stays false, so no completion callback fires.
			                    if ( serialNumber != HttpFileDownloader.threadCounter ) { 
			                    	HttpFileDownloader.log ( "ThreadSerialNum != ThreadNUM break"); 
			                    	latestTask = false;
			                    	break;
			                    }
			                }
						}
										
						if (unknownLength) {
							remains = 0;
							unknownLength = false;
						}
						fos.close();
						is.close();
						
						result.file = file;
						result.completed = latestTask;
		            }    
				} catch (IOException e) {
					e.printStackTrace();
	                // A later successful pass does not clear this, so a completed result can still
	                // carry an error.
	                result.error = e;
	                // A missing file or a malformed address fails the same way on every pass, so the
	                // task ends, finished without a file.
	                if (e instanceof FileNotFoundException || e instanceof MalformedURLException) {
	                	result.file = null;
	                	result.completed = latestTask;
	                	break;
	                }
	                
					//if writing failed, try later.
				} finally {
	                if (fos != null) {
		    				try {
								fos.close();
								if(is != null)is.close();
							} catch (IOException e) {
							}
	                }
				}
				try {
					// This pause also happens after the final pass, so every result arrives at
					// least 500 ms late.
					Thread.sleep(500);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }

			} while ((remains > 0 || unknownLength) && latestTask) ;
			return result;

		}

		@Override
		protected void onPostExecute(DownloadResult response) {
			notifyCompleted(response);
		}

		@Override
		protected void onProgressUpdate(Long... ProgressDatas) {
			// The values are [bytes so far, expected total].
			notifyProgress(ProgressDatas[0], ProgressDatas[1]);
		}
	};

    private static int threadCounter = 0; 

	static void log(String value) {
        Log.e("DOWNLOADTEST", value);
    }


	public HttpFileDownloader( ) {		
	}

	private CompletionListener completionListener;
	private ProgressListener progressListener;
	
	@Override
	public final void setCompletionListener(CompletionListener listener) {
		completionListener = listener;
	}
	@Override
	public final void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}
	
	final void notifyProgress(long downloadedByteCount, long downloadByteTotal) {
		
		if (progressListener != null)
			progressListener.onProgress(downloadedByteCount, downloadByteTotal);
	}


	final void notifyCompleted(final DownloadResult response) {	
		Log.e("DOWNLOADTEST", "invokeOnDownloadFileCompletedListener" +response);
		// Superseded downloads never reach the listener; a failed one reaches it without a file.
		if (completionListener != null && response != null && response.completed == true)
			completionListener.onDownloadCompleted(response);
	}
	
	@Override
	public final void download(String url, String path) {
		// Each call starts a new task, and that task supersedes any download still running.
		DownloadTask downloader = new DownloadTask();
		downloader.execute(url, path);
	}

}
