package dalvenor.kamap.gps;

import android.location.GpsSatellite;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * One snapshot of the satellite signals, in DataOutput big-endian order like PrnFrame: long time,
 * boolean fix, then (with a fix) double latitude, longitude, altitude and float accuracy, then int
 * count and per satellite int prn, float snr, azimuth, elevation and boolean usedInFix.
 */
public class SnrFrame {

	public static byte[] marshalSnrChangeFrame(List<GpsSatellite> sats, Location loc, long time) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeLong(time);
			out.writeBoolean(loc != null);
			if (loc != null) {
				out.writeDouble(loc.getLatitude());
				out.writeDouble(loc.getLongitude());
				out.writeDouble(loc.getAltitude());
				out.writeFloat(loc.getAccuracy());
			}
			out.writeInt(sats.size());
			for (GpsSatellite s : sats) {
				out.writeInt(s.getPrn());
				out.writeFloat(s.getSnr());
				out.writeFloat(s.getAzimuth());
				out.writeFloat(s.getElevation());
				out.writeBoolean(s.usedInFix());
			}
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}
}
