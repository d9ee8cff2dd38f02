/*
 * Builds and draws a textured 3D terrain view of a tiled map with the OpenGL ES 1.x fixed
 * pipeline, driven by the GLSurfaceView callbacks. onSurfaceCreated sets up GL state, loads the
 * map into mapData, finds the largest usable texture size, places the camera and calls
 * actualizeTerrain once. Each onDrawFrame rebuilds the terrain when the camera reports movement or
 * setZoomLevel has left a pending refresh, then draws the sphere, terrain, route flags, waypoints
 * and position marker. actualizeTerrain picks a tile window around the camera, sizes the texture,
 * builds a single triangle strip from heightSource samples and paints 80-pixel tiles plus the GPS
 * path into an RGB buffer that is uploaded as the terrain texture. rendererGoingOut and released
 * are shared by every stage: failures set the first, and the next frame runs goOutRenderer or
 * closeRenderer, which the second limits to one run.
 */
package dalvenor.kamap.d3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap_pro.c_Opcje;

// ============================================================
// EngineRenderer - Renderer sceny 3D (OpenGL ES)
// Tworzy teren 3D z mapy
// ============================================================

public class EngineRenderer implements GLSurfaceView.Renderer {

	/**
	 * Used only to start the follow-up activity on teardown, and cast to D3Activity in
	 * closeRenderer, so it must be that activity.
	 */
	Context context;

	// ========== PAMIĘĆ I BUFORY OPENGL ==========
	int[] textureIds;
	/**
	 * Vertex positions as x,y,z triples written by buildTerrainBuffers; normals has the same
	 * length with one normal per vertex, and texCoords holds one u,v pair per vertex;
	 * setTerrainArea allocates all three.
	 */
	float[] vertices;
	float[] normals;
	float[] texCoords;
	/**
	 * Direct, native-order copies of the three arrays handed to glVertexPointer and friends; the
	 * ByteBuffers are kept so the next rebuild or teardown can drop them.
	 */
	FloatBuffer vertexBuffer;
	FloatBuffer normalBuffer;
	FloatBuffer texCoordBuffer;
	ByteBuffer vertexBytes;
	ByteBuffer normalBytes;
	ByteBuffer texCoordBytes;
	/**
	 * Counts floats written into vertices, not vertices; drawTerrain divides it by 3 to get the
	 * strip length.
	 */
	int vertexCount;

	// ========== KAMERA I WYMIARY EKRANU ==========
	public Camera cam = null;
	/**
	 * Set in onSurfaceChanged and reused by the projection that onDrawFrame rebuilds on every
	 * frame.
	 */
	float aspectRatio;

	// ========== ROZMIARY MAPY KAFELKOWEJ ==========
	// 1 kafelek = 80px
	int mapRows; // liczba wierszy kafelków
	/**
	 * Grid size and image size of the current zoom level, copied from
	 * mapData.powiekszenia[zoomLevel] at the start of each actualizeTerrain pass.
	 */
	int mapCols; // liczba kolumn kafelków
	long mapWidthPx; // szerokość mapy w pikselach
	long mapHeightPx; // wysokość mapy w pikselach

	// ========== OBSZAR WIDOKU I TERENU ==========
	int viewMinCol; // kolumna startowa kafelków
	/**
	 * Inclusive tile window counted from the top of the map; actualizeTerrain clamps it to the
	 * grid when the camera is near an edge.
	 */
	int viewMaxCol; // kolumna końcowa kafelków
	int viewMinRow; // wiersz startowy kafelków
	int viewMaxRow; // wiersz końcowy kafelków
	/**
	 * Visible area as fractions of mapWidthPx for both axes (Y is divided by the width too), so it
	 * can be compared directly with GPS, waypoint and path coordinates in the same units.
	 */
	float terrainMinX; // zakres widocznego terenu (względem rozmiaru mapy)
	float terrainMaxX;
	float terrainMinY;
	float terrainMaxY;
	/**
	 * Set only through setViewRadius; it stays 0 until then, which shrinks the window to the
	 * single tile under the camera.
	 */
	float viewRadiusTiles; // promień widoku w kafelkach
	float rowColRatio; // stosunek wierszy do kolumn

	// ========== TEKSTURY ==========
	int texSize; // rozmiar tekstury w pikselach
	/**
	 * texSize is the larger of texWidth and texHeight and decides which square texture from
	 * texSizes must hold the window.
	 */
	int texWidth; // szerokość tekstury
	int texHeight; // wysokość tekstury
	/**
	 * Index into texSizes of the largest texture the device accepts, found in onSurfaceCreated
	 * from GL_MAX_TEXTURE_SIZE.
	 */
	int maxTexLevel; // maksymalny poziom tekstury
	int texLevel; // aktualny poziom tekstury (0=512, 1=1024, ...)
	int[] texSizes = { 512, 1024, 2048, 4096 };
	/**
	 * Fraction of the square texture that the map window covers; texture coordinates are
	 * multiplied by it so the unused part is never sampled.
	 */
	float texScaleX; // skala tekstury dla UV
	float texScaleY;
	/**
	 * One-element arrays used as out parameters: szukaj_polozenia writes the index range of height
	 * samples, and zwroc_wysokosc writes one sample position into heightX/Y/Z.
	 */
	int[] minIdxCol = { 0 }; // zakres indeksów siatki wysokości dla terenu
	int[] maxIdxCol = { 0 };
	int[] minIdxRow = { 0 };
	int[] maxIdxRow = { 0 };
	float[] heightX = { 0.0f }; // współrzędne punktu zwracane przez źródło wysokości
	float[] heightY = { 0.0f };
	float[] heightZ = { 0.0f };

	// ========== MAPA W PAMIĘCI ==========
	c_mapa_data mapData = new c_mapa_data();
	/**
	 * pixelBytes is the RGB texture image, 3 bytes per pixel of a square side texSizes[texLevel];
	 * at 1024 that is 1024*1024*3 = 3,145,728 bytes.
	 */
	Bitmap mapBitmap = null;
	byte[] pixelBytes = null;
	/**
	 * Wraps pixelBytes, so path lines drawn later into the byte array are seen when refreshTexture
	 * uploads texBuffer again.
	 */
	ByteBuffer texBuffer = null;
	/**
	 * Set by setZoomLevel and read-and-cleared by consumeRefreshFlag in onDrawFrame, which then
	 * rebuilds the terrain and starts the zoom animation.
	 */
	boolean pendingRefresh = false; // sygnalizuje zmianę poziomu powiększenia
	/**
	 * Compared with texLevel in buildBitmap; a mismatch forces a new pixel array of the new size,
	 * and -1 makes the first build allocate.
	 */
	int bitmapLevel = -1; // poziom do którego bitmapa jest zainicjalizowana

	// ========== GPS ==========
	double[] gpsPosX = new double[1];
	double[] gpsPosY = new double[1];
	int pathSize; // aktualna liczba punktow sciezki
	/**
	 * Last path end position in texture pixels; hasPathMoved updates it only when the end has
	 * moved 3 pixels or more.
	 */
	int lastPathX, lastPathY; // pozycja sciezki porownywana w hasPathMoved (pixelX, pixelY)
	double gpsLatitude;
	double gpsLongitude;

	/**
	 * Source of height samples: it maps the terrain bounds to an index range and returns one x,y,z
	 * point per grid index.
	 */
	c_wysokosci heightSource;
	public boolean can_play = true;

	// ========== GETTER ==========
	public int getZoomLevel() {
		// zoomLevel can be raised by actualizeTerrain beyond what setZoomLevel set, so this
		// returns the level actually rendered.
		return zoomLevel;
	}

	// ========== STAŁE KONFIGURACYJNE ==========
	float viewDistance = 700.0f; // odległość kamery (widok 3D)
	float mapScale = viewDistance; // skala mapy (z view distance)
	/**
	 * Scales x and y of the projection in onDrawFrame; scaleZoom keeps it within
	 * minZoomFactor..maxZoomFactor.
	 */
	float zoomFactor = 0.9f; // współczynnik powiększenia
	float maxZoomFactor = 1.9f;
	float minZoomFactor = 0.4f;
	float moveStep = 0.015f;

	// ========== STAN GRAFICZNY ==========
	float averageHeight = 10.0f; // średnia wysokość terenu
	/**
	 * Scratch reference shared by drawPath's loops for the point being converted to texture
	 * pixels.
	 */
	c_sciezka.punkt_sciezki currentPt;
	Sphere sphere;

	flag startFlag;
	flag endFlag;
	cylinder markerCylinder = null;
	flag markerFlag = null;
	waypoints waypointLayer;

	// ========== USTAWIENIA WIDOKU ==========
	boolean texEnabled = true;
	boolean lightEnabled = true;
	int zoomLevel = 0; // aktualny poziom powiększenia (0-5)
	int prevZoomLevel = 0; // poprzedni poziom powiększenia


	// ========== STAŁE MAPOWANIA KROKÓW ==========
	// kroki siatki wierzchołków terenu dla poszczególnych poziomów powiększenia
	static float penWidthBase = 2.0f;
	/**
	 * stepSize is the stride in height-sample indices used for the grid at the current zoom level;
	 * stepTable is one of the three tables below, chosen by stepMode in onSurfaceCreated. With
	 * defaultSteps at zoom level 4 only every 12th sample is used.
	 */
	int stepSize = 1;
	int[] defaultSteps = { 1, 2, 2, 6, 12, 20 };
	int[] altSteps = { 1, 1, 2, 2, 3, 5 };
	int[] fineSteps = { 1, 1, 1, 1, 2, 2 };
	int[] stepTable = defaultSteps;
	int stepMode = 0;

	// ========== SPARE ==========
	float spareOffsetH = 0.0f;
	float spareOffsetI = 0.0f;
	float spareOffsetJ = 0.0f;
	float spareOffsetK = 0.0f;
	/**
	 * Set in actualizeTerrain to heightFactor * zoomHeightScales[zoomLevel] and multiplied into
	 * every vertex z; at level 3 with factor 0.015 it is 0.015 * 1.5 = 0.0225.
	 */
	float heightScale = 0.0f;
	float spareScale = 0.0f;

