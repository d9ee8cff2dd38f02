/*
 * Shows the compass layout for calibration. While resumed it registers for orientation sensor
 * events but ignores them, and it starts temporary GPS on resume and stops it on pause. As on the
 * other screens, c_Opcje is constructed first and playback may be opened on top.
 */
package dalvenor.kamap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/** 
 * activity kompasu
 * tylko dla kalibracji kompasu
 */


public class c_act_kompas_kalibracja extends Activity implements SensorEventListener 
{
	
	SensorManager sensorManager;
	Sensor compassSensor;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kompas);
		
		new c_Opcje(getApplicationContext());
		
		if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()==true)
		{
			Intent myIntent = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
			startActivity(myIntent);
		}

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends with result code 1 and extra wyjdz=tak, then still passes the key to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Intent returnIntent = new Intent();
    		returnIntent.putExtra("wyjdz","tak");
    		setResult(1,returnIntent);     
    		finish();
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onPause() 
	{
		super.onPause();
		sensorManager.unregisterListener(this);
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Registration is kept although onSensorChanged does nothing, and onPause unregisters it.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_NORMAL);		
		c_Opcje.gpsOpcje.startGPSTymczasowo();
	 }
	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{	
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}
}
