/*
 * Hosts a 3D terrain view of the selected map: a background task loads or builds height data under
 * a progress dialog, then adds a GL surface view that on-screen buttons zoom, rotate and recenter.
 * In panorama mode, accelerometer and magnetometer readings arrive through onRotationUpdate. They
 * are smoothed into an azimuth and pitch that steer the camera by starting and stopping its
 * rotations until it matches the device. A 20 ms handler loop repeats the same steering and from
 * time to time recenters on the GPS fix. Most state is shared through static fields of c_Opcje,
 * and five view settings live in static strings kept in a text file on external storage. Leaving
 * goes through exit3D, which flags the stop and finishes with result 3333.
 */
package dalvenor.kamap.d3;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Scanner;

import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.d3.rotationvectorcompass.MagAccelListener;
import dalvenor.kamap.d3.rotationvectorcompass.Matrix4;
import dalvenor.kamap.d3.rotationvectorcompass.OrientationCalculator;
import dalvenor.kamap.d3.rotationvectorcompass.OrientationCalculatorImpl;
import dalvenor.kamap.d3.rotationvectorcompass.RotationUpdateDelegate;
import dalvenor.kamap.d3.rotationvectorcompass.RotationVectorListener;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class D3Activity extends Activity implements RotationUpdateDelegate {
	MyGlSurfaceView glView;
	ProgressDialog progressDialog;
	FrameLayout mapContainer;
	Button panoramaButton;
	Button sunButton;
	public CheckBox dontShowAgain; // Checkbox "Nie pokazuj ponownie"
	LinearLayout panoramaButtonLayout;
	LinearLayout sunButtonLayout;
	TextView speedText;
	/**
	 * Settings shared as strings with other code. wczytajUstawienia3D fills the last five from
	 * d3v2.cfg in file order, and zapiszUstawienia3D writes them back in the same order;
	 * meshDensity is not stored in that file.
	 */
	public static String meshDensity = "0";
	public static String vDistanceValue = "5";
	public static String texQualityValue = "1";
	public static String posMarkerValue = "0";
	public static String ambientLightValue = "1";
	public static String podbicie = "0";
	double[] mapPositionX;
	double[] mapPositionY;
	D3Activity activityContext;
	/**
	 * Preferences file holding the two "checked" flags that suppress the panorama and options
	 * intro dialogs.
	 */
	public static final String PREFS_NAME = "MyPrefsFile1";
	boolean gpsRunning = false;
	PowerManager powerManager;
	c_wysokosci heightData = new c_wysokosci();

	// the sensor listener object
	private MagAccelListener mMagAccel;
	private RotationVectorListener mRotationVector;

	// Current transformation matrix
	private Matrix4 mRotationMatrix = new Matrix4();

	// Display rotation
	private int mDisplayRotation = 0;

	// rotation y-z / x-y
	boolean rotatingXY = false;
	/**
	 * True while the camera's right turn is the one running, so updateHorizontalRotation knows
	 * which of the two turns to stop when it reverses or finishes.
	 */
	boolean rotatingRight = false; // potrzebne przy obrocie horyzontali.

	boolean rotatingVertical = false;
	boolean gestureActive = false;
	/**
	 * Period of the steering loop in milliseconds; the same amount is added to the shared
	 * elapsed-time counter on each pass.
	 */
	private int czas_odswiezenia_obrotu = 20;
	
	/**
	 * Elapsed-time limit in milliseconds after which the loop recenters the camera; at 20 ms per
	 * pass that is 250 passes.
	 */
	private long czas_przestawienia_miejsca = 5000; 

	private Handler mHandler_obrot = new Handler();

	boolean panoramaActive = false;
	boolean sleepGuardActive = false;

	private OrientationCalculator mOrientationCalculator = new OrientationCalculatorImpl();
	float[] orientationAngles = { 0, 0, 0 };
	private static final DecimalFormat degreeFormat = new DecimalFormat("##0.00\u00b0");

	/**
	 * Smoothed device heading in degrees, kept in 0..360 by onRotationUpdate and compared with the
	 * camera heading from toMapAngle.
	 */
	double smoothedAzimuth = 0;
	/**
	 * Smoothed, sign-flipped device pitch; updateVerticalRotation clamps negative values to 0
	 * before comparing it with toPitchAngle.
	 */
	double smoothedPitch = 0;
	private SensorManager mSensorManager;

	/**
	 * Re-registers the orientation sensors. Both listeners are unregistered first so repeated
	 * calls don't stack registrations. The display rotation is refreshed for the orientation
	 * calculator, and then only the accelerometer and magnetometer are attached, both to mMagAccel
	 * at game rate.
	 */
	private void applySensors(boolean active) {
		mSensorManager.unregisterListener(mMagAccel);
		mSensorManager.unregisterListener(mRotationVector);
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// getRotation exists from API 8; older systems fall back to the deprecated getOrientation.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO) {
			mDisplayRotation = display.getRotation();
		} else {
			mDisplayRotation = display.getOrientation();

		}

		if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		mSensorManager.registerListener(mMagAccel, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);

		mSensorManager.registerListener(mMagAccel, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_GAME);

	}

	/**
	 * Shows the panorama explanation unless its skip flag is "checked", and returns true only when
	 * the dialog was shown. In that case the panorama button handler leaves starting the rotation
	 * to the dialog's buttons, both of which call resumeRotation before dismissing.
	 */
	private boolean dialogPanorama() {
		boolean pokazano = false;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String skipMessage = settings.getString("skipMessage", "NOT checked");
		if (!skipMessage.equals("checked")) {

			Dialog dialog = new Dialog(activityContext, R.style.KZAlertDialogTheme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));
			dialog.setContentView(R.layout.dialog_2b);

			dialog.setCancelable(true);

			TextView temat = (TextView) dialog.findViewById(R.id.TextView_temat);
			temat.setText("Panorama 3D");

			TextView wiadomosc = (TextView) dialog.findViewById(R.id.TextView_wiadomosc);
			wiadomosc.setText(R.string.d3_act_opis_dialog_panorama);

			ImageView ImageView_icon = (ImageView) dialog.findViewById(R.id.ImageView_icon);
			ImageView_icon.setImageDrawable(getResources().getDrawable(R.drawable.panorama));

			Button button_left = (Button) dialog.findViewById(R.id.button_left);
			button_left.setText(R.string.dalej);

			button_left.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					resumeRotation();
					dialog.dismiss();
				}
			});

			Button button_right = (Button) dialog.findViewById(R.id.button_right);
			button_right.setText(R.string.d3_act_nie_pokazuj);

			button_right.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// Stored as the string "checked"; any other value, including the "NOT checked"
					// default when the key is absent, shows the dialog again.
					editor.putString("skipMessage", "checked");
					editor.commit();

					resumeRotation();
					dialog.dismiss();
				}
			});

			dialog.show();
			pokazano = true;

		}
		return pokazano;
	}

	/**
	 * Same pattern as dialogPanorama with its own skip key, but neither button touches rotation;
	 * onPostExecute shows it right after the GL view is created.
	 */
	private boolean dialogWejsciowy() {
		boolean pokazano = false;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String skipMessage = settings.getString("skipMessage_opcje3d", "NOT checked");
		if (!skipMessage.equals("checked")) {

			Dialog dialog = new Dialog(activityContext, R.style.KZAlertDialogTheme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));
			dialog.setContentView(R.layout.dialog_2b);

			dialog.setCancelable(true);

			TextView temat = (TextView) dialog.findViewById(R.id.TextView_temat);
			temat.setText(R.string.d3_act_dialog_opcje_tytul);

			TextView wiadomosc = (TextView) dialog.findViewById(R.id.TextView_wiadomosc);
			wiadomosc.setText(R.string.d3_act_dialog_opcje_opis);

			ImageView ImageView_icon = (ImageView) dialog.findViewById(R.id.ImageView_icon);
			ImageView_icon.setImageDrawable(getResources().getDrawable(R.drawable.opcje_dialog));

			Button button_left = (Button) dialog.findViewById(R.id.button_left);
			button_left.setText(R.string.dalej);

			button_left.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			Button button_right = (Button) dialog.findViewById(R.id.button_right);
			button_right.setText(R.string.d3_act_nie_pokazuj);

			button_right.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("skipMessage_opcje3d", "checked");
					editor.commit();
					dialog.dismiss();
				}
			});

			dialog.show();
			pokazano = true;

		}
		return pokazano;
	}

