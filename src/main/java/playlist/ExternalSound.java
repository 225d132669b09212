/*
 * Lets the user pick a music track from the device media store and stores its content URI and
 * label in this object. onMenuAction checks the read-storage permission on API 23 and later,
 * requesting it through the settings activity when missing, then calls showPicker. showPicker
 * either asks for a search text first or goes straight to startSelectActivity, which queries the
 * media store and shows the matching tracks as a list dialog. Tapping a track overwrites uri and
 * displayName and then calls the completion callback; denial, cancel, no results and errors end
 * without calling it.
 */
package playlist;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.gallatra.countdowns.R;

import app.intent.IntentLauncher;
import logging.Logger2;
import app.main.AppHelper;
import permissions.PermissionCallback;
import app.settings.SettingsActivity;

/**
 * A sound from the device media store, identified by a content URI string. getResourceId always
 * reports 0 for it.
 */
public class ExternalSound implements SoundProvider
{
	/**
	 * Chooses the picker mode: "selectByString" makes showPicker ask for a search text first, and
	 * any other value lists all music directly. SoundRecord.createSound builds external sounds
	 * with "select".
	 */
	public String category = "";
	/**
	 * Content URI string of the chosen track, the external audio URI with the row id appended;
	 * replaced when the user picks a track and parsed again on every getUri call.
	 */
	public String uri = "";
	public String displayName = "";

	public ExternalSound(String uri, String name, String category)
	{
		this.uri = uri;
		this.displayName = name;
		this.category = category;
	}


