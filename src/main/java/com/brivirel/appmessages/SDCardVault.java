/*
 * Keeps a small JSON key-value store of usage history (first-run time, run count, app revision)
 * AES-encrypted. One copy lives in a hidden directory of internal storage and mirrors sit on each
 * storage mount point. The constructor names the file from ODIN.getODIN1 over package, device ID
 * and SDK keys, finds mounts from the vold config or falls back to external storage, then picks
 * data. The internal copy wins if present; else the mount copy with the newest __update_time; else
 * history is fetched through the handler in up to three tries. Callers then use get and put in
 * memory, and save writes every copy.
 */
package com.brivirel.appmessages;

import android.os.Environment;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

class SDCardVault {			
		/**
		 * State of one storage location: exist is true only when the file was already there during
		 * construction; time is its stored __update_time, or -1 when that key is missing; json and
		 * data_binary hold the decoded and raw contents.
		 */
		private class MountPoint {
			boolean exist;
			String path;
			File dir;
			File file;
			Long time;
			JSONObject json;
			byte[] data_binary = new byte[0];
		}
		/**
		 * Decoded once at class load; if decoding as utf8 throws, the same bytes are decoded with
		 * the platform charset instead.
		 */
		private static String KEY;
		static {
			try {
				KEY =  new String(Base64.decode("dm9ocFBxeFFVRGVTa2E2VQ==\n", Base64.DEFAULT), "utf8"); //$NON-NLS-1$ //$NON-NLS-2$
			}catch (Exception e) {
				KEY =  new String(Base64.decode("dm9ocFBxeFFVRGVTa2E2VQ==\n", Base64.DEFAULT)); //$NON-NLS-1$
			}
		}
		static final String KEY_FIRST_TIME = "firstTime"; //$NON-NLS-1$
		static final String KEY_APP_REV = "appRev"; //$NON-NLS-1$
		static final String KEY_APP_RUNS = "appRuns"; //$NON-NLS-1$
		private AppMessagesSession mSession;
		private String mFileName;
		/**
		 * Holds only mounts whose file already existed or could be created.
		 */
		private ArrayList <MountPoint> mMountPoints = new ArrayList <MountPoint>();
		private File mFileInternal;
		/**
		 * Live store that get and put work on; nothing reaches disk until save.
		 */
		private JSONObject mStoredData = new JSONObject();
		/**
		 * Requires AppMessagesUtil.getInstance() to be non-null, since the file name uses its
		 * device ID.
		 */
		protected SDCardVault(AppMessagesSession session, AppMessagesHandler appMessagesHandler) throws NoValiDHistoryException, Exception {
			
			mSession = session;
						
			// Every location uses this same name, so each holds a copy of the same store.
			mFileName = ODIN.getODIN1(mSession.mAppContext.getPackageName()+AppMessagesUtil.getInstance().getDeviceID()+mSession.APP_SDK_KEY+mSession.APP_SDK_SECRET_KEY);
			
			File dInternal = new File(mSession.mAppContext.getFilesDir().getAbsolutePath(), "/.android/.secure/");
			if (!dInternal.exists() || !dInternal.isDirectory()) {
				dInternal.mkdirs();
			}
			mFileInternal = new File(dInternal.getAbsolutePath(), mFileName);
			
			//
			// Parsing vold.fstab and creating list of mount points
			//
			File vold_file = null;
			// vold.fstab is preferred; vold.conf is read only when it is absent.
			File vold1 = new File("/etc/", "vold.fstab"); //$NON-NLS-1$ //$NON-NLS-2$
			File vold2 = new File("/etc/", "vold.conf"); //$NON-NLS-1$ //$NON-NLS-2$
			if (vold1.exists()) vold_file = vold1;
			else if (vold2.exists()) vold_file = vold2;
			
			if (vold_file != null) {
				
				String vold_content = ""; //$NON-NLS-1$
				try {
					BufferedInputStream fin = new BufferedInputStream(new FileInputStream(vold_file));
					int ch;
					while((ch = fin.read()) != -1) {
						vold_content += (char)ch;
					}
					fin.close();
				}catch (FileNotFoundException e) {                       
					e.printStackTrace();
				}catch (IOException e){
				    e.printStackTrace();
				}
				
				String []lines = vold_content.split("\\n"); //$NON-NLS-1$
				for(String line:lines) {
					String[] line_parts;
					// Collapsing whitespace lets a single-space split yield fields, e.g.
					// "dev_mount sdcard /mnt/sdcard auto /devices/x" gives line_parts[2] =
					// "/mnt/sdcard" and 5 parts.
					line = line.replaceAll("\\s+", " ");//$NON-NLS-1$//$NON-NLS-2$

					line_parts = line.split(" ");//$NON-NLS-1$
					if (line_parts[0].startsWith("#")) continue;//$NON-NLS-1$ // It's comment. Not interested.
					if (!line_parts[0].equals("dev_mount"))continue;//$NON-NLS-1$ // Not dev_mount, jump
					if (line_parts.length<5) continue;// Incorrect dev_mount

					
					MountPoint mount = new MountPoint();
					mount.path = line_parts[2];
					
					mount.dir = new File(mount.path, "/.android/.secure/");//$NON-NLS-1$
					if (!mount.dir.isDirectory()) {
						mount.dir.mkdirs();
					}
					mount.file = new File(mount.dir, mFileName); 
					
					// An existing file is read and decoded now; a missing one is created empty and
					// left with exist false.
					if (mount.file.isFile()) {
						mount.exist = true;
						mount.data_binary = readDataFromFile(mount.file);
						mount.json = decodeData(mount.data_binary);
						try {
							mount.time = (Long)mount.json.get("__update_time");//$NON-NLS-1$
						}catch (JSONException e) {
							mount.time = -1L;
						}
					}else {
						mount.exist = false;
						try {
							mount.file.createNewFile();
						}catch (IOException e) {
							// A mount whose file cannot be created is left out of mMountPoints.
							continue;
						}
					}
					mMountPoints.add(mount);
				}
			}
			//
			// Adding external sdcard path
			//
			if (mMountPoints.size()==0) {
				File sdcard = Environment.getExternalStorageDirectory();
				MountPoint mount = new MountPoint();
				mount.path = sdcard.getPath();
				mount.dir = new File(mount.path, "/.android/.secure/");//$NON-NLS-1$
				if (!mount.dir.isDirectory()) {
					mount.dir.mkdirs();
				}
				mount.file = new File(mount.dir, mFileName);
				if (mount.file.isFile()) {
					mount.exist = true;
					mount.data_binary = readDataFromFile(mount.file);
					mount.json = decodeData(mount.data_binary);
					try {
						mount.time = (Long)mount.json.get("__update_time");//$NON-NLS-1$
					}catch (JSONException e) {
						mount.time = -1L;
					}
					mMountPoints.add(mount);
				}else {
					mount.exist = false;
					try {
						mount.file.createNewFile();
						mMountPoints.add(mount);
					}catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			} 
			
			//
			// Looking for usable data
			//
			
			if (mFileInternal.isFile()) {
				byte[] data_binary = readDataFromFile(mFileInternal);
				mStoredData = decodeData(data_binary);
				for(MountPoint mount:mMountPoints) {
					writeDataToFile(mount.file, data_binary);// write binary to all mounts
				}
			}else {
				
				// Starting at 0 means only existing mounts with a positive time qualify, so a time
				// of -1 is never chosen; on a tie the first mount found is kept.
				Long time_stamp = 0L;
				MountPoint max_stamp_mount = null;
				for (MountPoint mount:mMountPoints) {
					if (!mount.exist) continue;
					if (mount.time > time_stamp) {
						time_stamp = mount.time;
						max_stamp_mount = mount;
					}
				}
				if (max_stamp_mount == null) {
					mSession.logDebug("Local history empty"); //$NON-NLS-1$
					//
					// Local history is empty - trying to get history remotely
					//
					int[] hData = new int[3];
					int replyCount = 0;
					// At most three attempts with a 3 s sleep after each failure; an offline
					// attempt skips the handler but still counts. A third failure sleeps, then
					// throws NoValiDHistoryException.
					for (;;) {
						replyCount++;
						if(AppMessagesUtil.getInstance().isOnline()){
						    appMessagesHandler.getHistory(hData);
						}
						if (hData[0] == 1) {
							break;
						}
						try {
						    Thread.sleep(3000);
						}catch (Exception e) {}
						mSession.logDebug("Failed too get remote hystory");//$NON-NLS-1$
						if (replyCount == 3) throw new NoValiDHistoryException();
					}
					mSession.logDebug("remote history, days - "+String.valueOf(hData[1])+"; runs - "+String.valueOf(hData[2])); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					//
					// Creating new history data from hData
					//
					put(KEY_FIRST_TIME, String.valueOf(System.currentTimeMillis()-(hData[1]*3600L*24L*1000L)));
					put(KEY_APP_RUNS, String.valueOf(hData[2]));
					
					updateStoredDataTime();
				}else {
					// Adopts the newest copy, writes its raw bytes to internal storage and to
					// existing mounts with older times; mounts created empty during this
					// construction are filled only by save.
					mStoredData = max_stamp_mount.json;
					writeDataToFile(mFileInternal, max_stamp_mount.data_binary);
					for(MountPoint mount:mMountPoints) {
						if(!mount.exist) continue;
						if (mount.time<time_stamp) {
							writeDataToFile(mount.file, max_stamp_mount.data_binary);
						}
					}
				}
			}
		}
		private class NoValiDHistoryException extends Exception {
			private static final long serialVersionUID = 102410424293514666L;
			
		}
		/**
		 * Stored as epoch milliseconds; the constructor compares it to find the newest mount copy.
		 */
		protected void updateStoredDataTime() {
			try {
				mStoredData.put("__update_time", System.currentTimeMillis());//$NON-NLS-1$
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Values are stored as strings; returns false when JSONObject.put throws.
		 */
		public boolean put(String name, String value) {
            boolean b = false;
			try {
				mStoredData.put(name, value);
				b = true;
			}catch (JSONException e) {}
            return b;
		}
		/**
		 * Any stored value comes back through toString, so __update_time is returned as its
		 * decimal digits.
		 */
		public String get(String name, String default_value) {
            String ret = default_value;
			if (!mStoredData.has(name)) return default_value;
            try {
                ret = mStoredData.get(name).toString();
            }catch (JSONException e) {}
			return ret;
		}
		/**
		 * Stamps the time first so the copies carry the newest __update_time, then encrypts and
		 * writes internal storage and every mount; failed writes are ignored.
		 */
		public void save() {
			updateStoredDataTime();
			writeDataToFile(mFileInternal, AES128Encrypt(mStoredData.toString(), KEY));
			for (MountPoint mount:mMountPoints) {
				writeDataToFile(mount.file, AES128Encrypt(mStoredData.toString(), KEY));
			}
		}
	
		/**
		 * A failed decrypt returns "", which fails to parse, so the result is an empty JSONObject.
		 * Such a file then gets a time of -1 in the constructor.
		 */
		protected JSONObject decodeData (byte[] data_binary) {
			String json_str = AES128Decrypt(data_binary, KEY);
			JSONObject json = new JSONObject();
			
			try {
				json = new JSONObject(json_str);
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		
		}
		
		/**
		 * Sizes the result from file.length() before reading, and returns an empty array on any
		 * open or read failure.
		 */
		protected byte[] readDataFromFile(File file) {
			byte[] ret = new byte[0];
			try {
                int bytecount_current, offset;
				byte []buffer = new byte[256];
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                offset = 0;
                ret = new byte[(int) file.length()];
				while((bytecount_current = bis.read(buffer, 0, 256)) != -1) {
					System.arraycopy(buffer, 0, ret, offset, bytecount_current);
					offset += bytecount_current;
				}
				bis.close();
				return ret;
			}catch (FileNotFoundException e) {                       
				e.printStackTrace();
			}catch (IOException e){		
			    e.printStackTrace();
			}
            return new byte[0];
		}
		protected boolean writeDataToFile(File file, String data) {
			// Converts with the platform default charset.
			return writeDataToFile(file, data.getBytes());
		}
		
		/**
		 * The stream is closed in the finally block even when the write fails; any I/O failure
		 * returns false.
		 */
		protected boolean writeDataToFile(File file, byte[] data) {
            boolean b = false;
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				try {
					bos.write(data);
					bos.flush();
				} finally {
					bos.close();
				}
                b = true;
			}catch (FileNotFoundException e) {
				
			}catch (IOException e) {
				
			}
            return b;
		}
		/**
		 * SecretKeySpec takes the key string's default-charset bytes. Any cipher failure is logged
		 * and returns an empty array.
		 */
		protected byte[] AES128Encrypt(byte[] plainText, String key) {
			byte[] encryptedText = new byte[0];
			try {
				SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");//$NON-NLS-1$
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");//$NON-NLS-1$
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				encryptedText = cipher.doFinal(plainText);
			} 
			catch (IllegalBlockSizeException e) 
			{
				e.printStackTrace();
			} 
			catch (BadPaddingException e) 
			{
				e.printStackTrace();
			} 
			catch (NoSuchAlgorithmException e) 
			{
				e.printStackTrace();
			} 
			catch (NoSuchPaddingException e) 
			{
				e.printStackTrace();
			} 
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
			}
			catch (InvalidKeyException e) 
			{
				e.printStackTrace();
			}
			return encryptedText;
		}

		protected byte[] AES128Encrypt(String plainText, String key) {
			return AES128Encrypt(plainText.getBytes(),key);
		}

		/**
		 * Decrypts with the same key and mode as AES128Encrypt and reads the result as UTF-8; any
		 * failure returns "", which decodeData turns into an empty object.
		 */
		protected String AES128Decrypt(byte[] encrypted_data, String key) {

			try {
				SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");//$NON-NLS-1$
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding"); //$NON-NLS-1$
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				byte[] original = cipher.doFinal(encrypted_data);
				return new String(original, "utf8");//$NON-NLS-1$
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			}
			return ""; //$NON-NLS-1$
		}
}
