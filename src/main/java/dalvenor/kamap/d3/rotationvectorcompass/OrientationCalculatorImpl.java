/*
 * Turns a rotation matrix into azimuth, pitch and roll in degrees that follow the screen. The
 * device axes are first remapped for the display rotation, then the angles are read from the
 * remapped matrix. The scratch arrays are fields reused on every call.
 */
package dalvenor.kamap.d3.rotationvectorcompass;

import android.hardware.SensorManager;
import android.view.Surface;

public class OrientationCalculatorImpl implements OrientationCalculator {
	private final float[] przemapowana = new float[16];
	private final float[] katy = new float[3];

	@Override
	public void getOrientation(Matrix4 rotationMatrix, int displayRotation, float[] out) {
		// ROTATION_0 and any unlisted value keep the unremapped axes.
		int osX = SensorManager.AXIS_X, osY = SensorManager.AXIS_Y;
		switch (displayRotation) {
		case Surface.ROTATION_90:
			osX = SensorManager.AXIS_Y;
			osY = SensorManager.AXIS_MINUS_X;
			break;
		case Surface.ROTATION_180:
			osX = SensorManager.AXIS_MINUS_X;
			osY = SensorManager.AXIS_MINUS_Y;
			break;
		case Surface.ROTATION_270:
			osX = SensorManager.AXIS_MINUS_Y;
			osY = SensorManager.AXIS_X;
			break;
		}
		SensorManager.remapCoordinateSystem(rotationMatrix.matrix, osX, osY, przemapowana);
		SensorManager.getOrientation(przemapowana, katy);
		// The raw azimuth runs from -180 to 180 degrees; adding 360 and taking the remainder maps
		// -90 to 270 and 45 to 45.
		out[0] = (float) ((Math.toDegrees(katy[0]) + 360) % 360);
		out[1] = (float) Math.toDegrees(katy[1]);
		out[2] = (float) Math.toDegrees(katy[2]);
	}
}
