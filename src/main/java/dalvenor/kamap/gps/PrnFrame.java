/*
 * Defines a binary frame holding a timestamp and a list of satellite PRNs: a long time, an int
 * count, then count ints. Both writers emit this layout and the constructor reads it back. For
 * example, two PRNs take 8 + 4 + 2×4 = 20 bytes.
 */
package dalvenor.kamap.gps;

import android.location.GpsSatellite;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrnFrame {
	private final int[] prns;
	private final long time;

	public PrnFrame( DataInput input ) throws IOException {
		time = input.readLong();
		int count = input.readInt();
		// A negative count read from corrupt input makes the array allocation throw
		// NegativeArraySizeException.
		prns = new int[count];

		for ( int i = 0; i < count; ++i ) {
			prns[i] = input.readInt();
		}
	}

	public static void writePrnFrame( DataOutput out, ArrayList<SatelliteInfo> prns, long time1 )
			throws IOException {
		out.writeLong( time1 );
		out.writeInt( prns.size() );
		Iterator<SatelliteInfo> iterator = prns.iterator();

		while ( iterator.hasNext() ) {
			SatelliteInfo ii = iterator.next();
			out.writeInt( ii.getPrn() );
		}

	}


	public static void writePrnFrame( DataOutput out, List<GpsSatellite> prns, long time1 )
			throws IOException {
		out.writeLong( time1 );
		out.writeInt( prns.size() );
		Iterator<GpsSatellite> iterator = prns.iterator();

		while ( iterator.hasNext() ) {
			GpsSatellite ii = iterator.next();
			out.writeInt( ii.getPrn() );
		}

	}


	/**
	 * Returns the internal array itself, so changes by the caller alter this frame.
	 */
	public int[] getPrns() {
		return prns;
	}

	public long getTime() {
		return time;
	}
}
