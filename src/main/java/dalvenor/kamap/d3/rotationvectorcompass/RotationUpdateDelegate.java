package dalvenor.kamap.d3.rotationvectorcompass;

/**
 * Odbiorca odczytow orientacji: nowa macierz obrotu (4x4, 16 wartosci) z czujnikow
 * oraz sygnal niskiej dokladnosci kompasu (potrzebna kalibracja).
 */
public interface RotationUpdateDelegate {
	void onRotationUpdate(float[] newMatrix);

	void onAccuracy();
}
