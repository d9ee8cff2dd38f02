package dalvenor.kamap.d3;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

import dalvenor.kamap_pro.c_Opcje;

/**
 * Kamera widoku 3D (EngineRenderer). Patrzy na punkt pv (ulamki szerokosci mapy, jak polozenie_X/Y
 * sciezek) z odleglosci promien * skala mapy, pod katami:
 * - katXY w polobrotach (okres 2): 1.5 = patrzenie na polnoc mapy, StartRotateRight zwieksza kat;
 * - katYZ: 0.10 = patrzenie pionowo w dol, 0.38 = poziomo; StartRotateUP zmniejsza kat.
 * Obroty rozpoczete przez Start* postepuja w Look, raz na klatke.
 */
public class Camera {

	static final float KAT_YZ_MIN = 0.10f;
	static final float KAT_YZ_MAX = 0.38f;

	/** Punkt na ktory patrzy kamera {x, y, z}, x i y jako ulamki szerokosci mapy. */
	public float[] pv;
	public boolean moveStarted = false;

	float katXY;
	float katYZ;
	float krokPrzesuwania;		// czulosc przesuwania palcem
	float[] up;
	float odlegloscWidoku;
	float skalaMapy;
	float promien = 0.1f;
	float dzielnikRuchu = 1.0f;
	float predkoscObrotu = 0.0047f;
	float modyfikatorObrotuGoraDol = 2f;
	int szerokoscEkranu = 1, wysokoscEkranu = 1;

	float startX, startY;

	// granica obszaru terenu zbudowanego przez renderer
	float granicaMinX = -1, granicaMinY = -1, granicaMaxX = 2, granicaMaxY = 2;
	boolean brzegL, brzegP, brzegD, brzegG;	// obszar dochodzi do brzegu mapy
	boolean przesunieto = false;

	float markerX = -1, markerY = -1;

	// 0 - stop, 1 - szybko, 2 - wolno
	int obrotPrawo, obrotLewo, obrotGora, obrotDol;

	public Camera(float[] center, float katXY, float katYZ, float krokPrzesuwania, float[] up, float viewDistance, float mapScale) {
		pv = new float[] { center[0], center[1], center[2] };
		this.katXY = katXY;
		this.katYZ = katYZ;
		this.krokPrzesuwania = krokPrzesuwania;
		this.up = up;
		odlegloscWidoku = viewDistance;
		skalaMapy = mapScale;
	}

	public void Look(GL10 gl) {
		float szybko = predkoscObrotu, wolno = predkoscObrotu / 4;
		if (obrotPrawo != 0) katXY += (obrotPrawo == 1) ? szybko : wolno;
		if (obrotLewo != 0) katXY -= (obrotLewo == 1) ? szybko : wolno;
		if (katXY >= 2) katXY -= 2;
		if (katXY < 0) katXY += 2;
		if (obrotGora != 0) katYZ -= ((obrotGora == 1) ? szybko : wolno) / modyfikatorObrotuGoraDol;
		if (obrotDol != 0) katYZ += ((obrotDol == 1) ? szybko : wolno) / modyfikatorObrotuGoraDol;
		if (katYZ < KAT_YZ_MIN) katYZ = KAT_YZ_MIN;
		if (katYZ > KAT_YZ_MAX) katYZ = KAT_YZ_MAX;

		double teta = katXY * Math.PI;
		double fi = (1.0 - (katYZ - KAT_YZ_MIN) / (KAT_YZ_MAX - KAT_YZ_MIN)) * Math.PI / 2;
		float r = promien * skalaMapy;
		float cx = pv[0] * skalaMapy, cy = pv[1] * skalaMapy, cz = pv[2];
		float ex = cx + (float) (r * Math.cos(fi) * Math.cos(teta));
		float ey = cy + (float) (r * Math.cos(fi) * Math.sin(teta));
		float ez = cz + (float) (r * Math.sin(fi));
		if (fi > Math.PI / 2 - 0.001) {
			// patrzenie pionowo w dol: "gora" ekranu w kierunku patrzenia
			GLU.gluLookAt(gl, ex, ey, ez, cx, cy, cz, (float) -Math.cos(teta), (float) -Math.sin(teta), 0);
		} else
			GLU.gluLookAt(gl, ex, ey, ez, cx, cy, cz, up[0], up[1], up[2]);
	}

