/*
 * Computes a path's total distance and elapsed time once, at construction, through c_komputer and
 * serves them in the requested units. It also gives average speed and an hours, minutes and
 * seconds split. Distance is kept in meters and duration in whole seconds; the getters convert on
 * each call.
 */
package dalvenor.kamap.spolecznosciowe;

import android.content.Context;

import dalvenor.kamap.sciezka.c_komputer;
import dalvenor.kamap.sciezka.c_sciezka;

public class PathStats {
	private double baseDistanceMeters;
	private int baseDurationSeconds;
	
	public static final String UNIT_S = "s";
	public static final String UNIT_M = "m";
	public static final String UNIT_H = "h";
	
	public static final String UNIT_KM= "km";
	
	public static final String UNIT_MS = "m/s";

	
	public PathStats (Context context, c_sciezka sciezka)
	{
		c_komputer komputer = new c_komputer(context, sciezka);
		komputer.licz_dlugosc();
		baseDistanceMeters = komputer.cala_odleglosc;
		// The time difference is cast to int, made non-negative with Math.abs and divided by 1000
		// into whole seconds, truncating.
		baseDurationSeconds = Math.abs((int)(komputer.czas_koncza - komputer.czas_poczatku))/1000;
	}
	
	/**
	 * Combines any accepted distance and time units, for example ("km","m") gives kilometers per
	 * minute. A zero duration returns 0 instead of dividing.
	 */
	public double getAverageSpeed(String unitDistance, String unitTime)
	{
		double averageSpeed=0;
		
		double time=getDuration(unitTime);
		
		if (time > 0)
			averageSpeed = getDistance(unitDistance)/time;
		
		return averageSpeed;
	}
	
	/**
	 * Here "m" means meters. The unit is matched case-insensitively, and anything other than "km"
	 * or "m" throws.
	 */
	public double getDistance(String unit)
	{
		double result=0;
		
		unit=unit.toLowerCase();
		
		if (unit.equals(UNIT_KM))
			result = baseDistanceMeters/1000;
		else if (unit.equals(UNIT_M))
			result = baseDistanceMeters;
		else
			throw new IllegalArgumentException();
		
		return result;
	}
	
	/**
	 * Accepts only "s" and "m" (minutes), case-insensitively. Minutes use integer division, so 125
	 * s gives 2.
	 */
	public double getDuration(String unit)
	{
		double czas = 0;
		unit=unit.toLowerCase();
		if (unit.equals(UNIT_S))
			czas=baseDurationSeconds;
		else if (unit.equals(UNIT_M))
			czas=baseDurationSeconds/60;
		else
			throw new IllegalArgumentException();
		
		return czas;
	}
	
	public int getDurationHoursPart()
	{
		return baseDurationSeconds/3600;
	}
	
	public int getDurationMinutesPart()
	{
		return (baseDurationSeconds-getDurationHoursPart()*3600)/60;
	}
	
	public int getDurationSecondsPart()
	{
		// The three parts split baseDurationSeconds: 3725 s gives 1 h, 2 min and 5 s.
		return baseDurationSeconds-getDurationHoursPart()*3600-getDurationMinutesPart()*60;
	}
	
}
