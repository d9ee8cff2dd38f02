/*
 * Shows a modal dialog where the user can rename a photo file and edit its description, then
 * reports the outcome to a listener. newInstance stores the Photo in the fragment arguments, and
 * onCreateDialog reads it back, fills both edit fields and wires up OK, Cancel and the back key.
 * On OK, a changed, non-empty name is turned into a free path by getUniquePhotoPath, the file is
 * renamed, and a new Photo for that path replaces the current one. The description is then applied
 * and the listener is called. The OK and Cancel handlers call the listener directly, so it has to
 * be set with setOnSaveDialogClickListener before they fire.
 */
package dalvenor.kamap.spolecznosciowe;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalvenor.kamap.wycieczki.lista_wycieczek.ExtendedFile;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * The dialog used to edit the photo name and description
 */
public class PhotoSaveDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Both callbacks receive currentPhoto as it stands at that moment; after a successful rename
	 * this is the new Photo built for the new path.
	 */
	public interface OnSaveDialogClickListener {

		public void onOkDialogClick(Photo savedPhoto);

		public void onCancelDialogClick(Photo savedPhoto);
	}

	private OnSaveDialogClickListener listener;

	private EditText nameEditText;
	private EditText descriptionEditText;
	private Photo currentPhoto;

	/**
	 * Bundle key under which newInstance stores the Photo and onCreateDialog reads it back.
	 */
	public static final String PHOTO_NAME_KEY = "dalvenor.kamap.spolecznosciowe:PhotoName";

	public static PhotoSaveDialogFragment newInstance(Photo photo) {
		PhotoSaveDialogFragment f = new PhotoSaveDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(PHOTO_NAME_KEY, photo);
		f.setArguments(bundle);
		return f;
	}

	public PhotoSaveDialogFragment() {
	}

	/**
	 * Returns a unique photo path not clashing with an already existing file.
	 */
	public String getUniquePhotoPath(String origName) {
		// The directory is created first so that the exists checks below and the later rename have
		// a folder to work in.
		if (!Constant.PHOTO_DIR.exists()) {
			Constant.PHOTO_DIR.mkdirs();
		}
		String nameSuffix = "";
		ExtendedFile file = new ExtendedFile(Constant.PHOTO_DIR, origName + ".jpg");
		// Matches a trailing "(n)" in the candidate name. For origName "Lake": if Lake.jpg exists
		// there is no match, so "Lake (1).jpg" is tried; if that exists too, "1" is matched and
		// "Lake (2).jpg" is tried. The suffix is always added to origName, not to the last
		// candidate. A name that already ends in "(3)" therefore gets "Lake (3) (4).jpg".
		Pattern pattern = Pattern.compile("[(]([\\d]+)[)]$");
		int number;
		while (file.exists()) {
			Matcher matcher = pattern.matcher(file.getNameWithoutExtension());
			number = matcher.find() ? 1 + Integer.parseInt(matcher.group(1)) : 1;
			nameSuffix = " (" + number + ")";
			file = new ExtendedFile(Constant.PHOTO_DIR, origName + nameSuffix + ".jpg");
		}

		return file.getAbsolutePath();
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// The listener is cleared in onDetach, so after that this click does nothing.
		if (listener == null) {
			return;
		}

		// Only an id equal to the back key code is acted on; every other id is ignored.
		if (id == KeyEvent.KEYCODE_BACK) {
			listener.onCancelDialogClick(currentPhoto);
			dialog.dismiss();
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		currentPhoto = getArguments().getParcelable(PHOTO_NAME_KEY);

		// Touching outside the dialog or pressing back no longer dismisses it on its own; the key
		// listener below handles back so that the listener still hears about the cancel.
		this.setCancelable(false);

		final Dialog dialog = new Dialog(getActivity(), R.style.KZAlertDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));

		dialog.setContentView(R.layout.photo_save_dialog);

		nameEditText = dialog.findViewById(R.id.photoName);
		nameEditText.setText(currentPhoto.getNameWithoutExtension());

		descriptionEditText = dialog.findViewById(R.id.photoDescription);
		descriptionEditText.setText(currentPhoto.getDescription());

		Button btnLeft = dialog.findViewById(R.id.button_left);
		btnLeft.setText(R.string.ok);

		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newName = nameEditText.getText().toString().trim();
				String newDescription = descriptionEditText.getText().toString().trim();

				// A blank name, or one equal to the current name, skips the rename; only the
				// description is then updated.
				if (!newName.equals(currentPhoto.getNameWithoutExtension()) && !newName.equals("")) {
					String newPath = getUniquePhotoPath(newName);
					// If the rename fails, a toast is shown and the dialog stays open; the
					// listener is not called and the description is not saved.
					if (!currentPhoto.renameTo(new java.io.File(newPath))) {
						Toast.makeText(getActivity(), R.string.photo_edit_error, Toast.LENGTH_LONG).show();
						return;
					} else {
						Log.i("Kamap-Photo", "Successful rename!");
						// Built once the file exists, so it reads the file's description and keeps
						// its position on the map.
						Photo newPhoto = new Photo(newPath);
						newPhoto.loadCoordinates();
						c_Opcje.galeryOpcje.calculateLocationSingle(newPhoto);
						currentPhoto = newPhoto;
					}
				}

				// The comparison uses the trimmed text, so whitespace-only edits around the
				// description do not trigger a save.
				if (!currentPhoto.getDescription().equals(newDescription)) {
					currentPhoto.setDescription(newDescription);
				}

				listener.onOkDialogClick(currentPhoto);
				dialog.dismiss();
			}
		});

		Button btnRight = dialog.findViewById(R.id.button_right);
		btnRight.setText(R.string.cancel);

		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCancelDialogClick(currentPhoto);
				dialog.dismiss();
			}
		});

		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					listener.onCancelDialogClick(currentPhoto);
					dialog.dismiss();
				}
				// Returning false leaves the key event unconsumed, even after the dialog has been
				// dismissed.
				return false;
			}

		});

		return dialog;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the listener here keeps the fragment from calling into a host it is no longer
		// attached to.
		listener = null;
	}

	public void setOnSaveDialogClickListener(OnSaveDialogClickListener listener) {
		this.listener = listener;
	}
}
