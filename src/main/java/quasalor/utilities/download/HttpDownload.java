package quasalor.utilities.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpDownload
{
	/**
	 * Downloads a file from the provided source to the specified destination.
	 *
	 * @param src The URL path to the source file.
	 * @param dst The local path to the destination file.
	 * @param proxy The proxy server to be used. If no proxy is required {@code null}.
	 * @param handler Callback for providing progress on the download process.
	 * @return Information about the downloaded file.
	 * @throws IOException  In case the file cannot be downloaded to the specified destination.
	 * @throws FileNotFoundException In case the file cannot be accessed from the downloader.
	 * @throws InterruptedException In case the download is cancelled.
	 */
	public static DownloadedFile download(String src, String dst, Proxy proxy, DownloadHandler handler)
			throws IOException, FileNotFoundException, InterruptedException
	{
		// Check if the URL is specified correctly
		URL url = new URL(src);
		// Only http and https are accepted. A malformed string already fails in the URL
		// constructor.
		if (!url.getProtocol().equalsIgnoreCase("http") && !url.getProtocol().equalsIgnoreCase("https"))
			throw new IllegalArgumentException("The provided URL is incorrect.");
		
		// Check if a handler exists
		if (handler == null) handler = new DefaultDownloadHandler();
		
		// Declare used variables
		HttpURLConnection con = null;
		DigestInputStream is = null;
		FileOutputStream fos = null;
		boolean success = false;
		
		try
		{
			// Create the connection, using the proxy if provided
			if (proxy == null)
				con = (HttpURLConnection)url.openConnection();
			else
				con = (HttpURLConnection)url.openConnection(proxy);
			
			// Check server response
			int status = con.getResponseCode();
			// getResponseCode returns -1 when the reply is not valid HTTP. That case is rejected
			// along with statuses above 400.
			if (status > 400 || status < 0)
				throw new IOException("The server returned error for the request.");
			
			// Create MD5 digest
			MessageDigest md = null;
			// Every Java platform is required to provide MD5, so the digest is available in
			// practice.
			try { md = MessageDigest.getInstance("MD5"); }
			catch (NoSuchAlgorithmException ex) {}
			
			// Create stream and get total file size
			is = new DigestInputStream(con.getInputStream(), md);
			fos = new FileOutputStream(dst);
			// -1 means the server sent no content length, which is what the handler contract
			// promises.
			long total = con.getHeaderFieldLong("content-length", -1L);
			
			// Notify download started
			handler.downloadStarted(src, dst, total);
			
			// Download the file
			long completed = 0;	// Completed bytes
			final byte[] buff = new byte[10 * 1024];
			for(;;)
			{
				// Check if the download is cancelled
				if (handler.isDownloadCancelled()) throw new InterruptedException("Download cancelled.");
				
				int len = is.read(buff);
				if (len == -1) break;
				fos.write(buff, 0, len);
				completed += len;
				handler.downloadProgress(completed, len, total);
			}
			
			// Mark success
			success = true;
			
			return new DownloadedFile(src, dst, md.digest());
		}
		finally
		{
			// Close streams
			try { if (fos != null) fos.close();  } catch (Exception e) {}
			try { if (is != null) is.close();  } catch (Exception e) {}
			
			// Disconnect
			if (con != null) con.disconnect();
			
			if (!success)
			{
				// In case of failure delete local destination if the file was already
				// created.
				File file = new File(dst);;
				if (fos != null && file.exists()) file.delete();
			}
			
			// Notify download is finished
			handler.downloadFinished(success);
		}
	}
	
	// The default DownloadHandler used when no handler instance is provided.
	private static class DefaultDownloadHandler implements DownloadHandler
	{
		public void downloadStarted(String src, String dst, long total) {}
		public void downloadProgress(long completed, long increment, long total) {}
		public void downloadFinished(boolean success) {}
		public boolean isDownloadCancelled() { return false; }
	}
}
