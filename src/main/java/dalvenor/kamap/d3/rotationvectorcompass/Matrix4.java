package dalvenor.kamap.d3.rotationvectorcompass;

/**
 * Macierz 4x4 (16 wartosci wierszami, jak w SensorManager.getRotationMatrix).
 */
public class Matrix4 {
	public final float[] matrix = new float[16];

	public Matrix4() {
		matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1;
	}

	public void set(float[] m) {
		System.arraycopy(m, 0, matrix, 0, Math.min(m.length, 16));
	}
}
