package dalvenor.kamap.d3.rotationvectorcompass;

/**
 * Wylicza katy orientacji (w stopniach) z macierzy obrotu, z uwzglednieniem obrotu ekranu.
 */
public interface OrientationCalculator {
	/** out[0] = azymut 0..360, out[1] = pochylenie, out[2] = przechylenie */
	void getOrientation(Matrix4 rotationMatrix, int displayRotation, float[] out);
}
