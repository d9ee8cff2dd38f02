/*
 * Combines accelerometer and magnetometer readings into one rotation matrix for the delegate. Each
 * event replaces the stored reading of its own sensor, and a matrix is sent only after both
 * sensors have reported at least once and getRotationMatrix succeeds. Accuracy changes of the
 * magnetometer alone can signal the delegate.
 */
package dalvenor.kamap.d3.rotationvectorcompass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Laczy odczyty akcelerometru i magnetometru w macierz obrotu i przekazuje ja delegatowi.
 * Niska dokladnosc magnetometru zglaszana jest przez onAccuracy().
 */
public class MagAccelListener implements SensorEventListener {
	private final RotationUpdateDelegate delegat;
	private float[] grawitacja;
	private float[] pole;
	private final float[] macierz = new float[16];

	public MagAccelListener(RotationUpdateDelegate delegat) {
		this.delegat = delegat;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The values are cloned so the stored reading does not share the event's array.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			grawitacja = event.values.clone();
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			pole = event.values.clone();
		// getRotationMatrix returns false when it cannot build a matrix, and then nothing is sent;
		// the same 16-value buffer is overwritten on every update.
		if (grawitacja != null && pole != null
				&& SensorManager.getRotationMatrix(macierz, null, grawitacja, pole))
			delegat.onRotationUpdate(macierz);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accelerometer accuracy is ignored; only a magnetometer below MEDIUM triggers onAccuracy.
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD
				&& accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
			delegat.onAccuracy();
	}
}