	@Override
	public void onMenuAction(final SettingsActivity settingsActivity, final Context context, final IntentLauncher intentLauncher, final CompletionCallback callback)
	{
		Logger2.ErrorLog.log("","soundExternal onMenuAction");

		// Runtime permissions exist only from API 23; older versions hold the permission from
		// install, so they go straight to the picker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // runtime permissions
		{
			if (ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				Logger2.ErrorLog.log("","soundExternal requestPermissions");
				// Request code 2 must match the case below; a result with any other code falls
				// through the switch and is ignored.
				settingsActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2, new PermissionCallback()
				{
					@Override
					public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
					{
						Logger2.ErrorLog.log("","soundExternal onRequestPermissionsResult");
						switch (requestCode)
						{
							// A denied or cancelled request only logs, so uri and displayName keep
							// their old values and the callback is not invoked.
							case 2:
							{
								// If request is cancelled, the result arrays are empty.
								if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
								{
									// permission denied
									Logger2.ErrorLog.log("", "soundExternal Permission not granted");
								}
								else
								{
									// permission was granted
									Logger2.ErrorLog.log("", "soundExternal Permission granted");
									// An ActivityNotFoundException here is logged instead of
									// escaping the permission result handler.
									try
									{
										showPicker(settingsActivity, context, intentLauncher, callback);
									}
									catch (ActivityNotFoundException e)
									{
										Logger2.ErrorLog.logException(e);
									}
								}
								return;
							}
						}
					}
				});
			}
			else // permission granted
			{
				showPicker(settingsActivity, context, intentLauncher, callback);
			}
		}
		else
		{
			showPicker(settingsActivity, context, intentLauncher, callback);
		}
	}


	@Override
	public String getCategory()
	{
		return category;
	}


	@Override
	public Uri getUri()
	{
		return Uri.parse(uri);
	}


	@Override
	public String getDisplayName()
	{
		return displayName;
	}


	@Override
	public int getResourceId(Context context)
	{
		return 0;
	}



	/**
	 * Asks for a search text only when category is "selectByString"; otherwise passes null, which
	 * startSelectActivity treats as no filter.
	 */
	void showPicker(final SettingsActivity settingsActivity, final Context context, final IntentLauncher intentLauncher, final CompletionCallback callback)
	{
		if(category.equals("selectByString")) // ask user for a search string
		{
			final EditText input = new EditText(context);
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			// Not cancelable, so only OK or Cancel closes it; Cancel does nothing, and OK with an
			// empty text lists every music track.
			alert
				.setCancelable(false)
				.setMessage(R.string.enter_title_artist_album)
				.setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						startSelectActivity(settingsActivity, context, intentLauncher, callback, input.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}).show();
		}
		else  // select directly without asking for any search string
		{
			startSelectActivity(settingsActivity, context, intentLauncher, callback, null);
		}
	}




	// Show a dialog to select a sound
	void startSelectActivity(final SettingsActivity settingsActivity, final Context context, final IntentLauncher intentLauncher, final CompletionCallback callback, String selectString)
	{
		// Runs the query, copies the rows into two parallel arrays and shows them as a list
		// dialog.
		Logger2.ErrorLog.log("","soundExternal startSelectActivity");

		ContentResolver resolver = settingsActivity.getContentResolver();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = null;
		String[] selectionArgs = null;

		boolean selectWithoutString = true;

		// A null or empty selectString leaves selectWithoutString true, so no text filter is
		// added.
		if(selectString != null && !selectString.isEmpty())
		{
			selectWithoutString = false;
		}

		// Only rows with a nonzero IS_MUSIC flag are listed.
		String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";

		if(!selectWithoutString) // there is a select string
		{
			String s = " like ?";
			// The same LIKE placeholder is bound four times, once per column. Example: the text
			// "rain" becomes "%rain%" and matches artist, album, file name or title containing
			// "rain"; a % or _ typed by the user also acts as a wildcard.
			selection += " AND ((" + MediaStore.Audio.Media.ARTIST + s + ") OR (" + MediaStore.Audio.Media.ALBUM + s + ") OR (" + MediaStore.Audio.Media.DISPLAY_NAME + s + ") OR (" + MediaStore.Audio.Media.TITLE + s + "))";
			String pattern = "%" + selectString + "%";
			selectionArgs = new String[]{pattern, pattern, pattern, pattern};
		}

		String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
		// A null projection returns all columns, so _ID, ARTIST, TITLE and DISPLAY_NAME below are
		// available; rows come back sorted by title ascending.
		Cursor cur = resolver.query(uri, projection, selection, selectionArgs, sortOrder);

		if (cur != null)
		{
			int count = cur.getCount();

			// Both arrays are filled in cursor order, so the dialog's item index picks the
			// matching id.
			final CharSequence[] labels = new CharSequence[count];
			final String[] ids = new String[count];

			if (count > 0)
			{
				int counter = 0;
				while (cur.moveToNext())
				{
					ids[counter] = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media._ID));

					String artist = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST));
					String title = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE));

					boolean artistPresent = true;
					// The literal "<unknown>" counts as no artist.
					if (artist == null || artist.isEmpty() || artist.equals("<unknown>")) artistPresent = false;
					boolean titlePresent = true;
					if (title == null || title.isEmpty()) titlePresent = false;

					// Artist and title give "Artist - Title", either one alone gives just that
					// one, and neither falls back to DISPLAY_NAME. Example: artist "<unknown>"
					// with title "Rain" gives "Rain".
					labels[counter] = "";
					if (artistPresent)
					{
						labels[counter] += artist;
					}
					if (artistPresent && titlePresent)
					{
						labels[counter] += " - ";
					}
					if (titlePresent)
					{
						labels[counter] += title;
					}

					if(labels[counter] == null || labels[counter].length() == 0)
					{
						labels[counter] = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
					}

					counter++;
				}


				Logger2.ErrorLog.log("","soundExternal startSelectActivity builder");
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.make_selection);
				builder.setItems(labels, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						Logger2.ErrorLog.log("","soundExternal startSelectActivity builder onclick");
						try
						{
							// The id string is parsed with Long.valueOf; any exception here lands
							// in the catch, which shows an info dialog and skips the callback.
							Uri soundUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.valueOf(ids[item]));

							// The qualifier targets the field, because the local Uri named uri in
							// the enclosing method would otherwise be meant.
							ExternalSound.this.uri = soundUri.toString();
							displayName = labels[item].toString();
							// Called only after both fields are updated, so the caller sees the
							// new selection.
							callback.onComplete();
						}
						catch (Exception e)
						{
							Logger2.ErrorLog.logException(e);
							AppHelper.showInfoDialog("There was an error selection the sound.", context);
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				// An empty result gets a different message depending on whether a search text was
				// used.
				if(selectWithoutString)
				{
					AppHelper.showInfoDialog(context.getString(R.string.no_sound_files), context);
					Logger2.ErrorLog.log("", "soundExternal count is 0");
				}
				else
				{
					AppHelper.showInfoDialog(context.getString(R.string.no_sound_files_match), context);
				}
			}

			// The dialog only holds the copied arrays, so closing the cursor before the user taps
			// is fine.
			cur.close();
		}
		else
		{
			// A null cursor only logs; the user sees no dialog and the callback is not invoked.
			Logger2.ErrorLog.log("","soundExternal cur is null");
		}
	}


	/**
	 * Reports only uri.
	 */
	@Override
	public String toString()
	{
		return ", soundName='" + uri + '\'';
	}
}
