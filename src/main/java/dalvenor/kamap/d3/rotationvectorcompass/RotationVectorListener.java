/*
 * Converts each rotation-vector event into a 4x4 rotation matrix and hands it to the delegate. It
 * needs no second sensor, and any low-accuracy report calls onAccuracy.
 */
package dalvenor.kamap.d3.rotationvectorcompass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Zamienia odczyt czujnika TYPE_ROTATION_VECTOR na macierz obrotu i przekazuje ja delegatowi.
 */
public class RotationVectorListener implements SensorEventListener {
	private final RotationUpdateDelegate delegat;
	private final float[] macierz = new float[16];

	public RotationVectorListener(RotationUpdateDelegate delegat) {
		this.delegat = delegat;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The same buffer is filled and passed on every event, so the delegate sees it overwritten
		// by the next one.
		SensorManager.getRotationMatrixFromVector(macierz, event.values);
		delegat.onRotationUpdate(macierz);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy below MEDIUM from whatever sensor this listener is registered for counts as
		// low.
		if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
			delegat.onAccuracy();
	}
}