	// ========== STAŁE SKAL ==========
	float heightFactor = 0.015f;
	/**
	 * Per-zoom-level tables indexed by zoomLevel 0..5; the tables with seven entries are read only
	 * at indexes up to 5.
	 */
	float[] zoomHeightScales = { 1.0f, 1.1f, 1.2f, 1.5f, 1.6f, 1.6f }; // skala wysokości do poziomu powiększenia
	float[] zoomMoveDivs = { 1.6f, 1.4f, 1.2f, 1.1f, 0.7f, 0.6f, 0.0f }; // współczynnik prędkości kamery
	float[] zoomRotateModifs = { 2f, 2f, 2f, 2f, 2f, 2f, 2f }; // modyfikator rotacji kamery
	/**
	 * Camera radius per zoom level; updateZoomAnimation moves the radius between two of these
	 * values over about 30 frames.
	 */
	static float[] radiusByZoom = { 0.10f, 0.19f, 0.29f, 0.40f, 0.7f, 1.1f }; // promień widoku kamery
	float[] sphereScales = { 1.2f, 1.3f, 1.4f, 1.5f, 2.2f, 3.1f }; // skala kuli
	float[] podbicieFactors = { 0.015f, 0.02f, 0.028f }; // poziomy podbicia wysokości

	/**
	 * Pen scales for the two path colours; drawPath multiplies them by penWidthBase and truncates,
	 * so 2.0 * 0.5 gives a pen size of 1.
	 */
	static float[] routePenScales = { 0.9f, 0.9f, 0.9f, 0.8f, 0.5f, 0.5f };
	static float[] pathPenScales = { 0.9f, 0.9f, 0.9f, 0.8f, 0.5f, 0.5f };
	/**
	 * Line width for the path strokes, pathWidthBase times the zoom entry; at level 3 that is 20 *
	 * 0.4 = 8.
	 */
	static float pathWidthBase = 20.0f;
	static float[] pathWidthScales = { 1.0f, 0.8f, 0.6f, 0.4f, 0.3f, 0.2f };
	static float[] flagScales = { 0.8f, 1.0f, 1.3f, 1.4f, 2.2f, 3.3f, 4.4f };


	// ========== KOLORY I OŚWIETLENIE ==========
	float[] ambientDim = { 0.4f, 0.4f, 0.4f, 1.0f };
	float[] ambientMedium = { 0.7f, 0.7f, 0.7f, 1.0f };
	float[] ambientBright = { 1.0f, 1.0f, 1.0f, 1.0f };
	float[] ambientCurrent = ambientDim;
	float[] diffuseColor = { 0.9f, 0.9f, 0.9f, 1.0f };
	float[] lightPosition = { 4000.0f, 1000.0f, 3000.0f, 1.0f };

	// ========== MGŁA ==========
	float[] fogColor = { 0.5f, 0.5f, 0.5f, 1 };
	float fogDensity = 0.005f;
	float fogStart = 50;
	float fogEnd = 140;
	int fogMode = GLES10.GL_LINEAR;

	// ========== ANIMACJA POWIĘKSZENIA ==========
	boolean zoomAnimating = false;
	/**
	 * zoomOffset grows by zoomStep each frame while zoomAnimating is true; onDrawFrame sets both
	 * when a zoom refresh is consumed.
	 */
	float zoomOffset = 0;
	float zoomStep = 0;

	// ========== KAMERA ==========
	float[] cameraPos;
	/**
	 * Initial look-at point in map fractions; it is also the GPS fallback position and the sphere
	 * origin.
	 */
	float[] mapCenter = { 0.5f, 0.4f, 0.03f };
	float[] cameraUp = { 0.0f, 0.0f, 1.0f };
	
	float camAngleXY = 1.5f;
	float camAngleYZ = 0.18f;
	float camMoveStep = 0.04f;

	// ========== POMOCE ==========
	public boolean inputReadAllowed = false;
	/**
	 * Cleared at the start of actualizeTerrain and set again when the rebuild finishes, so input
	 * is read only while the terrain data is consistent.
	 */
	Canvas canvas = null;
	Paint paintA = null;
	Paint paintB = null;

	// ========== PAUZA MIĘDZY ODŚWIEŻENIAMI ŚCIEŻKI ==========
	byte PAUSE_FRAMES = 120;
	byte pauseCounter = PAUSE_FRAMES;
	/**
	 * Set on out-of-memory, on a window too large even for the highest zoom level, or on a failed
	 * map load; onDrawFrame then hands over to goOutRenderer.
	 */
	public boolean rendererGoingOut = false;

	// ========== KOMUNIKATY TOAST ==========
	android.widget.Toast initToast;
	/**
	 * Built once here so any method can call show() without creating a new toast.
	 */
	android.widget.Toast loadingToast;
	android.widget.Toast memoryToast;
	android.widget.Toast maxSizeToast;
	android.widget.Toast minSizeToast;
	android.widget.Toast orientationToast;

	// zmienna do śledzenia stanu - czy zwolniono zasoby
	boolean released;

	/**
	 * Terrain arrays stay null until setTerrainArea runs, so drawTerrain draws nothing before the
	 * first rebuild; the toasts use c_Opcje.context rather than the context argument.
	 */
	public EngineRenderer(final Context context, c_wysokosci we_wysokosci) {
		Log.i(null, "MyGlRenderer: MyGlRenderer (constructor)");
		this.context = context;
		vertices = null;
		normals = null;
		texCoords = null;
		heightSource = we_wysokosci;
		released = false;

		initToast = Toast.makeText(c_Opcje.context, dalvenor.seemap.R.string.d3_act_inicjowanie, Toast.LENGTH_LONG);
		loadingToast = Toast.makeText(c_Opcje.context, dalvenor.seemap.R.string.d3_act_ladowanie_obszaru, Toast.LENGTH_SHORT);
		memoryToast = Toast.makeText(c_Opcje.context, dalvenor.seemap.R.string.d3_act_brak_pamieci, Toast.LENGTH_LONG);
		maxSizeToast = Toast.makeText(c_Opcje.context, dalvenor.seemap.R.string.d3_act_maksymalny_rozmiar_mapy, Toast.LENGTH_SHORT);
		minSizeToast = Toast.makeText(c_Opcje.context, dalvenor.seemap.R.string.d3_act_minimalny_rozmiar_mapy, Toast.LENGTH_SHORT);
		orientationToast = Toast.makeText(c_Opcje.context, "Zmiana orientacji widoku - proszę czekać", Toast.LENGTH_SHORT);
	}

	
	// ========== OŚWIETLENIE ==========

	private void setLighting(GL10 gl) {
		// A value outside 0..2 keeps the previous ambient colour, which starts as ambientDim.
		switch (Integer.valueOf(D3Activity.ambientLightValue)) {
		case 0:
			ambientCurrent = ambientDim;
			break;
		case 1:
			ambientCurrent = ambientMedium;
			break;
		case 2:
			ambientCurrent = ambientBright;
			break;
		}
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glLightfv(GLES10.GL_LIGHT0, GLES10.GL_AMBIENT, ambientCurrent, 0);
		gl.glLightfv(GLES10.GL_LIGHT0, GLES10.GL_DIFFUSE, diffuseColor, 0);
		gl.glLightfv(GLES10.GL_LIGHT0, GLES10.GL_POSITION, lightPosition, 0);
		gl.glEnable(GLES10.GL_LIGHT0);
		gl.glEnable(GL10.GL_LIGHTING);
	}
	
	/**
	 * posMarkerValue 0 builds only the flag and 1 builds only the cylinder; every other marker
	 * method tests the same value, so it touches only the object created here.
	 */
	void createMarker() {
		if (Integer.valueOf(D3Activity.posMarkerValue)==0) {
			markerFlag = new flag(0.16f, 6, 1.6f, 2.2f, flag.MAIN);
			float[] CurrColor = { 1.0f, 0.8f, 0.2f, 1.0f };

			markerFlag.setColor(CurrColor);
		}
		
		if (Integer.valueOf(D3Activity.posMarkerValue)==1) {
			markerCylinder = new cylinder(0.1f, 1f, 4f, 16);

			float[] CurrColor = { 1.0f, 0.8f, 0.2f, 1.0f };
			markerCylinder.setEndColor(CurrColor);
		}
	}
	

	// ========== ZMIANA POWIĘKSZENIA ==========
	void scaleZoom(float factor) {
		// Multiplicative, then clamped: 0.9 * 1.5 = 1.35, and a second 1.5 gives 2.025, which is
		// cut to 1.9.
		zoomFactor = zoomFactor * factor;
		if (zoomFactor > maxZoomFactor) {
			zoomFactor = maxZoomFactor;
		}
		if (zoomFactor < minZoomFactor) {			
			zoomFactor = minZoomFactor;
		}
	}

	// ========== USTAWIENIE PROMIENIA WIDOKU (w kafelkach) ==========
	void setViewRadius(int value) {
		viewRadiusTiles = value;
	}

