/*
 * IntentService handles intents one at a time on its own worker thread, so copies never overlap.
 * The steps run in order, copy, MediaStore entry, default, each only after the one before
 * succeeded. The reply starts as ERROR and becomes RINGTONE_SET only once the default is set.
 * Errors are printed rather than rethrown, so one broadcast goes out per intent.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a sound of a playlist as the ringtone, notification or alarm sound. The asset
 * AUDIO_FOLDER/uri of the AUDIO_ITEM is copied into the public directory for the RINGTONE_TYPE,
 * entered in the MediaStore with the item's title and that type's flag, and made the default sound
 * of that type. Answers with a RINGTONE_SET or ERROR broadcast; on ERROR no default is changed.
 */
public class SetRingtoneService extends IntentService
{
	public static final String AUDIO_ITEM = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// Without the extra the sound becomes the ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The asset path as the screens open it: folder and URI joined by "/", or the URI alone
		String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + item.getUri() : item.getUri();
		// Any type other than notification or alarm, ringtone included, goes to the ringtones
		// directory.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// Only the URI's last path part names the copy, so "x/a.mp3" becomes "a.mp3" and
		// overwrites an earlier sound of that file name.
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.getUri()).getName());
		Intent reply = new Intent(ERROR);
		try {
			copyAsset(assetPath, file);
			Uri uri = addToMediaStore(file, item.getTitle(), type);
			// A null URI means the MediaStore refused the entry; the reply stays ERROR and the
			// default is untouched.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				reply.setAction(RINGTONE_SET);
			}
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// A receiver's filter must list CATEGORY_DEFAULT to match this reply, since every category
		// of a broadcast must be in the filter.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(reply);
	}

	/**
	 * Copies the asset to the file, creating its directory. The asset is opened first, so an
	 * unreadable asset leaves the file as it was; a failed copy deletes it.
	 */
	private void copyAsset(String assetPath, File file) throws IOException
	{
		InputStream in = getAssets().open(assetPath);
		try {
			// If the directory cannot be made, FileOutputStream below throws
			// FileNotFoundException.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			catch (IOException e) {
				// Closed before deleting so the half-written file goes away.
				out.close();
				file.delete();
				throw e;
			}
			out.close();
		}
		finally {
			in.close();
		}
	}

	/**
	 * Enters the file in the MediaStore as a sound of the given type, replacing an earlier entry
	 * for the same path, and returns the new entry's URI (null if the MediaStore refused it).
	 */
	private Uri addToMediaStore(File file, String title, int type)
	{
		String path = file.getAbsolutePath();
		// For "a.mp3" this gives "mp3"; an extension with no known MIME type stores null as the
		// type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// For the three known types exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = getContentResolver();
		// Deleting rows with this path first keeps repeated sets of the same file from adding
		// duplicate entries.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		return resolver.insert(contentUri, values);
	}
}