/**
 * Shows the compass calibration prompt at most once every 1200000 ms (20 minutes). The timestamp
 * is a static on c_Opcje, so the limit holds across activity instances. For example, a call 10
 * minutes after the last shown dialog returns at once, while one 21 minutes after shows it and
 * resets the time.
 */
private void dialog_kalibracji(){
	// pokazac max raz na 20 min.
	long czas = System.currentTimeMillis();
	if (czas - c_Opcje.czas_kalibracji < 1200000L)
		return;
	c_Opcje.czas_kalibracji = czas;
	
	Dialog dialog = new Dialog(activityContext, R.style.KZAlertDialogTheme);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));
	dialog.setContentView(R.layout.dialog_2b);

	dialog.setCancelable(true);

	TextView temat = (TextView) dialog.findViewById(R.id.TextView_temat);
	temat.setText(R.string.kompas_kalibracja_tytul);
  
	TextView wiadomosc = (TextView) dialog.findViewById(R.id.TextView_wiadomosc);
	wiadomosc.setText(R.string.kompas_kalibracja);

	ImageView ImageView_icon = (ImageView) dialog.findViewById(R.id.ImageView_icon);
	ImageView_icon.setImageDrawable(getResources().getDrawable(R.drawable.calibrate_compass));

	Button button_left = (Button) dialog.findViewById(R.id.button_left);
	button_left.setText(R.string.dalej);

	button_left.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			dialog.dismiss();
		}
	});

	Button button_right = (Button) dialog.findViewById(R.id.button_right);
	button_right.setText(R.string.d3_act_nie_pokazuj);

	button_right.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		}
	});

	dialog.show();

	// przycisk "nie pokazuj" jest w tym dialogu ukryty
	button_right.setVisibility(View.GONE);

}


	private void startOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Locks the activity to the orientation it is in now, so the screen stops following the
	 * sensor. The configuration says portrait or landscape, and the display rotation picks the
	 * normal or reversed form. Portrait with rotation 0 or 270 stays portrait, otherwise reverse
	 * portrait; landscape with rotation 0 or 90 stays landscape, otherwise reverse landscape.
	 */
	private void stopOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getOrientation();

		int availableOrientation = getResources().getConfiguration().orientation;

		int temporaryOrientation = 0;
		if (availableOrientation == getResources().getConfiguration().ORIENTATION_PORTRAIT) {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
				temporaryOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else
				temporaryOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		} else {
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0)
				temporaryOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			else
				temporaryOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}

		setRequestedOrientation(temporaryOrientation);
	}

	/**
	 * Used by onPause and stopAllRotation; applySensors attaches the sensors again.
	 */
	private void stopSensors() {
		mSensorManager.unregisterListener(mMagAccel);
		mSensorManager.unregisterListener(mRotationVector);
	}

	/**
	 * Reads the five settings lines from Kamap/d3v2.cfg on external storage, in the order
	 * zapiszUstawienia3D writes them. Returns 1 only when the file is missing. Any failure while
	 * reading is swallowed and still returns 0, so values read before the failure are updated and
	 * the rest keep their old values.
	 */
	public static int wczytajUstawienia3D() {
		// 0 - brak bledu. 1 - plik nie istnieje.
		try {
			String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Kamap/";
			String path = directory + "d3v2.cfg";
			File f = new File(path);
			if (!f.exists())
				return 1;

			Scanner inFile = null; // Obiekt do czytania pliku
			try {
				inFile = new Scanner(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Log.i("FILE", "Plik otwarty do odczytu!");
			vDistanceValue = inFile.nextLine();
			Log.i("FILE", "Odczytana wartosc: " + vDistanceValue);
			texQualityValue = inFile.nextLine();
			Log.i("FILE", "Odczytana wartosc: " + texQualityValue);
			posMarkerValue = inFile.nextLine();
			Log.i("FILE", "Odczytana wartosc: " + posMarkerValue);
			ambientLightValue = inFile.nextLine();
			Log.i("FILE", "Odczytana wartosc: " + ambientLightValue);
			podbicie = inFile.nextLine();
			Log.i("FILE", "Odczytana wartosc: " + podbicie);

			inFile.close();
		} catch (Throwable e) {
		}
		return 0;
	}

	/**
	 * Writes the five settings, one per line, in the order wczytajUstawienia3D reads them; any
	 * throwable is swallowed, so the caller gets no signal of a failed save.
	 */
	public static void zapiszUstawienia3D() {
		try {
			String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Kamap/";

			String path = directory + "d3v2.cfg";

			PrintWriter outFile = null; // Obiekt do zapisywania do pliku
			try {
				outFile = new PrintWriter(path);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// Zapis wartosci do pliku
			outFile.println(vDistanceValue);
			outFile.println(texQualityValue);
			outFile.println(posMarkerValue);
			outFile.println(ambientLightValue);
			outFile.println(podbicie);

			// Zamykanie pliku
			outFile.close();
		} catch (Throwable e) {
		}

	}

	/**
	 * Signed shortest turn from b to a in degrees, for inputs within 0..360. For example, 350
	 * minus 10 gives 340, folded to -20, and 10 minus 350 gives -340, folded to 20.
	 */
	double angleDifference(double a, double b) {
		double diff = a - b;
		if (diff > 180)
			diff = diff - 360;
		if (diff < -180)
			diff = 360 + diff;
		// -180..0.. 180
		return diff;
	}

	/**
	 * Picks the fast or slow start by how far off the camera is: more than 5 degrees uses the fast
	 * one. rotateLeft uses the same limit, rotateUp uses 8 and rotateDown uses 10.
	 */
	void rotateRight(double roznica) {
		if (roznica > 5)
			glView.renderer.cam.StartRotateRight();
		else
			glView.renderer.cam.StartRotateRightSlow();
	}

	void rotateLeft(double roznica) {
		if (roznica > 5)
			glView.renderer.cam.StartRotateLeft();
		else
			glView.renderer.cam.StartRotateLeftSlow();
	}

	void rotateUp(double roznica) {
		if (roznica > 8)
			glView.renderer.cam.StartRotateUP();
		else
			glView.renderer.cam.StartRotateUPSlow();
	}

	void rotateDown(double roznica) {
		if (roznica > 10)
			glView.renderer.cam.StartRotateDOWN();
		else
			glView.renderer.cam.StartRotateDOWNSlow();
	}

	/**
	 * Steers the camera heading toward smoothedAzimuth with a 3 degree dead band. When idle, it
	 * starts turning once the gap reaches 3 degrees: right for a negative difference, left
	 * otherwise. When already turning, it stops below 3 degrees, or swaps direction by stopping
	 * the running turn first. Each call picks the speed again, so the turn slows once within 5
	 * degrees. Example: azimuth 90 and camera 100 give -10, so a fast right turn starts.
	 */
	void updateHorizontalRotation() {
		double szybkosc_obrotu = toMapAngle(glView.renderer.cam.getAngleXY());
		// szybkosc_obrotu wynnosi od 0 do 360. to jest kat odniesienia do
		// polnocy
		double different = angleDifference(smoothedAzimuth, szybkosc_obrotu);

		double roznica = Math.abs(different);

		if (rotatingXY) {
			if ((roznica < 3)) {
				if(rotatingRight)
				glView.renderer.cam.StopRotateRight();
				else
				glView.renderer.cam.StopRotateLeft();	
				rotatingXY = false;
			} else {
				// roznica jest mniejsza od 0. Obracam w prawo.
				if (different < 0) {
					if(!rotatingRight){
						glView.renderer.cam.StopRotateLeft();
						rotateRight(roznica);
						rotatingRight = true;
					}else{
						//obroc dalej z inna predkoscia	
						rotateRight(roznica);
					}
					
				} 
				// roznica jest wieksza od 0. Obracam w lewo.
				else {
					if(rotatingRight){
						glView.renderer.cam.StopRotateRight();
						rotateLeft(roznica);
						rotatingRight=false;
					}
					else
						rotateLeft(roznica);
					
				}
			}
		} else {
			if (roznica >= 3) {
				if (different < 0) {
					rotateRight(roznica);
					rotatingRight = true;
				} else {
					rotateLeft(roznica);
					rotatingRight = false;
				}
				rotatingXY = true;
			}
		}
	}

	/**
	 * Folds a value from -360..360 into 0..360 with one add or subtract: -30 becomes 330 and 370
	 * becomes 10, while 0 and 360 pass through unchanged.
	 */
	double normalizeAngle360(double azymut) {
		// zwraca wartosc od 0.00 do 360.00 Dostane wartosc od -360 do +360.
		if (azymut > 360)
			azymut = azymut - 360;
		if (azymut < 0)
			azymut = 360.0F + azymut;
		return azymut;
	}

	/**
	 * Steers the camera pitch toward smoothedPitch, clamped below at 0, with a 5 degree dead band.
	 * The camera's own up and down state decides the branch. While moving, a gap under 5 stops
	 * both directions, a gap in the running direction leaves it alone, and the other direction is
	 * stopped before the new one starts. While still, a gap over 5 starts up for a positive
	 * difference and down otherwise.
	 */
	void updateVerticalRotation() {
		
		// Obrot dol gora.
		double predkosc_obrotu = toPitchAngle(glView.renderer.cam.getAngleYZ());
		// predkosc obrotu to to do czego chcemy obrocic

		double pitch = smoothedPitch;
		if (pitch < 0)
			pitch = 0;

		double different = angleDifference(pitch, predkosc_obrotu);
		
		double szybkosc = Math.abs(different);		
		
		rotatingVertical = this.rotatingVertical;
		gestureActive = this.gestureActive;
		boolean gora = this.glView.renderer.cam.StateRotateUP();
		boolean dol = this.glView.renderer.cam.StateRotateDOWN();
		
		if (gora || dol) {
			if (szybkosc < 5) {
				glView.renderer.cam.StopRotateUP();
				glView.renderer.cam.StopRotateDOWN();
				return;
			}

			if (different > 0) {
				if (dol) {
					glView.renderer.cam.StopRotateDOWN();
					rotateUp(szybkosc);
				}
								
				
				if (gora) // jesli juz w tym kierunku to nie ruszaj.
					return;				
				
				glView.renderer.cam.StopRotateDOWN();
				rotateUp(szybkosc);				
				return;
			} else {
				if (gora) {
					glView.renderer.cam.StopRotateUP();
					rotateDown(szybkosc);
				}
					
				if (dol) // jesli juz w tym kierunku to nie ruszaj.
					return;
				
				glView.renderer.cam.StopRotateUP();
				rotateDown(szybkosc);
				return;
			}
		} else {
			if (szybkosc <= 5)
				return;
			if (different > 0) {
				rotateUp(szybkosc);
				return;
			} else {
				rotateDown(szybkosc);
			}
		}
		
	}

	/**
	 * Steering loop, started by resumeRotation and removed by stopAllRotation. It reposts itself
	 * before the time bookkeeping so the 20 ms cadence continues. The shared counter grows by 20
	 * per pass; once it passes 5000, it resets and recenters the camera, but only with GPS
	 * switched on and a fix.
	 */
	public Runnable obsluzObrotRunnable = new Runnable() {
		public void run() {
			updateHorizontalRotation();
			updateVerticalRotation();			
			mHandler_obrot.postDelayed(obsluzObrotRunnable, czas_odswiezenia_obrotu);

			c_Opcje.czas_ostatniego_przesuniecia += czas_odswiezenia_obrotu;
			if (c_Opcje.czas_ostatniego_przesuniecia > czas_przestawienia_miejsca)
			{
				c_Opcje.czas_ostatniego_przesuniecia=0;				
				if(c_Opcje.gpsOpcje.gpsUstalonePolozenie() && c_Opcje.gpsOpcje.gpsWlacz){					
					glView.renderer.centerCameraPosition();
				}
				
				
			}
		}
	};

	/**
	 * Clears the 3D flags in c_Opcje; stop3d makes a load that is still running exit when it
	 * completes. Then it finishes with result 3333 and a "funkcja" extra of "nic".
	 */
	void exit3D() {
		c_Opcje.stop3d = true;
		c_Opcje.widok3Daktywny = false;
		Intent returnIntent = new Intent();
		returnIntent.putExtra("funkcja", "nic");
		setResult(3333, returnIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		c_Opcje.widok3Daktywny=false;
		exit3D();
		super.onBackPressed();		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);
		activityContext = this;
		new c_Opcje(getApplicationContext());
		// When playback is pending, the playback view is launched on top of this one.
		if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()){
			Intent odtwarzania = new Intent(getApplicationContext(),c_act_odtwarzanie_widok.class);
			startActivity(odtwarzania);			
		}
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		wczytajUstawienia3D();
		setContentView(R.layout.activity_d3);
		Button UpButton = (Button) findViewById(R.id.button_glPlus);
		Button DownButton = (Button) findViewById(R.id.button_glMinus);
		Button RightButton = (Button) findViewById(R.id.Button_right);
		Button LeftButton = (Button) findViewById(R.id.Button_left);		
		Button GoraDoleButton_up = (Button) findViewById(R.id.button_up);
		Button GoraDoleButton_down = (Button) findViewById(R.id.Button_down);
		Button ZeroButton_center = (Button) findViewById(R.id.cel);
		sunButton = (Button) findViewById(R.id.button_sloneczko);
		sunButtonLayout = (LinearLayout) findViewById(R.id.linearLayout_button_sloneczko);
		speedText = (TextView) findViewById(R.id.text_predkosc);		
		
		c_Opcje.gpsOpcje.startGPSTymczasowo();		

		Button settingsButton = (Button) findViewById(R.id.button_d3_opcje);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			//Setting button
			public void onClick(View v) {

				// Opens the preferences for request 3333 and exits the 3D view; onActivityResult
				// handles that request code by saving the settings and starting this activity's
				// intent again.
				if(glView.renderer.can_play==false)
					return;
				Intent preferencesIntent = new Intent(getApplicationContext(), MyPreferenceList.class);
				startActivityForResult(preferencesIntent, 3333);		
				exit3D();
			}
		});
		// Zoom Buttons:       
		UpButton.setOnClickListener(new View.OnClickListener() {
			//ZOOM IN
			public void onClick(View v) {
				if(glView.renderer.can_play==false)
					return;
				// A lower zoom level number zooms in; the minus button adds 1 instead.
				int current_zoom = glView.renderer.getZoomLevel() - 1;
				glView.renderer.setZoomLevel(current_zoom);
			}
		});

		ZeroButton_center.setOnClickListener(new View.OnClickListener() {
			//Center button
			public void onClick(View v) {
				if(glView.renderer.can_play==false)
					return;
				glView.renderer.centerCameraPosition();
			}
		});
		
		DownButton.setOnClickListener(new View.OnClickListener() {
			//ZOOM OUT
			public void onClick(View v) {
				if(glView.renderer.can_play==false)
					return;
				int current_zoom = glView.renderer.getZoomLevel() + 1;
				glView.renderer.setZoomLevel(current_zoom);
			}
		});
		RightButton.setOnTouchListener(new View.OnTouchListener() {
			// RotateRight 3D
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(glView.renderer.can_play==false)
					return false;
				// Press-and-hold control: the rotation runs from finger down to finger up, and
				// other touch actions are not consumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					glView.renderer.cam.StartRotateRight();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					glView.renderer.cam.StopRotateRight();
					return true;
				}
				return false;
			}
		});

		LeftButton.setOnTouchListener(new View.OnTouchListener() {
			// RotateLeft 3D
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(glView.renderer.can_play==false)
					return false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					glView.renderer.cam.StartRotateLeft();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					glView.renderer.cam.StopRotateLeft();
					return true;
				}
				return false;
			}
		});		

		GoraDoleButton_up.setOnTouchListener(new View.OnTouchListener() {
			// Rotate UP 3D
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(glView.renderer.can_play==false)
					return false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					glView.renderer.cam.StartRotateUP();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					glView.renderer.cam.StopRotateUP();
					return true;
				}
				return false;
			}
		});

		GoraDoleButton_down.setOnTouchListener(new View.OnTouchListener() {
			// Rotate DOWN 3D
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(glView.renderer.can_play==false)
					return false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					glView.renderer.cam.StartRotateDOWN();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					glView.renderer.cam.StopRotateDOWN();
					return true;
				}
				return false;
			}
		});


		LeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(glView.renderer.can_play==false)
					return;
				int current_zoom = glView.renderer.getZoomLevel() + 1;
				glView.renderer.setZoomLevel(current_zoom);
			}
		});

		// The dialog is also published on c_Opcje.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.d3_act_ladowanie_danych));
		c_Opcje.progressDialog = progressDialog;
		c_Opcje.stop3d = false;
		
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back only flags the stop. Every key is consumed, so keys cannot close the
				// dialog, and onPostExecute performs the exit.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					c_Opcje.stop3d = true;
					
				}
				return true;
			}
		});
		

		final Handler handler = new Handler();
		// The load is posted to run 300 ms later on the main thread's handler, after onCreate has
		// returned.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Watek_asynchroniczny zadanie = new Watek_asynchroniczny(getApplicationContext());
				zadanie.execute("");
			}
		}, 300); // 300ms delay before the timer should go off
		// Both listeners report back to this activity as the RotationUpdateDelegate, through
		// onRotationUpdate and onAccuracy.
		mMagAccel = new MagAccelListener(this);
		mRotationVector = new RotationVectorListener(this);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		((LinearLayout) findViewById(R.id.linearLayout_predkosc)).setVisibility(View.GONE);
		
		
		// -----------Panorama
		panoramaButton = (Button) findViewById(R.id.button_d3_panaorama);
		panoramaButtonLayout = (LinearLayout) findViewById(R.id.linearLayout_button_d3_panaorama);
		panoramaButton.setSelected(false);
		panoramaButton.setOnClickListener(new View.OnClickListener() {
			//Panorama button
			public void onClick(View v) {
				if(glView.renderer.can_play==false)
					return;
				// Turning panorama off stops the sensors, both rotation axes and the loop. Turning
				// it on starts them at once, unless the intro dialog is shown, in which case its
				// buttons start them.
				if (panoramaActive) {
					panoramaActive = false;
					panoramaButton.setSelected(false);
					panoramaButtonLayout.setSelected(false);
					stopAllRotation();
				} else {
					panoramaActive = true;
					panoramaButton.setSelected(true);
					panoramaButtonLayout.setSelected(true);

					boolean wyswietlono = dialogPanorama();

					if (!wyswietlono)
						resumeRotation();
				}
			}
		});
		// --------Sleep guard
		sleepGuardActive = false;
		sunButton.setSelected(false);
		sunButton.setOnClickListener(new View.OnClickListener() {
			//Sleep guard button
			public void onClick(View v) {
				// While selected, the window keeps the screen on; switching it on also shows a
				// warning toast.
				if (sleepGuardActive) {
					sleepGuardActive = false;
					sunButton.setSelected(false);
					sunButtonLayout.setSelected(false);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					sleepGuardActive = true;
					sunButton.setSelected(true);
					sunButtonLayout.setSelected(true);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					Toast.makeText(getApplicationContext(), R.string.usypianie_ostrzezenie, Toast.LENGTH_LONG).show();
				}
			}
		});

		pokaz_guzik_usypiania();
		
		// Screen on/off broadcasts go to ScreenReceiver; onStop uses PowerManager.isScreenOn to
		// tell a screen-off stop apart from leaving.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		BroadcastReceiver mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);
		powerManager=(PowerManager) getSystemService(POWER_SERVICE);
		
	}
	
	

	@Override
	protected void onPause(){
		super.onPause();		
		try{
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
		stopSensors();
		stopAllRotation();
		}catch(Throwable e){}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		c_Opcje.gpsOpcje.startGPSTymczasowo();
		if (c_Opcje.zamknij == true) {
			finish();
		}
		if(panoramaActive){			
			resumeRotation();
		}
	}
	

	/**
	 * Obrot swiata.
	 */
	@Override
	public void onRotationUpdate(float[] rotationValues) {
		// Update rotation matrix
		mRotationMatrix.set(rotationValues);
		// Fills orientationAngles in place; below, index 0 is used as azimuth and index 1 as
		// pitch, in degrees as angleDifference expects.
		mOrientationCalculator.getOrientation(mRotationMatrix, mDisplayRotation, orientationAngles);
		// Exponential smoothing. Azimuth moves halfway to each new reading, the short way round
		// north, and stays in 0..360; pitch moves 70% of the way, with the pitch sign flipped. For
		// example, smoothed 100 and reading 110 give 105, and 350 and 10 give 0.
		smoothedAzimuth += 0.5 * angleDifference(orientationAngles[0], smoothedAzimuth);
		smoothedAzimuth = (smoothedAzimuth + 360) % 360;
		smoothedPitch += 0.7 * (-orientationAngles[1] - smoothedPitch);
		
		// The camera is steered from each sensor reading as well as from the 20 ms loop.
		updateHorizontalRotation();
		updateVerticalRotation();
	}
	

	@Override
	protected void onStart() {
		
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i("kat", "onStop");
		super.onStop();	
		if (  powerManager.isScreenOn()| (!c_Opcje.widok3Daktywny))
		exit3D();

	}

	// Watek asynchroniczny
	private class Watek_asynchroniczny extends AsyncTask<String, Void, Void> {
		/* Klasa wykonywana asynchronicznie dla 3D */

		boolean loaded = false;

		public Watek_asynchroniczny(Context context) {
			this.context = context;
		}

		private Context context;

		@Override
		protected void onPreExecute() {
			// Locks the orientation so that turning the device during loading doesn't recreate the
			// activity.
			stopOrientation();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Runs on the worker thread; onPostExecute reads the result on the main thread.
			loaded = prepareHeightData();
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// glView and the options dialog appear only for a load that succeeded and wasn't
			// cancelled. The progress dialog is dismissed and the orientation relocked in every
			// case, and a cancel or failure ends in exit3D.
			if(c_Opcje.stop3d==false)
			if (loaded == true) {
				createGlView();
				dialogWejsciowy();
			}
			progressDialog.dismiss();
			stopOrientation();
			if(loaded == false){				
				Toast.makeText( c_Opcje.context,R.string.d3_act_blad_ladowania, Toast.LENGTH_LONG).show();
				}
			if(c_Opcje.stop3d||!loaded)
				exit3D();						
			
		}

	}

	/**
	 * Gets height data for the selected map, first from its stored file. If that read fails, it
	 * loads the map and takes height over width of the image at zoom entry 1 (height 1000 and
	 * width 2000 give 0.5). It builds the height file from that ratio and reads it again. Returns
	 * true only when a read succeeds; a build result other than 1, a second failed read or any
	 * throwable gives false.
	 */
	boolean prepareHeightData() {
		try {
			boolean readSuccess = false;
			heightData = new c_wysokosci();

			// odczyt z dysku. Odczyt + budowa pliku
			readSuccess = heightData.czytaj_dane();
			if (readSuccess == false) {

				c_mapa_data mapa = new c_mapa_data();
				mapa.plik_mapy = c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_mapy;
				try {
					mapa.wczytaj_mape();
				} catch (IOException e) {
					e.printStackTrace();
				}

				float pws = (float) mapa.powiekszenia[1].wys_obraz / mapa.powiekszenia[1].szer_obraz;
				int sukc = heightData.utworz_plik_wysokosci(pws);
				if (sukc == 1) {
					readSuccess = heightData.czytaj_dane();
					if (readSuccess == false)
						return false;
				} else
					return false;
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Adds the GL view to the WidokMapa container unless the user cancelled; any throwable is
	 * swallowed.
	 */
	void createGlView() {
		try {
			if(c_Opcje.stop3d==false){
			glView = new MyGlSurfaceView(this, heightData);
			mapContainer = (FrameLayout) findViewById(R.id.WidokMapa);
			mapContainer.addView(glView);
			}
		} catch (Throwable e) {
		}

	}

	@Override
	public void onAccuracy() {
		dialog_kalibracji();		
	}

	/**
	 * Copies the GPS longitude and latitude into c_Opcje's map position, then hands them with the
	 * two arrays to the calibration data to compute the spot on the map image; failures are
	 * swallowed.
	 */
	public void odczytGPS() {
		try {
			double mapaSzerokosc, mapaDlugosc;
			mapaDlugosc = c_Opcje.gpsOpcje.dl_gpsOpcje;
			mapaSzerokosc = c_Opcje.gpsOpcje.sz_gpsOpcje;
			c_Opcje.mapaDlugosc = mapaDlugosc;
			c_Opcje.mapaSzerokosc = mapaSzerokosc;

			c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(mapPositionX, mapPositionY, mapaSzerokosc, mapaDlugosc);

		} catch (Throwable e) {
		}
	}

	/**
	 * Returns 1 when the GPS provider is enabled and 0 otherwise.
	 */
	public int checkGpsStatus() {

		boolean gpsStatus = ((LocationManager)  getSystemService(Context.LOCATION_SERVICE))

				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (gpsStatus)
			return 1;
		else
			return 0;
	}

	/**
	 * Shows the sleep guard button only when c_Opcje.usypiaj is set.
	 */
	public void pokaz_guzik_usypiania(){
		int czy_usypiac = c_Opcje.usypiaj?View.VISIBLE:View.GONE;	
		sunButtonLayout.setVisibility(czy_usypiac);
	}
	public void schowaj_guzik_usypiania(){
		sunButtonLayout.setVisibility(View.GONE );	
	}
	
	
	/**
	 * Toggles GPS from c_Opcje's current state; gpsRunning is cleared only when switching off.
	 */
	public void stop_start_GPS(){
		if (c_Opcje.gpsOpcje.gpsWlacz) {
			
			c_Opcje.gpsOpcje.wylaczGPS();
			gpsRunning = false;
		} else {
			c_Opcje.gpsOpcje.wlaczGPS();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 3333: {			
			try{
			zapiszUstawienia3D();			
			startActivity(getIntent());
			}
			catch (Throwable e){}
		}
		}
	}

	// -------------PANORAMA-----------
	double toMapAngle(double dx) {
		// Maps the camera's XY angle to a compass heading. It shifts by 1.5, halves, keeps the
		// fractional part, negates, scales to degrees, adds the map's deviation angle and
		// normalizes. With deviation 0, 2.0 gives 0.25, -0.25, -90 and then 270; 3.5 gives 1.0,
		// then 0, so 0.
		dx = (dx - 1.5) / 2;
		dx = dx % 1;
		dx = dx * -1;
		dx = dx * 360;
		dx = c_Opcje.dane_kalibracji.kat_odchylenie_mapy + dx;
		dx = normalizeAngle360(dx);
		return dx;
	}

	double toPitchAngle(double dy) {
		// Maps the camera's YZ value to a pitch in degrees. For example, 0.38 gives 1 and so 0,
		// while 0.10 gives 0 and so 90. Values above 0.38 come out negative and are folded by
		// normalizeAngle360: 0.66 gives -90, then 270.
		dy = (dy - 0.10) / 0.28;
		dy = (1.0 - dy) * 90;
		dy = normalizeAngle360(dy);
		return dy;
	}

	/**
	 * Stops both horizontal directions and clears the flag; throwables are swallowed, so a call
	 * before glView exists does nothing.
	 */
	void stopHorizontalRotation() {
		try {
			glView.renderer.cam.StopRotateLeft();
			glView.renderer.cam.StopRotateRight();
			rotatingXY = false;
		} catch (Throwable e) {
		}
	}

	void stopVerticalRotation() {
		try {
			glView.renderer.cam.StopRotateUP();
			glView.renderer.cam.StopRotateDOWN();
			rotatingVertical = false;
		} catch (Throwable e) {
		}
	}

	/**
	 * Full panorama shutdown, used by the panorama button and onPause.
	 */
	void stopAllRotation() {
		try {
			stopSensors();
			stopHorizontalRotation();
			stopVerticalRotation();
			mHandler_obrot.removeCallbacks(obsluzObrotRunnable);

		} catch (Throwable e) {
		}
	}

	/**
	 * Starts panorama steering. Sensors go on, both rotation flags are cleared, the camera is
	 * recentered, the loop is posted to run in 20 ms and the recenter counter is reset. Needs
	 * glView to exist.
	 */
	void resumeRotation() {

		applySensors(true);
		rotatingXY = false;
		rotatingVertical = false;
		glView.renderer.centerCameraPosition();
		mHandler_obrot.postDelayed(obsluzObrotRunnable, czas_odswiezenia_obrotu);
		c_Opcje.czas_ostatniego_przesuniecia = 0;
	}

	// ----------------------------------End Panorama----
}
