/*
 * OpenGL view of the 3D terrain. The constructor builds an EngineRenderer from the elevation data,
 * the zoom level held in c_Opcje and the view radius and mesh density strings in D3Activity, then
 * installs the renderer and a pinch detector. Touches go first to the pinch detector; only when no
 * pinch is in progress do touch-down and move drive the renderer's camera.
 */
package dalvenor.kamap.d3;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import dalvenor.kamap_pro.c_Opcje;

	public class MyGlSurfaceView extends GLSurfaceView
	  {
		public EngineRenderer renderer = null;
		ScaleGestureDetector scaleDetector;
		int zoomLevel = 1;
		int defaultZoom = 5;
		boolean texturesEnabled = true;
		boolean autoRotateEnabled = true;

		public MyGlSurfaceView(Context context, c_wysokosci c_wysokosci)
		{	
			super(context);
			// Any failure here is swallowed, and fields assigned after the failing call keep their
			// defaults.
			try {
				Log.i(null,"MyGlSurfaceView: MyGlSurfaceView (constructor)");
				if (c_Opcje.widok3Daktywny ==true) {
					// The stored 3D zoom replaces the default of 1 only while the 3D view is
					// flagged active.
					zoomLevel = c_Opcje.numerPowiekszenia3D;
				}
				renderer = new EngineRenderer(context,c_wysokosci);
				renderer.setTexEnabled(texturesEnabled);
				renderer.setLightEnabled(autoRotateEnabled);
				renderer.setZoomLevel(zoomLevel);
				// The map centre takes c_Opcje's position for x and y, with a fixed z of 0.004.
				float[] mapCenter = {c_Opcje.pozycja_m_x,c_Opcje.pozycja_m_y, 0.004f};
				renderer.setMapCenter(mapCenter);
				try {
					renderer.setViewRadius(Integer.valueOf(D3Activity.vDistanceValue));
				} catch (NumberFormatException e) {
					// a non-numeric stored value leaves the renderer's own view radius
				}
				try {
					renderer.setStepMode(Integer.valueOf(D3Activity.meshDensity));
				} catch (NumberFormatException e) {
					// a non-numeric stored value leaves the renderer's own step mode
				}
				setRenderer(renderer);
				Log.i(null,"MyGlSurfaceView: setRenderer(renderer);");
				GestureListener listener = new GestureListener(this);
				scaleDetector = new ScaleGestureDetector(context, listener);
				Log.i(null,"MyGlSurfaceView:  MyGlSurfaceView (constructor) PASS OK!");
			} catch (Throwable e) {
				// initialisation errors are ignored
			}
		}

		public boolean onTouchEvent(android.view.MotionEvent event) {
			// Input reaches the camera only once the camera exists and the renderer allows input.
			// Either way the event is consumed, since the method returns true.
			if (renderer.cam != null && renderer.inputReadAllowed) {
				scaleDetector.onTouchEvent(event);

				if (!scaleDetector.isInProgress()) {
					switch (event.getAction()) {					
					case MotionEvent.ACTION_DOWN:
						renderer.cam.moveStarted = true;
						renderer.cam.StartMove(event.getX(), event.getY());
						break;

					case MotionEvent.ACTION_MOVE:
						// moveStarted is set on touch-down and cleared when a pinch begins, so
						// after a pinch, moves are ignored until the next touch-down.
						if (renderer.cam.moveStarted) {
							renderer.cam.Move(event.getX(), event.getY());
						}
						break;

					case MotionEvent.ACTION_UP:

						break;
					}
				}
				
	
			}
            
			return true;
		}

		public void setZoomLevel(int zoomLevel) {
			if (renderer != null) {
				renderer.setZoomLevel(zoomLevel);
			}
		}
	}
