/*
 * Wraps an IOCipher encrypted container so that clear files can be copied in, copied back out,
 * listed and deleted. The constructor mounts the container with a password, and close or
 * closeAndDelete unmounts it. Every user path becomes a concrete file through FileHelper.getFile:
 * main files go under the container's /f tree, thumbnails under /t, and clear temporary copies
 * under the app's tmp directory. copyIn and copyOut move the bytes with channel transferTo and
 * turn I/O failures into a CLException that carries an Error code and the source path.
 */
package net.ellefen.cryptlib;

import android.content.Context;
import android.util.Log;

import info.guardianproject.iocipher.FileInputStream;
import info.guardianproject.iocipher.FileOutputStream;
import info.guardianproject.iocipher.IOCipherFileChannel;
import info.guardianproject.iocipher.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class CryptLib {
	static public final String logTag = "CryptLib";
	private VirtualFileSystem vfs = null;
	private Context ctx;

	/**
	 * Reason carried by CLException. WrongPassword comes from the constructor, and the other three
	 * come from the constructor, copyIn and copyOut.
	 */
	public enum Error {
		WrongPassword, ClearInputFileNotFound, NotEnoughSpaceOnDevice, OtherFileIoError
	}

	/**
	 * param holds the container or source path involved, or null for WrongPassword.
	 */
	public class CLException extends Exception {

		public final Error err;
		public final String param;

		public CLException(Error err, String param) {
			super();
			this.err = err;
			this.param = param;
		}
	}

	/**
	 * Upper bound per transferTo call in copyIn and copyOut, 10240*1024 = 10,485,760 bytes (10 MiB).
	 */
	public static final int transferChunkSize = 10240*1024;
	/**
	 * @param container mdec container file to crypt
	 * @param password
	 * @param ctx Context (for accessing file system, if needed)
	 * @throws CLException if decryption failed (wrong password) or other error
	 *             occurred opening the container
	 */
	public CryptLib(String container, String password, Context ctx) throws CLException {
		// This must run before anything resolves a Tmp path or calls getDeviceFree, because it
		// fills the static base directories they read.
		FileHelper.init(ctx);
		this.ctx = ctx;
		vfs = VirtualFileSystem.get();
		vfs.setContainerPath(container);
		try {
			vfs.mount(password);
		} catch (IllegalArgumentException iae) {
			// Only an IllegalArgumentException whose message ends with this text counts as a wrong
			// password. Any other one propagates unchanged.
			if (iae.getMessage().endsWith("bad password given?")) {
				throw new CLException(Error.WrongPassword, null);
			} else {
				throw iae;
			}
		}
		// If mount returns without throwing but leaves the container unmounted, that is reported
		// as OtherFileIoError with the container path.
		if (!vfs.isMounted())
			throw new CLException(Error.OtherFileIoError, container);
	}

	public void closeAndDelete() {
		// The path is read before unmount, and the container is then deleted as an ordinary file
		// on the device.
		String vFileName = vfs.getContainerPath();
		vfs.unmount();
		new File(vFileName).delete();
	}

	/**
	 * Copy from unencrypted storage (fromPathArg) to the mdec crypted virtual storage,
	 * together with an optional thumbnail
	 * @param fromPathArg
	 * @param optionalThumbFromPath
	 * @param toPath
	 * @throws CLException
	 */
	public void copyTo(String fromPathArg, String optionalThumbFromPath, String toPath) throws CLException {
		// Example: toPath "a/b.jpg" maps to "/f/a/b.jpg" for the content and "/t/a/b.jpg" for the
		// thumbnail inside the container.
		String realToPath = FileHelper.getFile(toPath, FileType.CryptFile).getAbsolutePath();
		String thumbToPath = FileHelper.getFile(toPath, FileType.CryptThumb).getAbsolutePath();
		info.guardianproject.iocipher.File f = new info.guardianproject.iocipher.File(fromPathArg);
		String fromPath = f.getAbsolutePath();
		copyIn(fromPath, realToPath);
		// A null or non-existent thumbnail path is skipped without error. The path is passed on
		// unchanged, so copyIn's assertion requires it to be absolute.
		if (optionalThumbFromPath != null) {
			File f2 = new File(optionalThumbFromPath);
			if (f2.exists())
				copyIn(optionalThumbFromPath, thumbToPath);
		}
		logAllCryptFiles("after copyTo " + fromPathArg + " & " + optionalThumbFromPath + " to " + toPath);
	}

	/**
	 * Copy encrypted file path
	 * @param fromPath source path in cryptlib
	 * @param toPath target path (absolute)
	 * @throws CLException
	 */
	public void copyFrom(String fromPath, String toPath) throws CLException {
		// fromPath is a user path in the /f tree, and copyOut creates the missing parent
		// directories of toPath.
		File f = FileHelper.getFile(fromPath, FileType.CryptFile);
		String fromPathA = f.getAbsolutePath();
		copyOut(fromPathA, toPath);
	}

	public File createTmpClearFileFrom(String fromUserPath) throws CLException {
		return createClearTmpFileFromHelper(fromUserPath, FileType.CryptFile);
	}

	public File createTmpClearThumbFrom(String fromUserPath) throws CLException {
		return createClearTmpFileFromHelper(fromUserPath, FileType.CryptThumb);
	}

	/**
	 * Reads in 32 KiB chunks until read returns 0 or less, then returns the 16-byte MD5 digest.
	 * Crypt types give iocipher files read from the container, while Tmp and External types give
	 * ordinary files.
	 */
	public byte[] __getFileMD5(String fromUserPath, FileType ft) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		File f = FileHelper.getFile(fromUserPath, ft);
		InputStream is;
		if (f instanceof info.guardianproject.iocipher.File)
			is = new info.guardianproject.iocipher.FileInputStream(f.getAbsolutePath());
		else
			is = new java.io.FileInputStream(f.getAbsolutePath());
		try {
			final byte[] buf = new byte[32768];
			while (true) {
				int cnt = is.read(buf);
				if (cnt <=0)
					break;
				md5.update(buf, 0, cnt);
			}
		} finally {
			is.close();
		}
		return md5.digest();
	}

	public Boolean makeDir(String dirName) {
		// Creates the directory and its missing parents only under /f; the /t thumbnail tree is
		// not touched.
		File f = FileHelper.getFile(dirName, FileType.CryptFile);
		Boolean ok = f.mkdirs();
		logAllCryptFiles("after makeDir " + dirName);
		return ok;
	}

	public List<String> listFiles(String dir) {
		File f = FileHelper.getFile(dir, FileType.CryptFile);
		// Returns null rather than an empty list when the path is missing or is not a directory.
		// An existing empty directory gives an empty list.
		if (!f.exists() || !f.isDirectory())
		  return null;
		List<String> files = new ArrayList<String>();
		for (File f2 : f.listFiles()) {
			boolean f2f;
			if (f2 instanceof info.guardianproject.iocipher.File)
				f2f = ((info.guardianproject.iocipher.File)f2).isFile();
			else
				f2f = f2.isFile();
			// Only bare names are collected, not full paths; listDirs follows the same rules for
			// subdirectories.
			if (f2f)
				files.add(f2.getName());
		}
		return files;
	}

	public List<String> listDirs(String dir) {
		File f = FileHelper.getFile(dir, FileType.CryptFile);
		if (!f.exists() || !f.isDirectory())
		  return null;
		List<String> subdirs = new ArrayList<String>();
		for (File f2 : f.listFiles()) {
			boolean f2f;
			if (f2 instanceof info.guardianproject.iocipher.File)
				f2f = ((info.guardianproject.iocipher.File)f2).isDirectory();
			else
				f2f = f2.isDirectory();
			if (f2f)
				subdirs.add(f2.getName());
		}
		return subdirs;
	}

	public void saveEraseFile(String userFilePath) {
		File fileN = FileHelper.getFile(userFilePath, FileType.CryptFile);
		FileHelper.saveEraseAbsoluteFile(fileN);
		File thumbN = FileHelper.getFile(userFilePath, FileType.CryptThumb);
		// The existence check keeps a file that has no thumbnail from logging a warning.
		if (thumbN.exists())
			FileHelper.saveEraseAbsoluteFile(thumbN);
		logAllCryptFiles("after saveEraseFile " + userFilePath);
	}

	public void close() {
		// Does nothing when nothing is mounted, so it can be called more than once.
		if ((vfs != null) && vfs.isMounted())
			vfs.unmount();
	}

	private File createClearTmpFileFromHelper(String fromUserPath, FileType type) throws CLException {
		Assert.assertTrue((type == FileType.CryptFile) || (type == FileType.CryptThumb));
		File fileN = FileHelper.getFile(fromUserPath, type);
		// Example: "a/b.jpg" as CryptThumb is read from "/t/a/b.jpg" in the container and written
		// to the tmp base plus "/t/a/b.jpg". The copy stays on disk until the caller erases it.
		File tmp = FileHelper.getFile(fromUserPath, (type == FileType.CryptFile) ? FileType.TmpFile : FileType.TmpThumb);
		copyOut(fileN.getAbsolutePath(), tmp.getAbsolutePath());
		return tmp;
	}

	private void logAllCryptFilesHelper(info.guardianproject.iocipher.File d, int dirLev) {
		Log.d(logTag, getPadSt(dirLev) + "[" + d.getAbsolutePath() + "]");
		info.guardianproject.iocipher.File[] files = d.listFiles();
		for (info.guardianproject.iocipher.File f : files) {
			if (f.isDirectory())
				logAllCryptFilesHelper(f, dirLev + 1);
			else
				Log.d(logTag, getPadSt(dirLev + 1) + f.getName());
		}
	}

	private void logAllCryptFiles(String why) {
	}

	private String getPadSt(int len) {
		return padSt.substring(0, Math.min(len*2, padSt.length()));
	}
	private static final String padSt = ". . . . . . . . . . ";

	private void copyIn(String fromPath, String toPath) throws CLException {
		Assert.assertTrue(fromPath.startsWith("/") && toPath.startsWith("/"));
		Boolean errHit = false;
	      FileOutputStream ofs = null;
	      Assert.assertTrue(new File(fromPath).exists());
	      java.io.FileInputStream ifs;
	      FileChannel ic;
	      long ics;
	      try {
	          // Any failure while opening or sizing the clear source is reported as
	          // ClearInputFileNotFound, and the copy is never attempted.
	          ifs = new java.io.FileInputStream(fromPath);
	          ic = ifs.getChannel();
	          ics = ic.size();
	      } catch (IOException e) {
	          errHit = true;
	          throw new CLException(Error.ClearInputFileNotFound, fromPath);
	      }
	      try {
	          ofs = new FileOutputStream(toPath);
	          IOCipherFileChannel oc = ofs.getChannel();
	          // As in copyOut, transferTo may move fewer bytes than asked, so it loops on the
	          // returned count; a call that moves nothing fails the copy instead of truncating it.
	          long icPos = 0;
	          while (icPos < ics) {
	              long moved = ic.transferTo(icPos, transferChunkSize, oc);
	              if (moved <= 0)
	                  throw new IOException("Copy stopped at byte " + icPos + " of " + ics);
	              icPos += moved;
	          }
	          ic.close();
	          oc.close();
	      } catch (IOException e) {
	          errHit = true;
	          long dfree = FileHelper.getDeviceFree();
	          // Disk-full is assumed only when the output could not be opened and the source, with
	          // a 10% margin, exceeds free space. Example: ics 1,000,000 and dfree 1,050,000 give
	          // 1,100,000 > 1,050,000, so the result is NotEnoughSpaceOnDevice; every other
	          // failure is OtherFileIoError.
	          if ((ofs == null) && (ics * 1.1 > dfree))
	              throw new CLException(Error.NotEnoughSpaceOnDevice, fromPath);
	          throw new CLException(Error.OtherFileIoError, fromPath);
	      } finally {
	          try {
	              if (ifs != null)
	                 ifs.close();
	              if (ofs != null)
	                 ofs.close();
	          } catch (Exception e) {
	              // Close failures are reported only when no earlier error occurred, so they never
	              // mask the exception thrown from the catch block.
	              if (!errHit)
	                throw new CLException(Error.OtherFileIoError, fromPath);
	          }
	      }
	}

	/**
	 * Mirror of copyIn: reads a container file through iocipher and writes an ordinary file.
	 */
	private void copyOut(String fromPath, String toPath) throws CLException {
		Assert.assertTrue(fromPath.startsWith("/") && toPath.startsWith("/"));
		Boolean errHit = false;
	      java.io.FileOutputStream ofs = null;
	      FileInputStream ifs;
	      IOCipherFileChannel ic;
	      long ics;
	      try {
	          // A container file that cannot be opened is also reported as ClearInputFileNotFound,
	          // with the container path as param.
	          ifs = new FileInputStream(fromPath);
	          ic = ifs.getChannel();
	          ics = ic.size();
	      } catch (IOException e) {
	          errHit = true;
	          throw new CLException(Error.ClearInputFileNotFound, fromPath);
	      }
	      try {
	    	  File f = new File(toPath);
	    	  FileHelper.createAbsoluteDirFor(f);
	    	  ofs = new java.io.FileOutputStream(f);
		      FileChannel oc = ofs.getChannel();
		      long ocPos = 0;
		      long ocSize = ic.size();
		      while (ocPos < ocSize)
		    	  ocPos += ic.transferTo(ocPos, transferChunkSize, oc);
	          ic.close();
	          oc.close();
	      } catch (Exception e1) {
	          errHit = true;
	          long dfree = FileHelper.getDeviceFree();
	          if ((ofs == null) && (ics * 1.1 > dfree))
	              throw new CLException(Error.NotEnoughSpaceOnDevice, fromPath);
	          throw new CLException(Error.OtherFileIoError, fromPath);
	      } finally {
	          try {
	              if (ifs != null)
	                 ifs.close();
	              if (ofs != null)
	                 ofs.close();
	          } catch (Exception e) {
	              if (!errHit)
	                throw new CLException(Error.OtherFileIoError, fromPath);
	          }
	      }
	}
}
