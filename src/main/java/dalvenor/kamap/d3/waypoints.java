/*
 * Keeps waypoints in map coordinates, each with a terrain altitude looked up at its scaled
 * position, and draws them all with one shared four-sided yellow and black marker. setMapScale
 * must come before addWaypoint, because the altitude lookup multiplies by mapScale.
 */
package dalvenor.kamap.d3;

import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class waypoints {
	/*
	 * Powiekszone wartosci x (od lewngo brzegu do prawego) oraz y 
	 * (od dolnego brzegu mapy do gornego)
	 */ 
	
	float areaMinX, areaMaxX;
	float areaMinY, areaMaxY;

	cylinder marker;
	float mapScale;
	
	List<point> points = new Vector<point>();

	public void addWaypoint( float x,  float y, float[] terrain ) {
		points.add( new point(x, y, marker.searchAltitude(terrain, x*mapScale, y*mapScale) ) );
	}
	
	class point {
		float mapX, mapY, altitude;
	
		public point( float x, float y, float al ) { 
			mapX=x; 
			mapY=y;
			altitude = al;
		}
	}
	
	public waypoints( float bottomRad,
						float topRad, float height ) {
		marker = new cylinder( bottomRad, topRad, height, 4 );
		marker.setStartColor(new float[]{1.0f, 1.0f, 0.0f, 1.0f});
		marker.setEndColor(new float[]{0.0f, 0.0f, 0.0f, 1.0f});
	}
	
	public void setMapScale( float f ) {
		mapScale= f;
	}
	
	public void setScale( float f ) {
		marker.setScale(f);
	}
	
	public void setTerrainArea( float minX, float maxX,
								float minY, float maxY ) {
		areaMinX=minX; areaMaxX=maxX;
		areaMinY=minY; areaMaxY = maxY;
	}
	
	public void draw( GL10 gl ) {
		for( point p : points ) { 
			// The bounds are strict and are compared on unscaled map coordinates, while the marker
			// is placed at the scaled ones.
			if( p.mapX > areaMinX && p.mapX < areaMaxX &&
				p.mapY > areaMinY && p.mapY < areaMaxY ) {
				// The shared marker is moved for each point, which also resets its height to this
				// point's altitude.
				marker.setPositionAndBase(p.mapX*mapScale,p.mapY*mapScale, p.altitude);
				marker.draw(gl);
			}
		}
		
	}
	

}
