/*
 * Helpers for app files on disk: each save method creates parent folders and deletes any old file
 * before writing, the load methods log errors rather than throw, and zip and unzip pack and unpack
 * archives. zip walks a list of entry-name/file pairs and passes each to addZipEntry or
 * addZipDirectory on one shared ZipOutputStream, while unzip streams every archive entry into a
 * target folder. The class holds no state, so its methods can be called in any order.
 */
package jp.co.ralmerix.jointapps.lib.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil
{
	public void saveTextFile(String path, String value) throws IOException,
			FileNotFoundException
	{
		File txt = new File(path);
		// getParentFile() is null for a bare file name with no folder part, so path needs a
		// directory.
		txt.getParentFile().mkdirs();
		if (txt.exists())
		{
			txt.delete();
		}
		FileOutputStream f = new FileOutputStream(txt);
		try
		{
			// getBytes() uses the platform default charset, which on Android is UTF-8.
			f.write(value.getBytes());
		}
		finally
		{
			f.close();
		}
	}

	public void saveImageFile(String path, Bitmap value) throws IOException,
			FileNotFoundException
	{
		// A null bitmap writes nothing and leaves any existing file in place.
		if (value != null)
		{
			File png = new File(path);
			png.getParentFile().mkdirs();
			if (png.exists())
			{
				png.delete();
			}
			FileOutputStream f = new FileOutputStream(png);
			// PNG is lossless, so the encoder ignores the quality value 100.
			value.compress(Bitmap.CompressFormat.PNG, 100, f);
			f.close();
		}
	}

	public void saveBinaryFile(String path, InputStream data)
			throws IOException, FileNotFoundException
	{
		File file = new File(path);
		file.getParentFile().mkdirs();
		if (file.exists())
		{
			file.delete();
		}
		FileOutputStream out = new FileOutputStream(file);

		byte[] buf = new byte[1024];
		int size = 0;
		try
		{
			// Copies in 1 KB chunks until read returns -1; the caller still owns data and must
			// close it.
			while ((size = data.read(buf)) != -1) {
				out.write(buf, 0, size);
			}
		}
		finally
		{
			out.close();
		}
	}

	public String loadTextFile(String path)
	{
		FileInputStream in = null;
		BufferedReader inr = null;
		StringBuilder sb = null;

		try
		{
			in = new FileInputStream(path);
			inr = new BufferedReader(new InputStreamReader(in));
			String buf = "";
			sb = new StringBuilder();
			// readLine strips line terminators, so a file holding "a\nb" comes back as "ab".
			while ((buf = inr.readLine()) != null)
			{
				sb.append(buf);
			}
		}
		catch(FileNotFoundException e)
		{
			Log.e("JointApps", "loadTextFile(" + path + ") File not found.", e);
		}
		catch(Exception e)
		{
			Log.e("JointApps", "loadTextFile(" + path + ") error.", e);
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (inr != null)
				{
					inr.close();
				}
			}
			catch (IOException e)
			{
			}
		}

		// sb is created only after the file opens, so a missing file gives null while a failure
		// mid-read returns the text read so far.
		return (null != sb) ? sb.toString() : null;
	}

	public Bitmap loadImageFile(String path)
	{
		Bitmap bmp = null;
		InputStream in = null;
	    BitmapFactory.Options imgOpt = null;
		
		if (new File(path).exists())
		{
			try
			{
				// get image size
				in = new FileInputStream(path);
			    imgOpt = new BitmapFactory.Options();
			    // The first pass reads only the header size into outWidth and outHeight without
			    // allocating pixels; the stream is reopened below because this pass consumed it.
			    imgOpt.inJustDecodeBounds = true;
			    BitmapFactory.decodeStream(in, null, imgOpt);
				in.close();
				in = null;
			    // calculate image scale
				imgOpt.inSampleSize = calculateInSampleSize(imgOpt, 640, 640);
			    imgOpt.inJustDecodeBounds = false;
			    // load image
				in = new FileInputStream(path);
				BufferedInputStream buf = new BufferedInputStream(in, 8192);
				// Decodes at the computed sample size: a 2000x1500 photo gets round(1500/640)=2
				// and loads as about 1000x750. bmp stays null if decoding fails.
				bmp = BitmapFactory.decodeStream(buf, null, imgOpt);
				buf.close();
				in.close();
				in = null;
			}
			catch(FileNotFoundException e)
			{
				Log.e("JointApps", "loadImageFile(" + path + ") File not found.", e);
			}
			catch(Exception e)
			{
				Log.e("JointApps", "loadImageFile(" + path + ") error.", e);
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}

		return bmp;
	}
	
	/**
	 * 画像サイズ計算
	 * 
	 * @param options 画像のファイル情報
	 * @param reqWidth 表示したい幅
	 * @param reqHeight 表示したい高さ
	 * @return 縮小率
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		
		// Images within the request on both sides keep 1; otherwise the shorter side is divided by
		// its requested size and rounded, e.g. 1200x900 against 640x640 gives round(1.41)=1 and
		// 2600x1950 gives round(3.05)=3.
		if (height > reqHeight || width > reqWidth)
		{
			if (width > height)
			{
				inSampleSize = Math.round((float)height / (float)reqHeight);
			}
			else
			{
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		
		return inSampleSize;
	}

	
	public void deleteFile(String path)
	{
		File file = new File(path);
		if (file.exists())
		{
			file.delete();
		}
	}
	
	
	public boolean deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			// Depth-first: children go before their folder, and the first child that fails stops
			// the walk with false, leaving the rest in place.
			for (int i = 0; i < children.length; i++)
			{
				File delFile = new File(dir, children[i]);
				boolean success = deleteDir(delFile);
				if (!success)
				{
					Log.e("JointApps", "Can not delete folder or file. [" + delFile.getAbsolutePath() + "]");
					return false; 
				}
			}
		}
		
		// For a plain file this is the only step; a folder is deleted only once it is empty.
		return dir.delete();
	}
	
	
	public boolean unzip(String zipFilePath, String zipDirPath)
		throws IOException
	{
		File file = new File(zipDirPath);
		if (!file.exists())
		{
			if (file.mkdirs() != true)
			{
				// Only a target folder that cannot be created yields false; I/O errors during
				// extraction propagate as IOException after the finally block closes the streams.
				return false;
			}
		}

		FileInputStream fileIn = null;
		ZipInputStream zipIn = null;
		ZipEntry zipEntry;
		int size;
		byte[] buffer = new byte[1024];
		BufferedOutputStream out = null;

		try
		{
			fileIn = new FileInputStream(zipFilePath);
			zipIn = new ZipInputStream(fileIn);

			while ((zipEntry = zipIn.getNextEntry()) != null)
			{
				// skip entries that could escape the extract directory
				if(zipEntry.getName().indexOf("..") >= 0)
				{
					continue;
				}
				if(zipEntry.isDirectory())
				{
					File entryDir = new File(file, zipEntry.getName());
					if(entryDir.mkdirs() != true)
					{
						// mkdirs also returns false when the folder already exists, so this just
						// moves on to the next entry.
						continue;
					}
				}
				else
				{
					File extractFile = new File(file, zipEntry.getName());
					// An archive may hold files in subfolders without entries for the folders.
					extractFile.getParentFile().mkdirs();

					out = new BufferedOutputStream(new FileOutputStream(extractFile));

					// read returns -1 at the end of the current entry, not the whole archive, so
					// each file gets only its own bytes.
					while ((size = zipIn.read(buffer)) != -1)
					{
						out.write(buffer, 0, size);
					}

					out.close();
					// Cleared so the finally block does not close it a second time.
					out = null;
				}
			}

		} finally
		{
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
			if(zipIn != null)
			{
				try
				{
					zipIn.close();
				}
				catch (IOException e)
				{
				}
			}
			if(fileIn != null)
			{
				try
				{
					fileIn.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return true;
	}


	/**
	 * Each pair gives the entry name and its source file; a null file adds a directory entry
	 * instead. Returns the archive, or null after any IOException, which may leave a partial file
	 * at path.
	 */
	public File zip(String path, List<Pair<String, File>> dataList)
	{
		File zipFile = new File(path);
		ZipOutputStream zip = null;
		
		try
		{
			zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

			for (Pair<String, File> file : dataList)
			{
				if (file.second == null)
				{
					this.addZipDirectory(zip, file.first);
				}
				else
				{
					this.addZipEntry(zip, file.first, file.second);
				}
			}
			zip.close();
			zip = null;
		}
		catch (IOException e)
		{
			// A missing source file (FileNotFoundException) ends here too, and the archive is closed.
			if (zip != null)
			{
				try
				{
					zip.close();
				}
				catch (IOException ie)
				{
				}
			}
			zipFile = null;
		}

		return zipFile;
	}

	private void addZipEntry(ZipOutputStream zip, String eName, File file)
			throws IOException
	{
		ZipEntry zipEntry = new ZipEntry(eName);
		FileInputStream in = new FileInputStream(file);
		byte[] buf = new byte[1024];
		int len;

		try
		{
			// putNextEntry sits inside try so the source stream is closed even if the entry cannot
			// be started.
			zip.putNextEntry(zipEntry);
			while ((len = in.read(buf)) != -1)
			{
				zip.write(buf, 0, len);
			}
		}
		finally
		{
			in.close();
		}
		zip.closeEntry();
	}

	private void addZipDirectory(ZipOutputStream zip, String dirPath)
			throws IOException
	{
		// ZipEntry.isDirectory, which unzip relies on, is true only for names ending in "/", so
		// dirPath should end with one.
		ZipEntry zipEntry = new ZipEntry(dirPath);

		// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws
		// ZipException; an empty folder has both as 0.
		zipEntry.setMethod(ZipEntry.STORED);

		zipEntry.setSize(0);
		zipEntry.setCrc(0);

		zip.putNextEntry(zipEntry);
		zip.closeEntry();
	}
}