	// ========== WYPEŁNIANIE BITMAPY PIKSELAMI MAPY ==========
	void buildBitmap(int minX, int maxX, int minY, int maxY, GL10 gl) {
		// Fills pixelBytes with the palette colours of tiles minX..maxX and minY..maxY (rows
		// counted from the bottom) and then paints path and route over them; an out-of-memory
		// error here ends the 3D view through rendererGoingOut, leaving pixelBytes null.
		Log.i("METHODS", "MyGlRenderer: buildBitmapV2 - BEGIN");
		if (rendererGoingOut) {
			pixelBytes = null;
			return;
		} else {
			// realokacja bufora pikseli po zmianie rozmiaru tekstury
			if (bitmapLevel != texLevel) {
				// Recording the level before allocating means a failed allocation does not trigger
				// another attempt; rendererGoingOut ends the view anyway.
				bitmapLevel = texLevel;
				Log.i("REALLOCBITMAP", "Bitmap Reallocation !");
				pixelBytes = null;
				System.gc();
				Log.i("METHODS", "MyGlRenderer: Allokacja oamieci");
				Log.i("MEMORY",
						"MEM info - memory used by app: " + ((Runtime.getRuntime().totalMemory() / 1024.00f) / 1024));
				Log.i("MEMORY",
						"MEM info - JVM memory limit : " + ((Runtime.getRuntime().maxMemory() / 1024.00f) / 1024));
				try {
					// Square buffer of the chosen size, 3 bytes per pixel; the map window occupies
					// only its first texWidth columns and texHeight rows.
					pixelBytes = new byte[texSizes[texLevel] * texSizes[texLevel] * 3];
				} catch (final OutOfMemoryError e) {
					rendererGoingOut = true;
					return ;
				}
			}
		}
		
		// kopiowanie kafelków mapy (80x80 px) do bufora tekstury RGB
		Log.i("METHODS", "MyGlRenderer: Ustawianie pixeli");
		byte r, g, b;
		int pixelPosition;
		if (pixelBytes != null) {
			for (int tileY = minY; tileY <= maxY; ++tileY) {
				for (int tileX = minX; tileX <= maxX; ++tileX) {			
					// On failure (-1) the pixels below are still copied from whatever
					// powierzchnia holds.
					mapData.zwroc_kwadrat(tileX, tileY, zoomLevel);
					// Tile maxY lands in texture rows 0..79 and each tile's rows are written in
					// reverse, so memory row order runs from the bottom of the map upward. Example
					// at side 1024: tileY = maxY, py = 0, tileX = minX, px = 0 gives row 79,
					// offset 79 * 1024 * 3 = 242,688.
					for (int py = 0; py < 80; ++py) {
						for (int px = 0; px < 80; ++px) {
							// wiersze kafelka zapisywane od dołu
							pixelPosition = ((79 - py + (maxY - tileY) * 80) * texSizes[texLevel] * 3) + ((((tileX - minX) * 80) + px) * 3);
							// powierzchnia is read as [column][row] and each palette component is
							// narrowed to a byte, so values above 127 wrap to negatives as GL
							// unsigned bytes expect.
							r = (byte) mapData.paleta[mapData.powierzchnia[px][py]][0];
							g = (byte) mapData.paleta[mapData.powierzchnia[px][py]][1];
							b = (byte) mapData.paleta[mapData.powierzchnia[px][py]][2];

							pixelBytes[pixelPosition + 0] = r;
							pixelBytes[pixelPosition + 1] = g;
							pixelBytes[pixelPosition + 2] = b;
						}

					}

				}
			}
		}

		// RYSOWANIE SCIEZKI I TRASY
		if (c_Opcje.rysuj_sciezke) {
			// Passes penType 1 so the start and end flags are repositioned together with the
			// strokes.
			if (c_Opcje.gpsOpcje.sciezka != null) {
				drawPath(pixelBytes, c_Opcje.gpsOpcje.sciezka, c_Opcje.kolor_sciezki, c_Opcje.rysuj_sciezke, (byte) 1,
						pathPenScales);
			}
			System.gc();
		}
		if (c_Opcje.rysuj_trase) {
			if (c_Opcje.gpsOpcje.trasa != null) {
				drawPath(pixelBytes, c_Opcje.gpsOpcje.trasa, c_Opcje.kolor_trasy, c_Opcje.rysuj_trase, (byte) 1,
						routePenScales);
			}
			System.gc();
		}
		System.gc();
		Log.i("METHODS", "MyGlRenderer: buildBitmapV2 - END");
	}

	/**
	 * The marker is drawn only while the GPS position lies strictly inside the loaded terrain
	 * bounds; elsewhere it would float off the built area.
	 */
	void drawMarker(GL10 gl) {
		
		if ((Integer.valueOf(D3Activity.posMarkerValue) == 0) && (gpsPosX[0]>terrainMinX) && (gpsPosX[0]<terrainMaxX) && (gpsPosY[0]>terrainMinY) && (gpsPosY[0]<terrainMaxY) ) {
			markerFlag.draw(gl);
		}
		if ((Integer.valueOf(D3Activity.posMarkerValue) == 1) && (gpsPosX[0]>terrainMinX) && (gpsPosX[0]<terrainMaxX) && (gpsPosY[0]>terrainMinY) && (gpsPosY[0]<terrainMaxY)) {
			gl.glPushMatrix();
			markerCylinder.draw(gl);
			gl.glPopMatrix();
		}

		
	}

	// ========== PRZEŁĄCZANIE TEKSTUR ==========

	void setTexEnabled(boolean tex) {
		// Read when the terrain is rebuilt and when the surface is created, so a change takes
		// effect on the next rebuild.
		texEnabled = tex;
	}

	// ========== RYSOWANIE ŚCIEŻKI NA BITMAPIE ==========
	// penType == 1 ustawia również flagi początku i końca
	void drawPath(byte[] pixels, final c_sciezka sciezka, int colorScheme, boolean drawEnabled, byte penType,
			float[] penScales) {
		// Draws the path into the square pixel buffer with two pens: the same size for both,
		// colours chosen by colorScheme. Values outside 0..5 give black, since the colour
		// components of Color.TRANSPARENT are all 0.
		Log.i("METHODS", "MyGlRenderer: drawPath");
		int[] rgbColor1 = new int[3];
		int[] rgbColor2 = new int[3];
		if ((drawEnabled) && (sciezka != null)) {
			Log.i("METHODS", "MyGlRenderer: drawPath -> Surface2Draw SET");
			final Surface2Draw surf = new Surface2Draw(pixels, texSizes[texLevel], texSizes[texLevel], 0, 0);
			final int penSize_ = (int) (penWidthBase * penScales[zoomLevel]);
			surf.setPenSize(0, penSize_);
			surf.setPenSize(1, penSize_);
			Log.i("METHODS", "MyGlRenderer: drawPathV2 -> Set pen Color:" + colorScheme);

			if (colorScheme == 0) {
				rgbColor1[0] = Color.red(Color.BLUE);
				rgbColor1[1] = Color.green(Color.BLUE);
				rgbColor1[2] = Color.blue(Color.BLUE);

				rgbColor2[0] = Color.red(Color.BLACK);
				rgbColor2[1] = Color.green(Color.BLACK);
				rgbColor2[2] = Color.blue(Color.BLACK);
			} else if (colorScheme == 1) {
				rgbColor1[0] = Color.red(Color.GREEN);
				rgbColor1[1] = Color.green(Color.GREEN);
				rgbColor1[2] = Color.blue(Color.GREEN);

				rgbColor2[0] = Color.red(Color.BLUE);
				rgbColor2[1] = Color.green(Color.BLUE);
				rgbColor2[2] = Color.blue(Color.BLUE);
			} else if (colorScheme == 2) {
				rgbColor1[0] = Color.red(Color.BLUE);
				rgbColor1[1] = Color.green(Color.BLUE);
				rgbColor1[2] = Color.blue(Color.BLUE);

				rgbColor2[0] = Color.red(Color.RED);
				rgbColor2[1] = Color.green(Color.RED);
				rgbColor2[2] = Color.blue(Color.RED);
			} else if (colorScheme == 3) {
				rgbColor1[0] = Color.red(Color.WHITE);
				rgbColor1[1] = Color.green(Color.WHITE);
				rgbColor1[2] = Color.blue(Color.WHITE);

				rgbColor2[0] = Color.red(Color.GREEN);
				rgbColor2[1] = Color.green(Color.GREEN);
				rgbColor2[2] = Color.blue(Color.GREEN);
			} else if (colorScheme == 4) {
				rgbColor1[0] = Color.red(Color.GREEN);
				rgbColor1[1] = Color.green(Color.GREEN);
				rgbColor1[2] = Color.blue(Color.GREEN);

				rgbColor2[0] = Color.red(Color.BLUE);
				rgbColor2[1] = Color.green(Color.BLUE);
				rgbColor2[2] = Color.blue(Color.BLUE);
			} else if (colorScheme == 5) {
				rgbColor1[0] = Color.red(Color.RED);
				rgbColor1[1] = Color.green(Color.RED);
				rgbColor1[2] = Color.blue(Color.RED);

				rgbColor2[0] = Color.red(Color.RED);
				rgbColor2[1] = Color.green(Color.RED);
				rgbColor2[2] = Color.blue(Color.RED);
			} else {
				rgbColor1[0] = Color.red(Color.TRANSPARENT);
				rgbColor1[1] = Color.green(Color.TRANSPARENT);
				rgbColor1[2] = Color.blue(Color.TRANSPARENT);

				rgbColor2[0] = Color.red(Color.TRANSPARENT);
				rgbColor2[1] = Color.green(Color.TRANSPARENT);
				rgbColor2[2] = Color.blue(Color.TRANSPARENT);
			}

			Log.i("METHODS", "MyGlRenderer: drawPath -> Set pen Color");
			surf.setPenColor(0, rgbColor1);
			surf.setPenColor(1, rgbColor2);

			// A path of a single point draws nothing and leaves the flags where they were.
			if (sciezka.sciezka.size() > 1) {
				// przesunięcie obszaru tekstury względem całej mapy (w pikselach)
				final int pixelColPos = viewMinCol * 80;
				final int pixelRowPos = (mapRows - viewMinRow) * 80;
				currentPt = sciezka.sciezka.get(0);
				int lastX = (int) ((currentPt.polozenie_X * mapWidthPx) - pixelColPos);
				// Y uses mapWidthPx because path coordinates are fractions of the map width on
				// both axes, the same convention as terrainMinY.
				int lastY = (int) (currentPt.polozenie_Y * mapWidthPx - (mapHeightPx - pixelRowPos));
				Log.i("METHODS", "MyGlRenderer->drawPath: FLAGS");

				// FLAGS LOGIC
				if (penType == 1) {
					final c_sciezka.punkt_sciezki startPoint = sciezka.sciezka.get(0);
					final c_sciezka.punkt_sciezki endPoint = sciezka.sciezka.get(sciezka.sciezka.size() - 1);
					// LOGIC FOR START FLAG
					startFlag.setScale(flagScales[zoomLevel]);					
					if ((startPoint.polozenie_X > terrainMinX)&&(startPoint.polozenie_X < terrainMaxX)&&(startPoint.polozenie_Y > terrainMinY)&&(startPoint.polozenie_Y < terrainMaxY)) {
						startFlag.setPositionOnTerrain( (float) startPoint.polozenie_X * mapScale, (float) startPoint.polozenie_Y * mapScale, vertices);
					} else {
						// mapScale * 20 lies far outside the terrain, whose x and y stay within
						// the map fractions times mapScale, so an off-area flag is parked out of
						// view.
						startFlag.setPositionOnTerrain( mapScale * 20.0f, mapScale * 20.0f, vertices);
					}

					// LOGIC FOR END FLAG
					endFlag.setScale(flagScales[zoomLevel]);
					if ((endPoint.polozenie_X > terrainMinX)&&(endPoint.polozenie_X < terrainMaxX)&&(endPoint.polozenie_Y > terrainMinY)&&(endPoint.polozenie_Y < terrainMaxY)) {
						endFlag.setPositionOnTerrain((float) endPoint.polozenie_X * mapScale, (float) endPoint.polozenie_Y * mapScale, vertices );
					} else {
						endFlag.setPositionOnTerrain( mapScale * 20.0f, mapScale * 20.0f, vertices);
					}
				}
				// FLAGS LOGIC FINISHED
				Log.i("METHODS", "MyGlRenderer->drawPath: FLAGS - OK!");

				// LINES LOGIC
				Log.i("METHODS", "MyGlRenderer->drawPath: PATH");
				pathSize = sciezka.sciezka.size();
				final int penSize = (int) (pathWidthBase * pathWidthScales[zoomLevel]);
				// The loop starts at index 0, so the first segment joins the first point to itself
				// before real segments follow.
				for (int i = 0; i < pathSize; i++) {
					currentPt = sciezka.sciezka.get(i);
					final int currentX = (int) ((currentPt.polozenie_X * mapWidthPx) - pixelColPos);
					final int currentY = (int) (currentPt.polozenie_Y * mapWidthPx
							- (mapHeightPx - pixelRowPos));
					// Only the upper texture bound is tested here; a segment with any endpoint at
					// or past texSizes[texLevel] on either axis is skipped.
					if ((lastX < texSizes[texLevel]) && (lastY < texSizes[texLevel])
						&&(currentX < texSizes[texLevel]) && (currentY < texSizes[texLevel]) ) {
						surf.drawLineFlipStyle(0, 1, penSize, lastX, lastY, currentX, currentY);
					}
				
					lastX = currentX;
					lastY = currentY;
				}
				Log.i("METHODS", "MyGlRenderer->drawPath: PATH - OK!");
			}
		}
	}

