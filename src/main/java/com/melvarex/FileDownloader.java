/*
 * Downloads one URL to a local file with resume support, and extracts zip archives. Data is
 * written to a temporary file named after the target plus ".dnd". When a transfer stops early, a
 * 16-byte trailer is appended to that file: the signature written with writeUTF, then the server's
 * total size as an int. On the next call, download fetches the size with a HEAD request and
 * compares it with the trailer. If they match, it cuts the trailer off and asks for the rest with
 * a Range header; otherwise it starts over. A complete stream renames the temporary file to the
 * target, and results are reported through HttpCallBack.
 */
package com.melvarex;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

public final class FileDownloader
{
	private final static String TAG = "FileDownloader";
	private static boolean downloading = false;

	public static boolean isDownloading()
	{
		return downloading;
	}

	private static boolean unzipping = false;

	public static boolean isUnzipping()
	{
		return unzipping;
	}

	// 日志输出已关闭
	static class EasyLog
	{
		public static void tdOut(String str)
		{
		}
	}

	/**
	 * Receives every outcome of a download or an extraction. isCancel is polled after each chunk
	 * is written, and onSocketFileRW gets the running total, which includes any resumed offset.
	 * One attempt can call onFailed more than once: a read error reports HttpReadWriteError and
	 * then NotFinished.
	 */
	public interface HttpCallBack
	{
		public boolean isCancel();
		
		public void onSocketFileRW(int ready);

		public void onNoAvailableSpace();

		public void onFailed(FailedReason failurereason);

		public void onSuccess(String target_file_path);
		
		public void onUnzip(boolean unzipping);

		public void onSetTotalSize(int maxsize);
		
	}

	/**
	 * NetworkError covers a failed HEAD request and also a HEAD reply without Content-Length.
	 * FileTooBigError means the temporary file is longer than an int can hold. NotFinished follows
	 * any transfer that ended before end of stream, and Unknown covers other exceptions in
	 * http_get.
	 */
	public enum FailedReason
	{
		HttpDownloadError, // 下载收尾(保存状态或重命名)时出现异常
		FileRenameError, // 文件重命名出现异常
		HttpReadWriteError, // 下载文件的时候发生异常
		HttpStatusCodeError, // 服务器端返回状态码不是200或206
		FileTooBigError,
		NetworkError,
		NotFinished,
		Unknown
	}

	final private String uri;
	/**
	 * Only compared with an existing target file's length, and that comparison merely logs, so it
	 * never changes how the download runs.
	 */
	final private int check_size;
	final private String target_filename;
	final private String download_filename;
	final private File target_file;
	final private File download_file;
	/**
	 * One read buffer per instance, shared by every http_get call on that instance, so an instance
	 * should run one transfer at a time.
	 */
	final private byte[] buffer = new byte[SOCKET_BUFFER_SIZE];

	private static final int BUFFER_SIZE = 8192;
	/**
	 * Set by start_download or download before http_get runs; http_get reports through it without
	 * a null check.
	 */
	private HttpCallBack m_callback = null;
	private static final int SOCKET_BUFFER_SIZE = 4096;
	/**
	 * Equals the bytes writeUTF emits for the 10-character ASCII signature: a 2-byte length plus
	 * 10 bytes. With the int, the trailer is 16 bytes.
	 */
	private static final int CHECK_SIGNATURE_LENGTH = 12;
	private static final int SIZE_OF_INTEGER_TYPE = 4; // 记录文件size的地方的大小，一个int型的大小
	private static final String CHECK_SIGNATURE = "rowan_http";
	private static final String CONTENT_LENGTH_NAME = "Content-Length";

	/**
	 * The directory is joined to the name without adding a separator, so target_dir must end with
	 * one: "dir/" plus "a.zip" gives "dir/a.zip", and the temporary file is "dir/a.zip.dnd".
	 */
	public FileDownloader(String uri, int check_size, String target_filename, String target_dir)
	{
		this.uri = uri;
		this.check_size = check_size;
		this.target_filename = target_dir + target_filename;
		this.download_filename = this.target_filename + ".dnd";
		this.target_file = new File(this.target_filename);
		this.download_file = new File(this.download_filename);
	}

