/*
 * Pinch listener for MyGlSurfaceView: each scale step's factor goes straight to the renderer's
 * scaleZoom. The start of a pinch clears the camera's moveStarted flag, so a one-finger drag in
 * progress stops moving the camera until a new touch-down.
 */
package dalvenor.kamap.d3;

import android.view.ScaleGestureDetector;

 class GestureListener implements ScaleGestureDetector.OnScaleGestureListener {
     MyGlSurfaceView surfaceView;
     boolean scaleInProgress = false;
     float scaleStartFactor;
     public GestureListener(MyGlSurfaceView surfaceView) {
         super();
         this.surfaceView = surfaceView;
     }
     @Override
     public boolean onScale(ScaleGestureDetector detector) {
         surfaceView.renderer.scaleZoom(detector.getScaleFactor());
         return true;
     }
     @Override
     public boolean onScaleBegin(ScaleGestureDetector detector) {
         surfaceView.renderer.cam.moveStarted = false;
         scaleStartFactor = 1;
         return true;
     }
     @Override
     public void onScaleEnd(ScaleGestureDetector detector) {
         scaleInProgress = false;
     }
 }
