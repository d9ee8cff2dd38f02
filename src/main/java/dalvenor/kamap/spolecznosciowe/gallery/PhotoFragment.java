/*
 * Displays a single photo, read from the "Photo" parcelable argument, in a zoomable WebView, with
 * a progress bar until the page finishes loading. The photo is read in onCreate and loaded in
 * onCreateView, so the arguments must be set before the fragment is created.
 */
package dalvenor.kamap.spolecznosciowe.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import dalvenor.kamap.spolecznosciowe.Photo;
import dalvenor.seemap.R;

public class PhotoFragment extends Fragment {
    private Photo photo;
    private ProgressBar progressBar;
    private WebView photoWebView;

    /**
     * Hides the progress bar and shows the WebView once the photo has loaded.
     */
    WebViewClient pageFinishedClient =  new WebViewClient(){
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            photoWebView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = this.getArguments();
        photo = (Photo) bundle.getParcelable("Photo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        final View view = inflater.inflate(R.layout.g_photo_fragment, container, false);

        progressBar = view.findViewById(R.id.progress);
		photoWebView = view.findViewById(R.id.photoWebView);
		photoWebView.setWebViewClient(pageFinishedClient);

		final WebSettings webSettings = photoWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowFileAccess(true);
		photoWebView.setInitialScale(10);
        photoWebView.loadUrl("file://" + photo.getAbsolutePath());



        return view;
    }
}