	// ========== ZMIANA CENTRUM MAPY ==========
	void setMapCenter(final float[] newCenter) {
		// The array is kept by reference, so later changes made by the caller to it also move the
		// centre.
		mapCenter = newCenter;
	}

	// ========== GŁADZENIE NORMALNYCH (W CELU POPRAWY OŚWIETLENIA) ==========
	// uśrednia normalne wierzchołków wspólnych dla sąsiednich wierszy
	void smoothNormals(final float[] normalsBuffer, VertexRange[][] vertexRanges, int rowCount, int colCount) {
		// begin and end are float offsets into the vertex arrays: begin is the vertex at grid row
		// i of a band and end the one at i - step. The end of band row and the begin of band row +
		// 1 in the same column are the same grid point emitted twice, so both get one averaged
		// normal. Only band rows 0..rowCount-2 are filled, so the last pair averaged is rowCount-3
		// with rowCount-2.
		float[] avgNormal = new float[3];
		for (int row = 0; row < rowCount - 2; row++) {
			for (int col = 0; col < colCount; col++) {
				avgNormal[0] = (normalsBuffer[vertexRanges[row][col].end + 0]
						+ normalsBuffer[vertexRanges[row + 1][col].begin + 0]) / 2.0f;
				avgNormal[1] = (normalsBuffer[vertexRanges[row][col].end + 1]
						+ normalsBuffer[vertexRanges[row + 1][col].begin + 1]) / 2.0f;
				avgNormal[2] = (normalsBuffer[vertexRanges[row][col].end + 2]
						+ normalsBuffer[vertexRanges[row + 1][col].begin + 2]) / 2.0f;

				normalsBuffer[vertexRanges[row][col].end + 0] = avgNormal[0];
				normalsBuffer[vertexRanges[row][col].end + 1] = avgNormal[1];
				normalsBuffer[vertexRanges[row][col].end + 2] = avgNormal[2];

				normalsBuffer[vertexRanges[row + 1][col].begin + 0] = avgNormal[0];
				normalsBuffer[vertexRanges[row + 1][col].begin + 1] = avgNormal[1];
				normalsBuffer[vertexRanges[row + 1][col].begin + 2] = avgNormal[2];
			}
		}
	}

	// ========== POMOCNICZA KLASA DO ŚLEDZENIA ZAKRESÓW WIERZCHOŁKÓW ==========
	class VertexRange {
		/**
		 * -1 marks a column that no strip pass has recorded.
		 */
		int begin, end;
		VertexRange(){
			begin=-1;
			end=-1;
		}
	}

	// ========== OBLICZANIE WEKTORA NORMALNEGO DLA TRÓJKĄTA ==========
	float[] computeNormal(final float[] vertexArray, int prevVertexIndex, int currentVertexIndex, int nextVertexIndex) {
		float normal[] = { 0, 0, 1 };
		float forwardVec[] = new float[3];
		float rightVec[] = new float[3];

		if (prevVertexIndex < 0)
			prevVertexIndex = nextVertexIndex + 3;
		forwardVec[0] = vertexArray[prevVertexIndex + 0] - vertexArray[currentVertexIndex + 0];
		forwardVec[1] = vertexArray[prevVertexIndex + 1] - vertexArray[currentVertexIndex + 1];
		forwardVec[2] = vertexArray[prevVertexIndex + 2] - vertexArray[currentVertexIndex + 2];

		rightVec[0] = vertexArray[nextVertexIndex + 0] - vertexArray[currentVertexIndex + 0];
		rightVec[1] = vertexArray[nextVertexIndex + 1] - vertexArray[currentVertexIndex + 1];
		rightVec[2] = vertexArray[nextVertexIndex + 2] - vertexArray[currentVertexIndex + 2];

		// iloczyn wektorowy
		normal[0] = forwardVec[1] * rightVec[2] - rightVec[1] * forwardVec[2];
		normal[1] = forwardVec[2] * rightVec[0] - rightVec[2] * forwardVec[0];
		normal[2] = forwardVec[0] * rightVec[1] - rightVec[0] * forwardVec[1];

		// normalizacja wektora
		final double len = Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
		if (len == 0) {
			return new float[] { 0, 0, 1 };
		}
		normal[0] = (float) (normal[0] / len);
		normal[1] = (float) (normal[1] / len);
		normal[2] = (float) (normal[2] / len);

		// korekta kierunku normalnej (zawsze w górę)
		if (normal[2] < 0) {
			normal[0] *= -1;
			normal[1] *= -1;
			normal[2] *= -1;
		}
		return normal;
	}

	// ========== AKTUALIZACJA POZYCJI MARKERA ==========
	void updateMarkerPos() {		
		// Passes the freshly built vertices so the marker sits on the terrain surface, which is
		// why callers run this right after actualizeTerrain.
		if (Integer.valueOf(D3Activity.posMarkerValue) == 0) {
			markerFlag.setScale(flagScales[zoomLevel]);	
			markerFlag.setPositionOnTerrain((float) gpsPosX[0] * mapScale, (float) gpsPosY[0] * mapScale, vertices);
		}
		if (Integer.valueOf(D3Activity.posMarkerValue) == 1) {
			markerCylinder.setScale(flagScales[zoomLevel]);
			markerCylinder.setPositionOnTerrain((float) gpsPosX[0] * mapScale, (float) gpsPosY[0] * mapScale, vertices);
		}
	}

	// ========== KONFIGURACJA MGŁY ==========
	void enableFog(GL10 gl) {
		// The colour array is wrapped rather than copied, so later edits to fogColor are seen only
		// when this runs again.
		gl.glEnable(GLES10.GL_FOG);
		gl.glFogfv(GLES10.GL_FOG_COLOR, FloatBuffer.wrap(fogColor));
		gl.glFogx(GLES10.GL_FOG_MODE, fogMode);
		gl.glFogf(GLES10.GL_FOG_DENSITY, fogDensity);
		gl.glFogf(GLES10.GL_FOG_START, fogStart);
		gl.glFogf(GLES10.GL_FOG_END, fogEnd);
	}

	// ========== PRZEŁĄCZANIE OŚWIETLENIA ==========
	void setLightEnabled(boolean enabled) {
		lightEnabled = enabled;
	}

	// ========== USTAWIENIE TRYBU KROKU (MODYFIKACJA SIATKI TERENU) ==========
	void setStepMode(int mode) {
		stepMode = mode;
	}

	// ========== AKTUALIZACJA POZYCJI MARKERA NA EKRANIE ==========
	void updateMarkerScreen() {
		// Called every frame with only the horizontal position; the terrain-based placement
		// happens in updateMarkerPos after rebuilds.
		if (Integer.valueOf(D3Activity.posMarkerValue) == 0) {
			markerFlag.setPosition((float) gpsPosX[0] * mapScale, (float) gpsPosY[0] * mapScale);
		}
		if (Integer.valueOf(D3Activity.posMarkerValue) == 1) {
			markerCylinder.setPosition((float) gpsPosX[0] * mapScale, (float) gpsPosY[0] * mapScale);
		}
	}

