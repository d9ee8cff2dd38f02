/*
 * Checks whether the system GPS location provider is enabled and, if not, shows a dialog offering
 * to open the location settings screen. gpsCheckStart is the entry point. The dialog is built on
 * the activity, while the settings screen is launched from appContext.
 */
package dalvenor.kamap.gps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import dalvenor.kamap_pro.c_act_kamap;
import dalvenor.seemap.R;

public class c_gps_sprawdz {

	Context appContext;
	c_act_kamap activity;
	
	public c_gps_sprawdz(Context appContext, c_act_kamap activity)
	{
		this.appContext = appContext;
		this.activity = activity;
	}

	private void createGpsDisabledAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog is not cancelable, so only its buttons close it.
		builder.setMessage(R.string.gps_jest_wylaczony).setCancelable(false)
				.setPositiveButton(R.string.wlacz_gps,new DialogInterface.OnClickListener() {
					public void onClick(
							final DialogInterface dialog, final int id) {
						showGpsOptions();
					}
				});
		builder.setNegativeButton(R.string.anuluj,new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void showGpsOptions() {
		// Opens the system screen where location sources are switched on; no result is awaited.
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		appContext.startActivity(gpsOptionsIntent);
	}
	
	   /**
	    * Returns 1 when the GPS provider is enabled and 0 when it is not.
	    */
	   public int checkGpsStatus() {

	        LocationManager theLocationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
	        boolean status = theLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

	        if (!status) {
	            return 0; // gps wylaczony
	        } else return 1;
	    }




	    public void gpsCheckStart() {

	        if(checkGpsStatus()==0) {
	            createGpsDisabledAlert();
	        }

	    }
}
