/*
 * Shows an alert dialog where the user picks a Facebook privacy scope before sharing a list of
 * photos. newInstance puts the list into the arguments, and onCreateDialog reads it back, inflates
 * the radio-group layout and resets the scope to PUBLIC. onCheckedChanged updates the scope as
 * buttons are picked. The Share button's onClick passes the list and the scope to the listener, if
 * one is set. Cancel has no handler, so it only closes the dialog.
 */
package dalvenor.kamap.spolecznosciowe;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import dalvenor.seemap.R;

/**
 * The dialog used in social networking add-on to share pictures on Facebook.
 */
public class PhotoShareDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public interface OnSharePhotoClickListener {

        public void onSharePhotoClicked(List<Photo> photosToShare, FacebookActivity.Privacy photoPrivacy);
    }

    private OnSharePhotoClickListener listener;
    private List<Photo> photos;
    private FacebookActivity.Privacy facebookPrivacy;

    public static final String PHOTO_LIST_KEY = "dalvenor.kamap.spolecznosciowe:PhotoList";

    public static PhotoShareDialogFragment newInstance(ArrayList<Photo> photosToShare) {
        PhotoShareDialogFragment f = new PhotoShareDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(PHOTO_LIST_KEY, photosToShare);

        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {

        // A button id not listed below leaves the previously chosen scope in place.
        switch (radioButtonId) {
            case R.id.publicScope:
                facebookPrivacy = FacebookActivity.Privacy.PUBLIC;
                break;
            case R.id.friendsScope:
                facebookPrivacy = FacebookActivity.Privacy.FRIENDS;
                break;
            case R.id.onlyMeScope:
                facebookPrivacy = FacebookActivity.Privacy.ONLY_ME;
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list the share callback receives is the one read here from the arguments.
        photos = getArguments().getParcelableArrayList(PHOTO_LIST_KEY);
        View view = View.inflate(getActivity(), R.layout.photo_share_dialog, null);
        RadioGroup rgScope = view.findViewById(R.id.scopeGroup);
        rgScope.setOnCheckedChangeListener(this);

        // The scope is reset to PUBLIC every time the dialog is built, so a scope picked in an
        // earlier dialog is not carried over.
        facebookPrivacy = FacebookActivity.Privacy.PUBLIC;

        return new AlertDialog.Builder(getActivity()).setView(view).setPositiveButton(R.string.share, this).setNegativeButton(R.string.cancel, null).create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If no listener was set, or onDetach has cleared it, pressing Share only closes the
        // dialog.
        if (listener != null) {
            listener.onSharePhotoClicked(photos, facebookPrivacy);
        }
    }

    public void setOnShareClickListener(OnSharePhotoClickListener listener) {
        this.listener = listener;
    }
}