	/** Prawda, gdy punkt widoku wyszedl poza srodek zbudowanego obszaru terenu (trzeba go przebudowac). */
	public boolean camMoved() {
		if (!przesunieto)
			return false;
		przesunieto = false;
		float mx = (granicaMaxX - granicaMinX) / 4, my = (granicaMaxY - granicaMinY) / 4;
		return (!brzegL && pv[0] < granicaMinX + mx) || (!brzegP && pv[0] > granicaMaxX - mx)
				|| (!brzegD && pv[1] < granicaMinY + my) || (!brzegG && pv[1] > granicaMaxY - my);
	}

	public void SetMoveBorder(float minX, float minY, float maxX, float maxY, int minCol, int minRow, int maxCol,
			int maxRow, int cols, int rows) {
		granicaMinX = minX;
		granicaMinY = minY;
		granicaMaxX = maxX;
		granicaMaxY = maxY;
		brzegL = minCol <= 0;
		brzegP = maxCol >= cols - 1;
		brzegD = minRow <= 0;
		brzegG = maxRow >= rows - 1;
	}

	public void StartMove(float x, float y) {
		startX = x;
		startY = y;
	}

	/** Przesuwanie palcem: teren idzie za palcem. */
	public void Move(float x, float y) {
		float dx = x - startX, dy = y - startY;
		startX = x;
		startY = y;
		float k = promien * dzielnikRuchu / szerokoscEkranu;
		double teta = katXY * Math.PI;
		// kierunek patrzenia (-cos, -sin), prawo ekranu (-sin, cos)
		float px = pv[0] - k * (dx * (float) -Math.sin(teta) - dy * (float) -Math.cos(teta));
		float py = pv[1] - k * (dx * (float) Math.cos(teta) - dy * (float) -Math.sin(teta));
		SetPosition(new float[] { px, py, pv[2] });
	}

	public float[] GetPosition() {
		return new float[] { pv[0], pv[1], pv[2] };
	}

	public void SetPosition(float[] xyz) {
		pv[0] = Math.max(0f, Math.min(1f, xyz[0]));
		pv[1] = Math.max(0f, xyz[1]);
		pv[2] = xyz[2];
		przesunieto = true;
		c_Opcje.cameraPosition = GetPosition();
	}

	/** Prawda, gdy znacznik GPS przesunal sie o wiecej niz 1/20 promienia widoku. */
	public boolean posMarkerMoved(float x, float y) {
		float prog = promien / 20;
		if (Math.abs(x - markerX) > prog || Math.abs(y - markerY) > prog) {
			markerX = x;
			markerY = y;
			return true;
		}
		return false;
	}

	public void SetScreenDimensions(int w, int h) {
		szerokoscEkranu = (w > 0) ? w : 1;
		wysokoscEkranu = (h > 0) ? h : 1;
	}

	public void SetMoveDiv(float d) {
		dzielnikRuchu = d;
	}

	public void SetRotateSpeed(float s) {
		predkoscObrotu = s;
	}

	public void setRotateUDRadiusModif(float m) {
		modyfikatorObrotuGoraDol = m;
	}

	public void SetRadius(float r) {
		promien = r;
	}

	public void setNumerPowiekszenia(int numer) {
		c_Opcje.numerPowiekszenia3D = numer;
	}

	public void StartRotateRight() { obrotPrawo = 1; }
	public void StartRotateRightSlow() { obrotPrawo = 2; }
	public void StopRotateRight() { obrotPrawo = 0; }
	public void StartRotateLeft() { obrotLewo = 1; }
	public void StartRotateLeftSlow() { obrotLewo = 2; }
	public void StopRotateLeft() { obrotLewo = 0; }
	public void StartRotateUP() { obrotGora = 1; }
	public void StartRotateUPSlow() { obrotGora = 2; }
	public void StopRotateUP() { obrotGora = 0; }
	public void StartRotateDOWN() { obrotDol = 1; }
	public void StartRotateDOWNSlow() { obrotDol = 2; }
	public void StopRotateDOWN() { obrotDol = 0; }

	public boolean StateRotateUP() { return obrotGora != 0; }
	public boolean StateRotateDOWN() { return obrotDol != 0; }

	public float getAngleXY() { return katXY; }
	public float getAngleYZ() { return katYZ; }
}