	// ========== POMOCNICZA METODA OPÓŹNIENIA ==========
	void sleepMs(int ms) {
		// An interrupt is swallowed, so the pause can end early without any signal to the caller.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
	
	
	// ========== LADOWANIE TERENU W WIDOCZNYM OBSZARZE ==========
	boolean actualizeTerrain(GL10 gl) {
		// Rebuilds all per-window state for the current camera position and zoom: tile window,
		// texture size, terrain arrays and buffers, texture image and waypoints. It returns true
		// on every path; failures show up only through rendererGoingOut.
		inputReadAllowed = false;

		Log.i("METHODS", "MyGlRenderer: ActualizeTerrainInViewArea");
		float scalePad;

		loadingToast.show();
		do {
			mapCols = (int) mapData.powiekszenia[zoomLevel].l_kol;
			mapRows = (int) mapData.powiekszenia[zoomLevel].l_wier;
			mapWidthPx = mapData.powiekszenia[zoomLevel].szer_obraz;
			mapHeightPx = mapData.powiekszenia[zoomLevel].wys_obraz;
			// nadmiar wysokości siatki kafelków ponad wysokość obrazu (w kafelkach)
			scalePad = (mapRows * 80 - mapHeightPx) / 80.0f;
			rowColRatio = (float) mapRows / (float) mapCols;

			// cam.pv holds the camera position as map fractions; columns reach viewRadiusTiles
			// each way, e.g. pv[0] 0.5, 40 columns and radius 6 give columns 14..26. Rows are
			// divided by rowColRatio so the window stays square on the map: 30 rows, 40 columns,
			// pv[1] 0.5 give (15 - 6) / 0.75 = 12 to (15 + 6) / 0.75 = 28.
			viewMinCol = (int) (((cam.pv[0] * mapCols - viewRadiusTiles) < 0)?0:cam.pv[0] * mapCols - viewRadiusTiles);
			viewMaxCol = (int) (((cam.pv[0] * mapCols + viewRadiusTiles) > (mapCols - 1))?(mapCols - 1):cam.pv[0] * mapCols + viewRadiusTiles);
			viewMinRow = (int) (((((cam.pv[1] * mapRows) - viewRadiusTiles) / rowColRatio) < 0)?0:((cam.pv[1] * mapRows) - viewRadiusTiles) / rowColRatio);
			viewMaxRow = (int) (((((cam.pv[1] * mapRows) + viewRadiusTiles) / rowColRatio) > (mapRows - 1))?(mapRows - 1):((cam.pv[1] * mapRows) + viewRadiusTiles) / rowColRatio);
			// A camera far outside the map can push a bound past the grid; these resets pull it
			// back to a radius-wide strip at the edge.
			if (viewMinCol >= mapCols) {
				viewMinCol = (int) (mapCols - viewRadiusTiles);
			}
			if (viewMaxCol < 0) {
				viewMaxCol = (int) (viewRadiusTiles + 0);
			}
			if (viewMinRow >= mapRows) {
				viewMinRow = (int) (mapRows - (viewRadiusTiles));
			}
			if (viewMaxRow < 0) {
				viewMaxRow =  (int) (viewRadiusTiles + 0);
			}

			// 80 = rozmiar kafla w pikselach
			texWidth = (viewMaxCol - (viewMinCol-1)) * 80;
			texHeight = (viewMaxRow - (viewMinRow-1)) * 80;			

			texSize = (texWidth > texHeight) ? texWidth : texHeight;
			
			Log.i("TEXSIZE", "MyGlRenderer: ActualizeTerrainInViewArea -> set Texture SIZE");
			Log.i("TEXSIZE", "actualTexSize: " + texSize);
			Log.i("TEXSIZE", "maxTexSize: " + texSizes[maxTexLevel]);
			
			// If the tile area does not fit the largest usable texture, the zoom level is raised
			// and the loop recomputes the area.
			if ((texSize > texSizes[maxTexLevel]) & (zoomLevel < 5) & (zoomLevel < mapData.powiekszenia.length - 1)) {
				// A higher zoom level has fewer, larger tiles, so the window shrinks in tiles; the
				// loop retries with the new grid until it fits. The & operators evaluate all three
				// tests.
				zoomLevel++;
			} else if (texSize > texSizes[maxTexLevel]) {
				// nie miesci sie nawet na najwyzszym poziomie: wyjscie z widoku 3D
				rendererGoingOut = true;
				// The window does not fit even at the highest usable zoom level; leaving the loop
				// with rendererGoingOut set makes the later steps return early and the next frame
				// leave the 3D view.
				break;
			} else {
				// najmniejsza tekstura mieszcząca obszar
				for (int i = maxTexLevel; i >= 0; i--) {
					// Takes the smallest texture that holds texSize: scanning down, the first size
					// below texSize means the next one up is needed. With texSize 1040 and
					// maxTexLevel 3, i = 1 (1024) is the first smaller size, so texLevel is 2
					// (2048); 512 or less gives level 0.
					if (texSize > texSizes[i]) {
						texLevel = i + 1;
						break;
					} else if (i == 0) {
						texLevel = i;
						break;
					}			
				}
			}
		} while (texSize > texSizes[maxTexLevel]);
		
		Log.i("METHODS", "MyGlRenderer: ActualizeTerrainInViewArea -> set Texture SIZE PASSED OK!");
		
		// With texWidth 1040 on a 2048 texture this is about 0.508, the share of the texture width
		// the map window uses.
		texScaleX = (float) texWidth / (float) texSizes[texLevel];
		texScaleY = (float) texHeight / (float) texSizes[texLevel];

		// X bounds come straight from the tile columns; Y bounds subtract scalePad to move from
		// the padded tile grid to image rows, and both axes divide by mapWidthPx to stay in path
		// and GPS units.
		terrainMinX = (float) (viewMinCol * 80) / mapWidthPx;
		terrainMaxX = (float) ((viewMaxCol + 1) * 80) / mapWidthPx;
		terrainMinY = (viewMinRow - scalePad) * 80.0f / mapWidthPx;
		terrainMaxY = (viewMaxRow + 1 - scalePad) * 80.0f / mapWidthPx;

		Log.i("TEX_SIZE", "MyGlRenderer: textureSize[texSizeINDEX] = " + texSizes[texLevel]);

		cam.SetMoveBorder(terrainMinX, terrainMinY, terrainMaxX, terrainMaxY, viewMinCol, viewMinRow, viewMaxCol, viewMaxRow, mapCols, mapRows);
		cam.SetMoveDiv(zoomMoveDivs[zoomLevel]);
		// Set before setTerrainArea and buildTerrainBuffers because every vertex z is multiplied
		// by it.
		heightScale = heightFactor * zoomHeightScales[zoomLevel];
		
		// Order matters: setTerrainArea sizes the arrays that buildTerrainBuffers fills, and
		// buildTexture comes last because drawPath places the route flags on the new vertices.
		setTerrainArea();
		buildTerrainBuffers();
		
		System.gc();
		
		if (texEnabled) {
			buildTexture(gl);
		}
		
		// Recreated on every rebuild so waypoints are placed on the current vertices; it is
		// created even when waypoints are switched off, and onDrawFrame tests the option before
		// drawing.
		waypointLayer = new waypoints(0.6f, 0, 3); 

		if (c_Opcje.rysuj_punkty) {
			waypointLayer.setMapScale(mapScale);
			
			for (final c_punkty.waypoint Waypoint : c_Opcje.gpsOpcje.punkty.punkty) {					
			  waypointLayer.addWaypoint((float) Waypoint.polozenie_X, (float) Waypoint.polozenie_Y, vertices);
			}	
			
			waypointLayer.setScale(flagScales[zoomLevel]);
			waypointLayer.setTerrainArea(terrainMinX, terrainMaxX, terrainMinY, terrainMaxY);
		}

		System.gc(); 

		inputReadAllowed = true;
		return true;
	}

	// ========== ŚRODKOWANIE KAMERY NA POZYCJI GPS ==========
	public void centerCameraPosition() {
		// Keeps the camera's height and replaces only x and y with the GPS position.
		final float[] position;
		position = cam.GetPosition();
		position[0] = (float) gpsPosX[0];
		position[1] = (float) gpsPosY[0];
		cam.SetPosition(position);
	}

	// ========== AKTUALIZACJA POZYCJI I STANU MARKERA ==========
	void updateMarker() {
		// Called each frame while GPS is on, to step the marker's height animation.
		if (Integer.valueOf(D3Activity.posMarkerValue) == 0) {
			markerFlag.animateHeight();
		}
		if (Integer.valueOf(D3Activity.posMarkerValue) == 1) {
			markerCylinder.animateHeight();
		}
	}

	// ========== ZAŁADOWANIE TEKSTURY TERENU ==========
	void buildTexture(GL10 gl) {
		// Builds the pixel image for the current window and uploads it as a new GL texture,
		// deleting the previous one; nothing is uploaded when the pixel buffer could not be
		// allocated.
		Log.i("METHODS", "MyGlRenderer: buildTextureV2 - BEGIN");
		if (rendererGoingOut) {
			return;
		}
		
		// The old wrapper is dropped first so a failed rebuild leaves no stale buffer for
		// refreshTexture to upload.
		texBuffer = null;
		// wiersze kafelków liczone od dołu mapy
		buildBitmap(viewMinCol, viewMaxCol, (mapRows - 1) - viewMaxRow, (mapRows - 1) - viewMinRow, gl);
		
		// View rows count from the top while buildBitmap counts from the bottom: mapRows 30 with
		// rows 12..28 becomes 1..17.
		if (pixelBytes != null) {
			texBuffer = ByteBuffer.wrap(pixelBytes);
			
			// Dealokacja starej tekstury
			if (textureIds[0] != 0) {
				// Id 0 means no texture has been generated yet in this GL context, so there is
				// nothing to delete.
				gl.glDeleteTextures(1, textureIds, 0);
			}
			
			gl.glGenTextures(1, textureIds, 0);
			gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIds[0]);
			// ustawienia filtrów tekstury
			gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_NEAREST);
			// GL's default minification filter uses mipmaps, which are never built here; setting
			// GL_NEAREST keeps the single-level texture usable. Rows of 512 * 3 bytes and above
			// are multiples of 4, matching the default unpack alignment.
			gl.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);			
			gl.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, texSizes[texLevel], texSizes[texLevel], 0,
					GLES10.GL_RGB, GLES10.GL_UNSIGNED_BYTE, texBuffer);
		}
		System.gc();
		Log.i("METHODS", "MyGlRenderer: buildTextureV2 - END");

	}

	// ========== AKTUALIZACJA ANIMACJI POWIĘKSZENIA ==========
	void updateZoomAnimation() {
		// Moves the camera radius from the old level's value toward the new one by zoomStep per
		// frame, then snaps to the exact value and tells the camera the level. Zooming from level
		// 1 to 2 goes from 0.19 to 0.29 in steps of 0.1 / 30 ≈ 0.0033; since the offset starts at
		// -2 steps, it ends after about 32 frames. The sphere is rescaled at the end when the
		// level goes down, and every frame when it goes up.
		if (prevZoomLevel > zoomLevel) {
			zoomOffset += zoomStep;
			cam.SetRadius(radiusByZoom[prevZoomLevel] - zoomOffset);
			if (radiusByZoom[prevZoomLevel] - zoomOffset < radiusByZoom[zoomLevel]) {
				zoomAnimating = false;
				cam.setNumerPowiekszenia(zoomLevel);
				cam.SetRadius(radiusByZoom[zoomLevel]);
				sphere.setScale(sphereScales[zoomLevel]);
			}
		} else {
			sphere.setScale(sphereScales[zoomLevel]);
			zoomOffset += zoomStep;
			cam.SetRadius(radiusByZoom[prevZoomLevel] + zoomOffset);
			if (radiusByZoom[prevZoomLevel] + zoomOffset > radiusByZoom[zoomLevel]) {
				zoomAnimating = false;
				cam.setNumerPowiekszenia(zoomLevel);
				cam.SetRadius(radiusByZoom[zoomLevel]);
			}
		}
	}

	// ========== AKTUALIZACJA GPS NA EKRANIE ==========
	void updateGps(GL10 gl) {
		// After PAUSE_FRAMES frames the path end is checked on every frame until it moves, then
		// the pause restarts. The redraw uses penType 0 so the flags stay put, and it paints over
		// the existing pixels without redrawing the tiles.
		if (pauseCounter > 0) {
			--pauseCounter;
		} else {
				if (!hasPathMoved()) {
					return;
				}
				pauseCounter = PAUSE_FRAMES;
				if (c_Opcje.gpsOpcje.sciezka != null) {
					drawPath(pixelBytes, c_Opcje.gpsOpcje.sciezka, c_Opcje.kolor_sciezki, c_Opcje.rysuj_sciezke, (byte) 0,
							pathPenScales);
				}
			
			// Called from onDrawFrame right after drawTerrain has bound the terrain texture, so
			// the re-upload goes to that texture.
			refreshTexture(gl);
		}
	}

	// ========== ODŚWIEŻANIE TEKSTURY (BEZ REALOKACJI) ==========
	void refreshTexture(GL10 gl) {
		// Re-uploads texBuffer into whatever texture is bound, at the same size, without
		// allocating a new texture id.
		Log.i("METHODS", "MyGlRenderer: refreshTexture: Enter");
		if (pixelBytes != null) {
			gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_NEAREST);
			gl.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
			gl.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, texSizes[texLevel], texSizes[texLevel], 0,
					GLES10.GL_RGB, GLES10.GL_UNSIGNED_BYTE, texBuffer);
		}
		Log.i("METHODS", "MyGlRenderer: refreshTexture: Out - OK !");
	}

	// ========== SPRAWDZENIE CZY JEST OCZEKUJĄCE ODŚWIEŻENIE ==========
	boolean consumeRefreshFlag() {
		// Read-and-clear, so one setZoomLevel call causes exactly one rebuild and one zoom
		// animation.
		if (pendingRefresh) {
			pendingRefresh = false;
			return true;
		}
		return false;
	}

	// ========== USTAWIENIE PARAMETRÓW TERENU ==========
	void setTerrainArea() {
		// heightSource converts the terrain bounds into an inclusive index range of height
		// samples. Arrays are sized as 2 vertices per sample, times 3 floats or 2 texture
		// coordinates, divided by the grid step: 100 columns by 50 rows gives 100 * 50 * 6 =
		// 30,000 floats, or 15,000 with step 2.
		Log.i("SET_TER", "MyGlRenderer: setTerrainArea");
		
		heightSource.szukaj_polozenia(terrainMaxX, terrainMinX, terrainMaxY, terrainMinY, maxIdxCol, minIdxCol,
				maxIdxRow, minIdxRow);

		// 2 wierzchołki na punkt siatki, po 3 współrzędne
		final int vertexCountEstimate = ((maxIdxCol[0] - minIdxCol[0] + 1) * (maxIdxRow[0] - minIdxRow[0] + 1)) * 3 * 2;
		// 2 wierzchołki na punkt siatki, po 2 współrzędne tekstury
		final int texCoordArraySize = ((maxIdxCol[0] - minIdxCol[0] + 1) * (maxIdxRow[0] - minIdxRow[0] + 1)) * 2 * 2;
		
		final int verticesSize = vertexCountEstimate / stepTable[zoomLevel];
		final int verticesSizeT = texCoordArraySize / stepTable[zoomLevel];

		try {
			vertices = new float[verticesSize];
			normals = new float[verticesSize];
			texCoords = new float[verticesSizeT];
		} catch (final OutOfMemoryError e1) {
			// On failure some of the three arrays may still be the ones from the previous window;
			// rendererGoingOut keeps buildTerrainBuffers from using them.
			rendererGoingOut = true;
		}
	}

	// ========== RYSOWANIE TERENU ==========
	boolean drawTerrain(GL10 gl) {
		// Returns false, drawing nothing, before the first rebuild or once the view is leaving.
		if (rendererGoingOut) {
			return false;
		}
		if (vertices == null) {
			return false;
		}
		// White colour so GL_MODULATE shows the texture colours unchanged apart from lighting.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIds[0]);
		// Use buffers
		gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, vertexBuffer);
		gl.glNormalPointer(GLES10.GL_FLOAT, 0, normalBuffer);
		gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texCoordBuffer);
		gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GLES10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount / 3);
		gl.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GLES10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		gl.glFlush();
		return true;
	}

	// ========== SPRAWDZENIE RUCHU ŚCIEŻKI GPS ==========
	Boolean hasPathMoved() {
		// Converts the last path point to texture pixels the same way drawPath does; a move under
		// 3 pixels on both axes counts as no move, e.g. (100,200) to (102,201).
		final int minX = viewMinCol * 80;
		final int minY = (mapRows - viewMinRow) * 80;

		if (c_Opcje.gpsOpcje.sciezka == null) {
			return false;
		}
		pathSize = c_Opcje.gpsOpcje.sciezka.sciezka.size();
		if (pathSize <1) {
			return false;
		}
	
		final c_sciezka.punkt_sciezki lastPt = c_Opcje.gpsOpcje.sciezka.sciezka.get(pathSize - 1);

		final int currentX = (int) ((lastPt.polozenie_X * mapWidthPx) - minX);
		final int currentY =  (int) (lastPt.polozenie_Y * mapWidthPx - (mapHeightPx - minY));
		
		if ((Math.abs(lastPathX - currentX) < 3) && (Math.abs(lastPathY - currentY) < 3)) {
			return false;
		} else {
			lastPathX = currentX;
			lastPathY = currentY;
			return true;
		}
	}

	// ========== ZAMKNIĘCIE RENDERERA Z POWRÓTEM DO 2D ==========
	void goOutRenderer(GL10 gl) {
		// Leaves the 3D view after a failure: clears the active flag, starts the Break activity,
		// pauses 500 ms and frees the texture and terrain buffers. On the next frame the active
		// flag is false, so onDrawFrame calls closeRenderer, which returns at once because
		// released is set.
		if (released) {
			return;
		}

		c_Opcje.widok3Daktywny = false;
		Log.i("METHODS", "MyGlRenderer: RendererGoOut !!!");

		context.startActivity(new Intent(context, Break.class));
		sleepMs(500);

		if (textureIds[0] != 0) {
			gl.glDeleteTextures(1, textureIds, 0);
		}
		if (vertexBytes != null) {
			vertices = null;
			// clear() only resets the buffer's position and limit; dropping the reference is what
			// lets the direct memory be reclaimed.
			vertexBytes.clear();
			vertexBytes = null;
		}
		if (normalBytes != null) {
			normals = null;
			normalBytes.clear();
			normalBytes = null;
		}
		if (texCoordBytes != null) {
			texCoords = null;
			texCoordBytes.clear();
			texCoordBytes = null;
		}
		System.gc();

		released = true;
	}

	// ========== BUDOWANIE BUFORÓW WIERZCHOŁKÓW ==========
	// Teren budowany jako jeden pas trójkątów: kolejne wiersze siatki
	// przechodzone naprzemiennie od lewej do prawej i od prawej do lewej.
	void buildTerrainBuffers() {
		// Each band between grid rows i and i - step is walked along its columns, emitting the
		// upper vertex and then the lower one; vertexRanges records per column where each pair
		// sits so smoothNormals can join bands.
		if (rendererGoingOut) {
			return;
		}
	
		final int[] posArrSize = new int[2];
		vertexCount = 0;
		stepSize = stepTable[zoomLevel];
		// indeksy wierzchołków jako tablica 2D (wiersze, kolumny siatki)
		posArrSize[0] = ((maxIdxRow[0] - minIdxRow[0]) / stepSize) + 1;
		int colCount = posArrSize[1] = ((maxIdxCol[0] - minIdxCol[0]) / stepSize) + 1;
		VertexRange[][] vertexRanges = new VertexRange[posArrSize[0]][posArrSize[1]];
		int terrainVertCount = 0;
		// True means the next band runs left to right; it flips after every band.
		boolean color = true;
		int indexI = 0;
		int indexJ;
		int lastCol = 0;
		averageHeight = 0;
		
		// Stops once i - stepSize would pass below the lowest row index, so the lowest row is
		// reached only as the bottom edge of the last band.
		for (int i = maxIdxRow[0]; i >= minIdxRow[0] + stepSize; i -= stepSize) {						
			if (color) {
				int j;
				colCount = 0;
				for (j = minIdxCol[0]; j <= maxIdxCol[0]; j += stepSize) {										
					vertexRanges[indexI][colCount] = new VertexRange();
					// punkt startowy trojkata na terenie
					vertexRanges[indexI][colCount].begin = vertexCount;					
					// Upper vertex of this column pair; begin records its offset for smoothing.
					heightSource.zwroc_wysokosc(j, i, heightX, heightY, heightZ);
					vertices[vertexCount++] = heightX[0] * mapScale;
					vertices[vertexCount++] = heightY[0] * mapScale;
					vertices[vertexCount++] = heightZ[0] * heightScale;
					// Position inside the terrain bounds scaled to the used part of the texture: a
					// sample halfway across x gets u = 0.5 * texScaleX.
					texCoords[terrainVertCount++] = (heightX[0] - terrainMinX)
							/ (terrainMaxX - terrainMinX) * texScaleX;
					texCoords[terrainVertCount++] = (heightY[0] - terrainMinY) / (terrainMaxY - terrainMinY)
							* texScaleY;
					// Adds the scaled z just written, the last of the three floats.
					averageHeight += vertices[vertexCount - 1];

					vertexRanges[indexI][colCount].end = vertexCount;
					heightSource.zwroc_wysokosc(j, i - stepSize, heightX, heightY, heightZ);
					vertices[vertexCount++] = heightX[0] * mapScale;
					vertices[vertexCount++] = heightY[0] * mapScale;
					vertices[vertexCount++] = heightZ[0] * heightScale;
					texCoords[terrainVertCount++] = (heightX[0] - terrainMinX) / (terrainMaxX - terrainMinX)
							* texScaleX;
					texCoords[terrainVertCount++] = (heightY[0] - terrainMinY) / (terrainMaxY - terrainMinY)
							* texScaleY;
					averageHeight += vertices[vertexCount - 1];
					colCount++;
				}
				// j has stepped one past the last column, so this is the last column visited,
				// where the reverse band starts.
				lastCol = j - stepSize;

				// wierzchołek łączący z następnym wierszem
				if (i > minIdxRow[0] + stepSize) {
					// Repeats the first vertex the reverse band will emit, (lastCol, next i -
					// stepSize); the last band skips it because no band follows.
					heightSource.zwroc_wysokosc(lastCol, i - stepSize * 2, heightX, heightY, heightZ);
					vertices[vertexCount++] = heightX[0] * mapScale;
					vertices[vertexCount++] = heightY[0] * mapScale;
					vertices[vertexCount++] = heightZ[0] * heightScale;
					texCoords[terrainVertCount++] = (heightX[0] - terrainMinX) / (terrainMaxX - terrainMinX)
							* texScaleX;
					texCoords[terrainVertCount++] = (heightY[0] - terrainMinY) / (terrainMaxY - terrainMinY)
							* texScaleY;
					averageHeight += vertices[vertexCount - 1];
				}
				color = false;
				
			} else {
				// The reverse band fills vertexRanges from the last column down so its entries
				// stay aligned by column with the forward bands; it emits the lower vertex first,
				// so end is set before begin.
				indexJ = colCount - 1;
				for (; lastCol >= minIdxCol[0]; lastCol -= stepSize) {
					vertexRanges[indexI][indexJ] = new VertexRange();
					vertexRanges[indexI][indexJ].end = vertexCount;
					
					heightSource.zwroc_wysokosc(lastCol, i - stepSize, heightX, heightY, heightZ);
					vertices[vertexCount++] = heightX[0] * mapScale;
					vertices[vertexCount++] = heightY[0] * mapScale;
					vertices[vertexCount++] = heightZ[0] * heightScale;
					texCoords[terrainVertCount++] = (heightX[0] - terrainMinX) / (terrainMaxX - terrainMinX)
							* texScaleX;
					texCoords[terrainVertCount++] = (heightY[0] - terrainMinY) / (terrainMaxY - terrainMinY)
							* texScaleY;
					averageHeight += vertices[vertexCount - 1];
					vertexRanges[indexI][indexJ].begin = vertexCount;
					heightSource.zwroc_wysokosc(lastCol, i, heightX, heightY, heightZ);
					vertices[vertexCount++] = heightX[0] * mapScale;
					vertices[vertexCount++] = heightY[0] * mapScale;
					vertices[vertexCount++] = heightZ[0] * heightScale;
					texCoords[terrainVertCount++] = (heightX[0] - terrainMinX) / (terrainMaxX - terrainMinX)
							* texScaleX;
					texCoords[terrainVertCount++] = (heightY[0] - terrainMinY) / (terrainMaxY - terrainMinY)
							* texScaleY;
					averageHeight += vertices[vertexCount - 1];
					indexJ--;
				}
				// The loop overshoots by one step; adding it back gives the first column,
				// minIdxCol[0].
				lastCol += stepSize;

				// wierzchołek łączący z następnym wierszem
				if (i > minIdxRow[0] + stepSize) {
					// Repeats the first vertex of the next forward band, (first column, i -
					// stepSize).
					heightSource.zwroc_wysokosc(lastCol, i - stepSize, heightX, heightY, heightZ);
					vertices[vertexCount++] = heightX[0] * mapScale;
					vertices[vertexCount++] = heightY[0] * mapScale;
					vertices[vertexCount++] = heightZ[0] * heightScale;
					texCoords[terrainVertCount++] = (heightX[0] - terrainMinX) / (terrainMaxX - terrainMinX)
							* texScaleX;
					texCoords[terrainVertCount++] = (heightY[0] - terrainMinY) / (terrainMaxY - terrainMinY)
							* texScaleY;
					averageHeight += vertices[vertexCount - 1];
				}
				
				color = true;
			}
			indexI++;
		}
		// The division is done in float, so if no band was emitted the result is NaN rather than
		// an exception.
		averageHeight = averageHeight / (vertexCount / 3);
		Log.i("WYS_TER", "Srednia wysokosc terenu: " + averageHeight);

		int normalsCount = 0;
		// One normal per vertex from its neighbours in strip order, so normals lines up offset for
		// offset with vertices.
		for (int i = 0; i < vertexCount; i += 3) {
			final float[] normal = computeNormal(vertices, i - 3, i, i + 3);
			normals[normalsCount++] = normal[0];
			normals[normalsCount++] = normal[1];
			normals[normalsCount++] = normal[2];
		}

		smoothNormals(normals, vertexRanges, posArrSize[0], colCount);

		Log.i("METHODS", "Poczatek allokacji buforow");
		
		try{
		
		// The previous buffers are released before allocating new ones so old and new direct
		// memory are less likely to be held at once.
		if (vertexBytes != null) {
			vertexBytes.clear();
			vertexBytes = null;
			System.gc();
		}
		// Sized to the whole array, which can be longer than vertexCount; only the first
		// vertexCount floats are drawn.
		vertexBytes = ByteBuffer.allocateDirect(vertices.length * 4);
		vertexBytes.order(ByteOrder.nativeOrder());
		vertexBuffer = vertexBytes.asFloatBuffer();
		vertexBuffer.put(vertices);
		// put() leaves the position at the end; resetting it makes GL read from the first vertex.
		vertexBuffer.position(0);
		if (normalBytes != null) {
			normalBytes.clear();
			normalBytes = null;
			System.gc();
		}
		normalBytes = ByteBuffer.allocateDirect(normals.length * 4);
		normalBytes.order(ByteOrder.nativeOrder());
		normalBuffer = normalBytes.asFloatBuffer();
		normalBuffer.put(normals);
		normalBuffer.position(0);
		if (texCoordBytes != null) {
			texCoordBytes.clear();
			texCoordBytes = null;
			System.gc();
		}
		texCoordBytes = ByteBuffer.allocateDirect(texCoords.length * 4);
		texCoordBytes.order(ByteOrder.nativeOrder());
		texCoordBuffer = texCoordBytes.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);
		} catch (final OutOfMemoryError e1) {
			// The view closes on the next frame; buffers already replaced before the failure are
			// gone.
			rendererGoingOut = true;
			return;
		}
		Log.i("METHODS", "Koniec allokacji buforow");
	}

	// ========== ZAMKNIĘCIE RENDERERA I ZWOLNIENIE ZASOBÓW ==========
	void closeRenderer(GL10 gl) {
		// Final teardown when the 3D view is switched off: starts ActivityClose, stops continuous
		// rendering and frees GL and heap resources, including mapData and the sphere's texture.
		// mapData is null afterwards, so nothing may rebuild the terrain after this.
		if (released) {
			return;
		}

		context.startActivity(new Intent(context, ActivityClose.class));
		((D3Activity) context).glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		sleepMs(500);

		if (textureIds[0] != 0) {
			gl.glDeleteTextures(1, textureIds, 0);
		}
		if (vertexBytes != null) {
			vertices = null;
			vertexBytes.clear();
			vertexBytes = null;
		}
		if (normalBytes != null) {
			normals = null;
			normalBytes.clear();
			normalBytes = null;
		}
		if (texCoordBytes != null) {
			texCoords = null;
			texCoordBytes.clear();
			texCoordBytes = null;
		}
		System.gc();
		pixelBytes = null;
		mapData = null;
		
		if (sphere != null) {
			sphere.releaseTexture(gl);
			sphere = null;
		}
		waypointLayer = null;
		System.gc();

		released = true;
	}

	// ========== GŁÓWNA PĘTLA RENDEROWANIA (onDrawFrame) ==========
	@Override
	public void onDrawFrame(GL10 gl) {
		// Failure path first: while the view is still marked active, goOutRenderer clears that
		// mark and the following frames fall through to closeRenderer.
		if (rendererGoingOut && c_Opcje.widok3Daktywny) {
			goOutRenderer(gl);
			return;
		}
		if (!c_Opcje.widok3Daktywny) {
			rendererGoingOut = true;
			closeRenderer(gl);
			return;
		}
		
		// Setup Perspective
		gl.glMatrixMode(GL10.GL_PROJECTION);
		// The projection is rebuilt every frame with 45 degrees and far plane 2000, replacing the
		// one set in onSurfaceChanged; zoomFactor scales x and y, and cam.Look also goes into the
		// projection matrix, leaving the modelview at identity.
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 45.0f, aspectRatio, 1f, 2000f);
		gl.glScalef(zoomFactor, zoomFactor, 1.0f);
		// Current Camera Matrix
		cam.Look(gl);

		// Setup Scene
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Background Color
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// A camera move rebuilds the window at the current zoom; otherwise a pending zoom change
		// rebuilds it and starts the radius animation.
		if (cam.camMoved()) {
			actualizeTerrain(gl);
			updateMarkerPos();
		} else if (consumeRefreshFlag()) {
			actualizeTerrain(gl);
			updateMarkerPos();
			// animacja zmiany promienia kamery w 30 krokach
			zoomAnimating = true;
			// 30 equal steps over the radius difference; starting at -2 steps adds two frames
			// before the radius starts to move.
			zoomStep = Math.abs(radiusByZoom[zoomLevel] - radiusByZoom[prevZoomLevel]);
			zoomStep = zoomStep / 30.0f;
			zoomOffset = -2f * zoomStep;
		}
		if (zoomAnimating) {
			updateZoomAnimation();
		}
		
		// Draw Sea Sphere
		if (sphere != null) {
			// At zoom level 5 the sphere is raised 60 units above the camera; at other levels it
			// stops following the camera while the zoom animation runs.
			if (zoomLevel == 5) {
				final float[] spherePos = { cam.GetPosition()[0], cam.GetPosition()[1], cam.GetPosition()[2] };
				spherePos[2] = spherePos[2] + 60;
				sphere.setPosition(spherePos);
			} else if (!zoomAnimating) {
				sphere.setPosition(cam.GetPosition());
			}
			sphere.draw(gl);
		}
				
		// Draw Terrain
		drawTerrain(gl);
		// updateGps runs right after drawTerrain, so the terrain texture is still bound when it
		// re-uploads.
		updateMarkerScreen();
		// The GPS position is refreshed only after a fix; the camera follows it only when cam
		// reports the marker has moved.
		if (c_Opcje.gpsOpcje.gpsWlacz) {
				if (c_Opcje.gpsOpcje.gpsUstalonePolozenie()) {
					updateGps(gl);
					
					gpsLatitude = c_Opcje.gpsOpcje.sz_gpsOpcje;
					gpsLongitude = c_Opcje.gpsOpcje.dl_gpsOpcje;
					
					c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(gpsPosX, gpsPosY, gpsLatitude, gpsLongitude);
					
					if (cam.posMarkerMoved((float) gpsPosX[0], (float) gpsPosY[0])) {
						cameraPos = cam.GetPosition();
						cameraPos[0] = (float) gpsPosX[0];
						cameraPos[1] = (float) gpsPosY[0];
						cam.SetPosition(cameraPos);
					}
				}
				
				updateMarker();
			}
		
		// The flag positions were set by drawPath during the last texture build; they are drawn
		// only for a route of two or more points.
		if (c_Opcje.rysuj_trase) {
			if (c_Opcje.gpsOpcje.trasa != null) {
				if (c_Opcje.gpsOpcje.trasa.sciezka.size() > 1) {
					startFlag.draw(gl);
					endFlag.draw(gl);
				}
			}
		}
		
		// waypointLayer can be null after closeRenderer or before the first rebuild.
		if (c_Opcje.rysuj_punkty && waypointLayer!=null) {			
			waypointLayer.draw(gl);
		}
		drawMarker(gl);
	}

	// ========== ZMIANA ROZMIARU POWIERZCHNI RENDEROWANIA ==========
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Landscape screens get a reduced aspect ratio, e.g. 1920x1080 gives 1.778 * 0.8 ≈ 1.422.
		// cam was created in onSurfaceCreated, which GLSurfaceView runs before this callback.
		Log.i("METHODS", "MyGlRenderer: onSurfaceChanged");
		aspectRatio = (width / (float) height);
		if (width > height) {
			aspectRatio *= 0.8f;
		}
		gl.glViewport(0, 0, width, height);

		// Replaced by onDrawFrame's own projection on every frame.
		gl.glMatrixMode(GL10.GL_PROJECTION); // Select The Projection Matrix
		gl.glLoadIdentity(); // Reset The Projection Matrix

		GLU.gluPerspective(gl, 35.0f, aspectRatio, 1f, 500.0f);
		cam.SetScreenDimensions(width, height);
		
	}

	// ========== INICJALIZACJA OPENGL ==========
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs for each new GL context; the order is GL state and camera first, then the map load
		// and the texture limit, and finally the first terrain build, which needs all of them.
		Log.i("METHODS", "MyGlRenderer: onSurfaceCreated");
				
		// Texture ids of a previous context are no longer valid, so the id is reset to 0 and
		// nothing stale is deleted.
		textureIds = new int[1];
		textureIds[0] = 0;
		bitmapLevel = -1; // wymusza realokacje bitmapy przy następnym buildTexture()
		// mapScale comes from the map scale with a floor of 200, then a 0.7 factor above 500 and a
		// 1.4 factor below 400: scale 30 gives 300 then 420, scale 60 gives 600 then 420, and
		// scale 10 gives 200 then 280.
		if (c_Opcje.wybranaMapa.skala * 10 > 200) {				
			mapScale = c_Opcje.wybranaMapa.skala * 10;
		} else {				
			mapScale = 200.0f;
		}
		if (mapScale > 500.0f) {			
			mapScale = mapScale * 0.7f;
		}
		if (mapScale < 400) {
			mapScale = (float) ((double) mapScale * 1.4);
		}
		
		Log.i("SCALE", "SKala mapy: " + c_Opcje.wybranaMapa.skala + "MAP_SCALE = " + mapScale);
		createMarker();
		startFlag = new flag(0.14f, 5, 2, 2, flag.BASIC);
		endFlag = new flag(0.14f, 5, 2, 2, flag.BASIC);

		// D3Activity.podbicie is parsed as an index into the three podbicieFactors entries.
		heightFactor = podbicieFactors[Integer.valueOf(D3Activity.podbicie)];

		// stepMode takes effect only here, so setStepMode must run before the surface is created;
		// other values keep the current table.
		switch (stepMode) {
		case 0:	
			stepTable = defaultSteps;
			break;
		case 1:
			stepTable = altSteps;
			break;

		case 2:
			stepTable = fineSteps;
			break;
		}	
		
		// mapScale must be final before the camera is built, since the camera receives it.
		cam = new Camera(mapCenter, camAngleXY, camAngleYZ, camMoveStep, cameraUp, viewDistance, mapScale);
		cam.SetMoveDiv(1.3f);
		cam.SetRotateSpeed(0.0047f);
		cam.setRotateUDRadiusModif(zoomRotateModifs[zoomLevel]);
		cam.SetRadius(radiusByZoom[zoomLevel]);
		// On a recreated surface the view is already marked active and the camera resumes at the
		// saved position; on first entry this sets the mark that onDrawFrame checks every frame.
		if (c_Opcje.widok3Daktywny) {
			cam.SetPosition(c_Opcje.cameraPosition);
		} else {
			c_Opcje.widok3Daktywny = true;
		}

		gl.glClearColor(0.0f, 0.0f, 0.4f, 1.0f);
		// Enables Depth Testing
		gl.glEnable(GL10.GL_DEPTH_TEST);
		// Enables Texture Mapping
		if (texEnabled) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
		// Enable Lighting
		if (lightEnabled) {
			setLighting(gl);
		}
		// Enable Fog
		enableFog(gl);

		// The sphere uses mapCenter and mapScale, both final by this point, and loads its texture
		// into this context.
		sphere = new Sphere(mapCenter, 130.0f, 12, 12, mapScale, 1, 3, 0.0f);
		sphere.loadTexture(gl, context);

		// Front face in counter-clock-wise orientation
		gl.glFrontFace(GL10.GL_CCW);
		gl.glCullFace(GL10.GL_FRONT); 
		
		// Full map path, from the selected map's directory and file name.
		mapData.plik_mapy = c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_mapy;

		// A failed load closes the progress dialog and sets rendererGoingOut, so the first frame
		// leaves the 3D view.
		try {
			mapData.wczytaj_mape();
		} catch (final IOException e) {
			e.printStackTrace();
			c_Opcje.progressDialog.dismiss();
			rendererGoingOut = true;
			return;
		}
		
		final long mapaPoziomo = (mapData.powiekszenia[1].wys_obraz);
		final long mapaPionowo = (mapData.powiekszenia[1].szer_obraz);
		c_Opcje.progressDialog.dismiss();

		// maksymalny rozmiar tekstury obsługiwany przez urządzenie
		final IntBuffer maxTexSizeBuffer = IntBuffer.allocate(1);
		// An exact match with a texSizes entry gives its index; a limit above 4096 caps the level
		// at 3, e.g. 2048 gives 2 and 8192 gives 3.
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTexSizeBuffer);
		final int maxTexSize = maxTexSizeBuffer.get();
		Log.i("METHODS", "MTS: " + maxTexSize);
		maxTexLevel = 0;
		while (maxTexLevel < 4 && texSizes[maxTexLevel] != maxTexSize) {
			maxTexLevel++;
		}
		if (texSizes[3] < maxTexSize) {
			maxTexLevel = 3;
		}
		Log.i("METHODS", "textureSize[maxTexSizeINDEX]: " + texSizes[maxTexLevel]);
		
		// Without a GPS fix both the marker and the camera start at the map centre.
		if (c_Opcje.gpsOpcje.gpsWlacz && c_Opcje.gpsOpcje.gpsUstalonePolozenie()) {
			gpsLatitude = c_Opcje.gpsOpcje.sz_gpsOpcje;
			gpsLongitude = c_Opcje.gpsOpcje.dl_gpsOpcje;
			
			c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(gpsPosX, gpsPosY, gpsLatitude, gpsLongitude);
		} else {			
			gpsPosX[0] = mapCenter[0];
			gpsPosY[0] = mapCenter[1];
			cameraPos = cam.GetPosition();
			cameraPos[0] = (float) gpsPosX[0];
			cameraPos[1] = (float) gpsPosY[0];
			cam.SetPosition(cameraPos);			
		}
		
		// First build at the current zoom level; pendingRefresh is then cleared so the first frame
		// does not rebuild again or start a zoom animation.
		actualizeTerrain(gl);
		updateMarkerPos();
		pendingRefresh = false;
	}

	// ========== SPRAWDZENIE WYJŚCIA OBSZARU POZA GRANICE MAPY ==========
	public boolean outOfTexGlobalBorder() {
		// True when the tile window reaches beyond the grid; the upper tests compare with mapCols
		// and mapRows themselves, not the last index.
		boolean retBool = false;
		retBool = (viewMinCol < 0);
		retBool = retBool | (viewMinRow < 0) | (viewMaxCol > mapCols) | (viewMaxRow > mapRows);

		return retBool;
	}

	// ========== USTAWIANIE POZIOMU POWIĘKSZENIA ==========
	public void setZoomLevel(int zoom) {
		// Levels above 5 or past the map's available levels show minSizeToast and levels below 0
		// show maxSizeToast, both without changing anything. A valid level is stored together with
		// the previous one for the animation, and the rebuild is requested only once a camera
		// exists; actualizeTerrain may still raise the level further.
		if (zoom > 5 || (mapData.powiekszenia != null && zoom >= mapData.powiekszenia.length)) {
			minSizeToast.show();
			return;
		}
		if (zoom < 0) {
			maxSizeToast.show();
			return;
		}
		prevZoomLevel = zoomLevel;
		zoomLevel = zoom;
		if (cam != null) {
			pendingRefresh = true;
		}
	}
}