	/**
	 * 检查网络文件大小
	 * 
	 * @param uri
	 * @return
	 */
	public static int get_uri_size(String uri)
	{
		// Stays -1 when the request throws or the reply has no Content-Length. A header that does
		// not parse, or that holds zero or less, gives 0 instead.
		int size = -1;
		try
		{
			HttpClient http_client = TeamtopHttpClient.getHttpClient();
			HttpHead head_method = new HttpHead(uri);
			head_method.addHeader("Client", "FileDownloader");
			HttpResponse http_response = http_client.execute(head_method);
			Header[] headers = http_response.getAllHeaders();
			for (Header h : headers)
				EasyLog.tdOut(h.getName() + ":->" + h.getValue());
			Header size_header = http_response.getFirstHeader("Content-Length");
			if (null != size_header) {

				try {
					size = Integer.parseInt(size_header.getValue());
					if (size <= 0) {
						size = 0;
						Log.e(CHECK_SIGNATURE, "http server error! return size <= 0!!!");
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					size = 0;
				}
			}

			// Consuming the body releases the connection for reuse by the shared client.
			HttpEntity entity = http_response.getEntity();
			if (entity != null)
				http_response.getEntity().consumeContent();

		} catch (Exception e)
		{
			size = -1;
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * 获取本地文件真实大小,同时检查文件大小是否合法,如果不合法返回-1
	 * 
	 * @param file
	 * @return
	 */
	private int get_small_file_size(File file)
	{
		// A missing path or a directory counts as 0 bytes, which download treats as "start from
		// zero". -1 marks a length beyond the int range.
		int file_size = 0;
		if (file.exists() && file.isFile())
		{
			long real_file_size = file.length();
			if (real_file_size > Integer.MAX_VALUE)
			{
				file_size = -1;
				Log.e("rowan_helper", "file size is larger than expected!");
			} else
				file_size = (int) real_file_size;
		}
		return file_size;
	}

	/**
	 * for external call
	 * 
	 * @param callback
	 * @return
	 */
	public boolean start_download(HttpCallBack callback)
	{
		// Uses the URI, target path and check size fixed in the constructor.
		m_callback = callback;
		return download(uri, target_filename, check_size, callback);
	}

	/**
	 * 断点续传下载,是否完成下载以及文件大小一致为success
	 * 
	 * @param uri
	 * @param target_file_path
	 * @param check_size 带校验文件大小
	 * @param callback
	 */
	public boolean download(String uri, String target_file_path, int check_size, HttpCallBack callback)
	{
		boolean success = false;
		// A null callback fails this instanceof test, so it only logs and returns false.
		if (!(callback instanceof HttpCallBack)){
			Log.e("rowan", "Callback required!");
		}else{
			m_callback = callback;
			// 创建目录
			if (!target_file.getParentFile().exists())
				target_file.getParentFile().mkdirs();
			// 0.如果文件已经存在并且大小相同，仅作记录
			if (target_file.exists() && target_file.length() == check_size)
			{
				EasyLog.tdOut("文件已经存在,校验大小也一致.本次校验仅供参考");
			}
	
			// 1.检查当前地址文件的大小
			int current_file_size = get_uri_size(uri);
			if (-1 == current_file_size)
			{
				m_callback.onFailed(FailedReason.NetworkError);
			} else if (!SDCardSizeUtil.isAvaiableSpace(current_file_size))
			{
				m_callback.onNoAvailableSpace();
				success = false;
			} else
			{
				// Reported before any bytes move, so a progress display can scale the running
				// totals from onSocketFileRW.
				m_callback.onSetTotalSize(current_file_size);
				// 2.检查download临时文件的大小
				if (download_file.exists() && download_file.isFile())
				{
					// When the trailer is present, this length includes its 16 bytes.
					int download_file_size = get_small_file_size(download_file); // 这里会返回包括版本号以及文件大小这两部分的大小总和
					if (-1 == download_file_size)
					{
						EasyLog.tdOut("不支持处理大文件!");
						m_callback.onFailed(FailedReason.FileTooBigError);
					} else if (0 == download_file_size)
					{
						// 3.临时文件大小为0（上次没有收到任何数据），从头开始下载
						http_get(uri, download_file, 0, current_file_size);
					} else
					{
						// 4.提取文件上次的版本号以及文件大小
						int version_file_size = get_download_file_size(download_file);
						// A value of -1 means the trailer could not be read or its signature did
						// not match. 0 means a stored size of zero. Both are treated as unusable,
						// and the file is rebuilt from scratch.
						boolean is_version_file_success = true;
						if (-1 == version_file_size)
							is_version_file_success = false;
						else if (0 == version_file_size)
							is_version_file_success = false;
						// 5.处理版本处理
						if (!is_version_file_success)
						{
							// 5.1首先得到的版本有问题，先删除文件本身，然后重新下载文件
							download_file.delete();
							// 5.2重新下载文件
							http_get(uri, download_file, 0, current_file_size);
						} else
						{
							// 5.3版本大小与服务器一致时续传
							if (current_file_size == version_file_size)
							{
								// Example: a 1,000,016-byte temporary file becomes 1,000,000 bytes
								// of data, and the request then asks for "bytes=1000000-".
								int stripped_file_size = download_file_size
										- CHECK_SIGNATURE_LENGTH - SIZE_OF_INTEGER_TYPE;
								
								// 5.3.1文件没有变化,进行文件截断，然后http追加
								// 截断文件到 stripped_file_size
								EasyLog.tdOut("truncate download file");
								try
								{
									RandomAccessFile raf = new RandomAccessFile(download_file, "rw");
									EasyLog.tdOut("length is " + download_file.length());
									// The trailer must be cut off before appending; otherwise it
									// would remain in the middle of the finished file.
									raf.setLength(stripped_file_size);
									raf.close();
									EasyLog.tdOut("after truncate length is " + download_file.length());
								} catch (Exception e)
								{
									Log.e(CHECK_SIGNATURE, "set length 裁剪文件出现异常!");
									e.printStackTrace();
								}
								success = http_get(uri, download_file, stripped_file_size, current_file_size);
							} else
							{
								// 5.4.1文件服务器上的最新的文件已经变化,则可以删除本地的临时文件，从头再下载
								download_file.delete();
								success = http_get(uri, download_file, 0, current_file_size);
							}
						}
	
					}
	
				} else
				{
					// 3.本地没有 download 文件，则直接从服务器端开始下载,size为0的情况交给http_get处理
					http_get(uri, download_file, 0, current_file_size);
				}
			}
		}
		return success;
	}

	/**
	 * @param uri
	 * @param file
	 * @param start_pos
	 * @param check_size 文件总大小,未完成时写入临时文件末尾供下次校验,负数不写入
	 * @return
	 */
	private boolean http_get(String uri, File file, int start_pos, int check_size)
	{
		boolean success = false;
		// A negative start is treated as a full download from byte 0.
		if (start_pos < 0) // 启始位置不容许为负数
			start_pos = 0;
		OutputStream out = null;
		InputStream in = null;
		HttpGet hget = null;
		boolean rw_socket_pending = true;
		// Counts from the resume offset, so progress and the "new data arrived" test both work in
		// absolute file positions.
		int written_size = start_pos;
		try
		{
			HttpClient http_client = TeamtopHttpClient.getHttpClient();
			hget = new HttpGet(uri);
			if (start_pos > 0)
			{
				String range = "bytes=" + start_pos + "-";
				hget.addHeader("RANGE", range);
			}
			hget.addHeader("CLIENT", "FileDownloader");
			HttpResponse httpResponse = http_client.execute(hget);
			int ret_code = httpResponse.getStatusLine().getStatusCode();
			EasyLog.tdOut("http状态码是 " + ret_code);
			// A 200 reply to a ranged request sends the whole file from the start, so the partial
			// data is then overwritten from byte 0; only 206 appends after start_pos.
			if ((ret_code != HttpStatus.SC_OK && ret_code != HttpStatus.SC_PARTIAL_CONTENT))
			{
				Log.e(CHECK_SIGNATURE, "error server return code, cancel download");
				m_callback.onFailed(FailedReason.HttpStatusCodeError);
			} else
			{
				HttpEntity entity = httpResponse.getEntity();
				long entity_size = entity.getContentLength();
				EasyLog.tdOut("get from entity is " + entity_size);
				
				//得到网络端输入流
				in = httpResponse.getEntity().getContent();
				//得到本地输出流
				if (ret_code == HttpStatus.SC_OK)
					written_size = start_pos = 0;
				// Opens the file in append mode only for a true resume; a fresh start or a 200
				// reply truncates it.
				out = new FileOutputStream(file, start_pos > 0);
				
				int n;
				try
				{
					while ((n = in.read(buffer, 0, SOCKET_BUFFER_SIZE)) != -1)
					{
						out.write(buffer, 0, n);
						written_size += n;
	

						// Called after every write, so it fires once per chunk of up to 4096
						// bytes.
						m_callback.onSocketFileRW(written_size);
						
						
						if (m_callback.isCancel()){
							EasyLog.tdOut("cancel download, break here");
							// Aborting the request ends the transfer at once. Clearing in also
							// makes the finally block skip closing that stream.
							hget.abort();
							in = null;
							break;
						}
					}
					// in 过程中出现异常时,已下载内容会保留在本地,下次继续;
					if (n == -1)
					{
						EasyLog.tdOut("read write finished, n == -1");
						// rw_socket_pending stays true on cancel, read error or any early exit;
						// only reaching end of stream clears it, marking the download complete and
						// allowing the rename below.
						rw_socket_pending = false;
					}
				} catch (IOException ioe)
				{
					m_callback.onFailed(FailedReason.HttpReadWriteError);
					ioe.printStackTrace();
				}
	
			}
		} catch (Exception e)
		{
			m_callback.onFailed(FailedReason.Unknown);
			e.printStackTrace();
		} finally
		{
			EasyLog.tdOut("in finally");
			// size == -1 表示成功读取了,因此要进行重命名

			if (in != null)
				try
				{
					EasyLog.tdOut("before in.close");
					in.close();
					EasyLog.tdOut("after in.close");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			if (out != null)
				try
				{
					EasyLog.tdOut("in finally out");

					if (rw_socket_pending)
					{ 
						//下载还未完成
						if (written_size > start_pos)
						{
							EasyLog.tdOut("okay! 下载未完成,进行一次状态保存,下次继续!");
							// Written through the same stream, so the trailer goes directly after
							// the last received byte, before flush and close.
							set_download_file_size_2(out, check_size); // 保留原版本
						}else{
							EasyLog.tdOut("sorry 没有写入新的数据!");
						}
						EasyLog.tdOut("before out flush");
						out.flush();
						EasyLog.tdOut("after out flush");
						out.close();
						// Sent after the partial data and trailer are saved, so a later call can
						// resume from them.
						m_callback.onFailed(FailedReason.NotFinished);
					} else
					{ // 下载完成
						out.flush();
						out.close();
						// Renames the instance's temporary file, not the file parameter. This is
						// correct only because every caller passes download_file.
						success = download_file.renameTo(target_file);
						if (success)
						{
							EasyLog.tdOut("okay! 成功完成一次下载!");
							m_callback.onSuccess(target_filename);
						} else {
							m_callback.onFailed(FailedReason.FileRenameError);
						}
					}

				} catch (Exception e)
				{
					Log.e(CHECK_SIGNATURE, "这里有异常可能下次又要重新下载了");
					m_callback.onFailed(FailedReason.HttpDownloadError);
					e.printStackTrace();
				}

		}
		return success;
	}

	/**
	 * 在文件的末尾插入文件的大小,两部分:一个字符串特征码 一个int的大小(4字节) set_download_file_size(File file, int
	 * total_size)这样导致了,无效写文件的操作,
	 * 需要修改为set_download_file_size_2(OutputStream out, int total_size)
	 * 
	 * @param file
	 * @return
	 */
	public static boolean set_download_file_size(File file, int total_size)
	{
		// Unlike set_download_file_size_2, this opens the file itself in append mode and reports
		// success as a boolean.
		if (total_size < 0){ // 防止出现负数的情况,目前规定出现负数丢弃此次的写入操作
			return false;
		}
		DataOutputStream data_out = null;
		FileOutputStream file_out = null;
		boolean success = false;
		try
		{
			file_out = new FileOutputStream(file, true);
			data_out = new DataOutputStream(file_out);
			data_out.writeUTF(CHECK_SIGNATURE);
			data_out.writeInt(total_size);
			success = true;
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (data_out != null)
				try
				{
					data_out.flush();
					data_out.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}

			if (file_out != null)
				try
				{
					file_out.flush();
					file_out.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
		}
		return success;
	}
	public void set_download_file_size_2(OutputStream out, int total_size) throws IOException
	{
		if (total_size < 0){ // 防止出现负数的情况,目前规定出现负数丢弃此次的写入操作
				Log.e(CHECK_SIGNATURE, "total_size < 0 in set download size");
				return;
		}
		Log.e(CHECK_SIGNATURE, "!important!!! set version size");
		// No flush or close here, since closing this wrapper would also close the caller's stream.
		DataOutputStream data_out = new DataOutputStream(out);
		data_out.writeUTF(CHECK_SIGNATURE);
		data_out.writeInt(total_size);
		// flush和close由调用方处理
	}

	/**
	 * 获取下载文件的大小,这只是一个猜测值,满足条件后远程http服务器的文件长度确实与此长度相同,
	 * 然而这有可能在下载未完成时就已经写入文件长度.
	 * 这样做的话可以避免多次读文件.注意,此方法有可能返回-1,
	 * 
	 * @param file
	 * @return -1 出现异常
	 */
	public static int get_download_file_size(File file)
	{
		int size = -1;
		DataInputStream data_input = null;
		FileInputStream file_input = null;
		Log.i(TAG, "File path = " + file.getAbsolutePath().trim());
		try
		{
			// Positions the read at the start of the 16-byte trailer. Example: for a
			// 1,000,016-byte file it skips 1,000,000 bytes.
			long skip_len = file.length() - SIZE_OF_INTEGER_TYPE - CHECK_SIGNATURE_LENGTH;
			file_input = new FileInputStream(file);
			data_input = new DataInputStream(file_input);
			// A short skip means the file could not be positioned, so the size stays -1.
			if (data_input.skip(skip_len) == skip_len)
			{ 
				String signature = data_input.readUTF();
				// A trailer is accepted only when the signature matches exactly; otherwise -1 is
				// returned.
				if (signature.equals(CHECK_SIGNATURE))
					size = data_input.readInt();
			} else
				Log.e(CHECK_SIGNATURE, "skip error in read file size");
		} catch (Exception e)
		{
			Log.e(CHECK_SIGNATURE, "exception! in read file size");
			e.printStackTrace();
		} finally
		{
			if (data_input != null)
				try
				{
					data_input.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			if (file_input != null)
				try
				{
					file_input.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
		}
		return size;
	}

	/**
	 * 获得sd卡剩余容量，即可用大小
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public long getAvailaleSize()
	{
		File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both factors are long before multiplying, so large cards do not overflow. For example,
		// 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which is beyond the int range.
		return availableBlocks * blockSize;
	}

	/**
	 * 获得sd卡总容量
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public long getAllSize()
	{
		File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long blockCount = stat.getBlockCount();
		return blockCount * blockSize;
	}

	/**
	 * Throws if an entry's resolved path leaves dirPath, so a name containing ".." cannot write
	 * outside it. Both sides are canonicalized first.
	 */
	private static void checkEntryPath(String dirPath, String entryPath) throws IOException
	{
		// An empty directory resolves to the current directory.
		String basePath = new File(dirPath.length() == 0 ? "." : dirPath).getCanonicalPath();
		// Adding the separator stops a sibling such as "out2/x" from matching the base "out".
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		String entryCanonical = new File(entryPath).getCanonicalPath();
		if (!entryCanonical.startsWith(basePath))
			throw new IOException("Zip entry outside target directory: " + entryPath);
	}

	public static void unZip(String zipFilePath, String unzipDirPath, HttpCallBack callback)
	{
		long timeBefore = System.currentTimeMillis();
		boolean done = false;
		try
		{
			byte[] bytes = null;
			ZipFile zipFile = null;
			Enumeration<? extends ZipEntry> enums = null;
		
			BufferedInputStream is = null;
			BufferedOutputStream dest = null;
			
			try
			{
				// The whole archive is read with random access. Directory entries are skipped, and
				// each file's parent folders are created as needed.
				zipFile = new ZipFile(zipFilePath);
				enums = zipFile.entries();
				callback.onUnzip(true);
				ZipEntry zipEntry = null;
				String targetFilePath;
				while (enums.hasMoreElements())
				{
					zipEntry = enums.nextElement();
					// Joined without a separator, so unzipDirPath must end with one.
					targetFilePath = unzipDirPath + zipEntry.getName();
					if (zipEntry.isDirectory())
					{
						continue; // 如果条目是文件夹，则放弃本条目
					} else
					{
						// 将该文件输出
						checkEntryPath(unzipDirPath, targetFilePath);
						File file = new File(targetFilePath);
						if (!file.getParentFile().exists())
						{
							file.getParentFile().mkdirs();
						}
						is = new BufferedInputStream(zipFile.getInputStream(zipEntry));

						bytes = new byte[BUFFER_SIZE];

						FileOutputStream fos = new FileOutputStream(targetFilePath);

						dest = new BufferedOutputStream(fos, BUFFER_SIZE);
						int count;
						while ((count = is.read(bytes, 0, BUFFER_SIZE)) != -1)
						{
							dest.write(bytes, 0, count);
						}
						dest.flush();
						dest.close();
						EasyLog.tdOut("just unzip:" + zipEntry.getName());
						is.close();
					}
				}

				done = true;
				EasyLog.tdOut("just end of all unzip");
				long timeDistance = System.currentTimeMillis() - timeBefore;
				EasyLog.tdOut("Rowan Method  unZip() " + zipFilePath + "    " + "timeDistance = " + timeDistance);
			} catch (Exception e)
			{
				done = false;
				e.printStackTrace();
				// After any failure, including an entry rejected by checkEntryPath, the archive
				// itself is deleted.
				File zipFileF = new File(zipFilePath);

				if (zipFileF.exists())
				{
					Log.e(TAG, "解压缩失败，删除zip文件");
					zipFileF.delete();
				}

			}
		} finally
		{
			// Sends false after a complete extraction. After a failure it sends true, including
			// when the archive could not be opened and no earlier onUnzip call was made.
			callback.onUnzip(!done);
		}
	}

	/**
	 * Extract zip file to the given location
	 * @throws IOException 
	 */
	public static boolean unzip(String _zipFile, String _targetLocation, HttpCallBack callback) throws IOException
	{

		long timeBefore = System.currentTimeMillis();
		// A null callback is rejected here, because the loop polls it for cancellation.
		if (callback == null)
		{// 必须传入callback
			Log.e(TAG, "Callback required!");
			return false;
		}
		boolean done = false;
		byte[] buffer = new byte[BUFFER_SIZE];

		try
		{
			//create target location folder if not exist
			File f = new File(_targetLocation);
			if (!f.isDirectory())
			{
				f.mkdirs();
			}

			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFile), BUFFER_SIZE));
			ZipEntry ze = null;
			// Cancellation is checked before each entry and again after each chunk written.
			while (!callback.isCancel() && (ze = zin.getNextEntry()) != null)
			{
				String path = _targetLocation + ze.getName();
				// A rejected entry throws an IOException, which is caught below and makes the
				// method return false.
				checkEntryPath(_targetLocation, path);

				// Sent once per entry, including directory entries.
				callback.onUnzip(true);
				if (ze.isDirectory())
				{
					File unzipFile = new File(path);
					if (!unzipFile.isDirectory())
					{
						unzipFile.mkdirs();
					}
				} else
				{
					// done reflects only the last file entry; a cancel stops the archive, and a
					// cancelled extraction never sends onUnzip(false).
					done = false;
					int size;
					// 压缩包中可能没有文件所在目录的条目
					new File(path).getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(path, false);
					BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);
					while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1)
					{
						out.write(buffer, 0, size);
						if (callback.isCancel())
						{// 解压被中断了,结束当前条目
							out.flush();
							fout.close();

							break;
						}
					}
					if (size == -1)
						done = true;// 如果没有被中断 
					out.flush();
					out.close();
					zin.closeEntry();
				}
			}
			if(done)
				callback.onUnzip(false);
			zin.close();
			long timeDistance = System.currentTimeMillis() - timeBefore;
			Log.i(TAG, "Method2  unzip() " + _zipFile + "    " + "timeDistance = " + timeDistance);
			// Returned true even when cancelled or when no file entry finished; only an
			// IOException produces false.
			return true;
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;// 解压异常
		}

	}
}
