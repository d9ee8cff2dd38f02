package dalvenor.kamap.gps;

/**
 * One satellite read back from a frame (see PrnFrame.writePrnFrame).
 */
public class SatelliteInfo {
	private final int prn;

	public SatelliteInfo(int prn) {
		this.prn = prn;
	}

	public int getPrn() {
		return prn;
	}
}
