/*
 * Textured sky dome. The constructor fills direct, native-order buffers with a triangle strip of
 * vertices and texture coordinates. draw renders the strip at the set position with depth testing
 * off, so the dome never hides what is drawn after it. loadTexture must run on the GL thread
 * before draw to create the texture from the "sky" drawable, and releaseTexture frees it.
 */
package dalvenor.kamap.d3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Sphere {

	FloatBuffer vertexBuffer;
	ByteBuffer vertexBytes;
	FloatBuffer texCoordBuffer;
	ByteBuffer texCoordBytes;
	int vertexCount;
	int latitudeSteps;
	int longitudeSteps;
	float positionScale = 1;
	float radius;
	float scale = 1;
	Bitmap skyBitmap = null;
	int textureRepeatS;
	int textureRepeatT;
	float textureOffset = 0;
	float position[] = new float[3];
	
	int textureIds[];
	
	public Sphere( float position[], float radius, int latitudeSteps, int longitudeSteps, float positionScale,
			int textureRepeatS, int textureRepeatT, float textureOffset ) {
		this.radius = radius;
		this.latitudeSteps = latitudeSteps;
		this.longitudeSteps = longitudeSteps;
		this.positionScale = positionScale;
		this.position[0] = position[0];
		this.position[1] = position[1];
		this.position[2] = position[2];
		this.textureRepeatS = textureRepeatS;
		this.textureRepeatT = textureRepeatT;
		this.textureOffset = textureOffset;
		
		// X,Y,Z - koordynaty dla jednego wierzchołka
		int vertexBytesN = (latitudeSteps*(longitudeSteps+1))*3*4*2;
		// Each latitude row emits two vertices per longitude step, including a closing step at
		// longitudeSteps, and each vertex is 3 floats of 4 bytes. For 10 rows and 20 steps that is
		// 10*21*2 = 420 vertices and 5040 bytes.
		this.vertexBytes = ByteBuffer.allocateDirect( vertexBytesN );
		this.vertexBytes.order(ByteOrder.nativeOrder());
		this.vertexBuffer = this.vertexBytes.asFloatBuffer(); 

		// S,T - koordynaty textury dla jednego wierzchołka
		this.texCoordBytes = ByteBuffer.allocateDirect( ((latitudeSteps)*(longitudeSteps+1))*2*4*2);
		// The texture buffer holds the same vertex count with 2 floats per vertex.
		this.texCoordBytes.order(ByteOrder.nativeOrder());
		this.texCoordBuffer = this.texCoordBytes.asFloatBuffer(); 

		// buildVertices fills both buffers and resets their positions to 0, which the pointer
		// setup in draw relies on.
		this.vertexCount = this.buildVertices();

		this.textureIds = new int[1];
		
		Log.i("SPHERE","SPHERE vertexBytes: " + vertexBytesN );
	}
	
	int buildVertices() {
		int numVertices = 0;
		// Latitude runs from -PI up to 0 in latitudeSteps increments, and longitude from 0 to
		// 2*PI. Each pass emits the vertex at the current latitude and the one a step above, so
		// successive pairs form the triangle strip.
		double lInc = (Math.PI)/latitudeSteps;
		double lLat = -Math.PI;
		double lLongInc = (2f * Math.PI)/longitudeSteps;
		
		float mTT = textureOffset;
		
		for( int lat = 0; lat < latitudeSteps; lat++ ) {
			Log.i("SPHERE","V: " +mTT);
			float mTs = 0.0f;
			double lLong = 0;
			
			for( int lon = 0; lon <= longitudeSteps; lon++ ) {
				
				this.vertexBuffer.put(radius* (float)Math.sin(lLat)*(float)Math.cos(lLong));
				this.vertexBuffer.put(radius* (float)Math.sin(lLat)*(float)Math.sin(lLong));
				this.vertexBuffer.put(radius* (float)Math.cos(lLat));
				
				this.texCoordBuffer.put(mTs);
				this.texCoordBuffer.put(mTT);

				numVertices++;

				this.vertexBuffer.put(radius* (float)Math.sin(lLat + lInc)*(float)Math.cos(lLong));
				this.vertexBuffer.put(radius* (float)Math.sin(lLat + lInc)*(float)Math.sin(lLong));
				this.vertexBuffer.put(radius* (float)Math.cos(lLat + lInc));
				
				this.texCoordBuffer.put(mTs);
				// The T step uses the integer division latitudeSteps/textureRepeatT: 10 rows with
				// repeat 2 give 1/5 = 0.2 per row, and with repeat 3 give 1/3. A repeat above
				// latitudeSteps makes the step infinite. S follows the same rule with
				// longitudeSteps/textureRepeatS.
				this.texCoordBuffer.put(1.0f/(latitudeSteps/textureRepeatT)+mTT);
				
				numVertices++;

				lLong+=lLongInc;
				mTs += 1.0f/(longitudeSteps/textureRepeatS);
			}
			lLat+=lInc;
			mTT += 1.0f/(latitudeSteps/textureRepeatT);
		}
		((Buffer) this.vertexBuffer).position(0);
		((Buffer) this.texCoordBuffer).position(0);
		// The result, 2*(longitudeSteps+1)*latitudeSteps, is the count passed to glDrawArrays.
		return numVertices;
	}

	void setScale( float scale ) {
		this.scale = scale;
	}
	
	void releaseTexture(GL10 gl) {
		// Id 0 means glGenTextures has not filled the slot, so nothing is deleted.
		if( this.textureIds[0] != 0 ) {
			gl.glDeleteTextures( 1, this.textureIds, 0 );
		}
	}
	void loadTexture(GL10 gl, Context context) {
		gl.glGenTextures( 1, textureIds, 0 );
		gl.glBindTexture( GL10.GL_TEXTURE_2D, textureIds[0] );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
		gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );

		// A bitmap left from an earlier load is recycled before it is replaced.
		if( this.skyBitmap != null ) {
			this.skyBitmap.recycle();
		}

		final Resources resources = context.getResources();                  
		final String packageName = context.getPackageName();
		final InputStream skyStream = resources.openRawResource(
                resources.getIdentifier("sky", "drawable", packageName));
		try {
			this.skyBitmap	= BitmapFactory.decodeStream(skyStream);
		} finally {
			try {
				skyStream.close();
			} catch( IOException e ) {
				Log.w("SPHERE", "Could not close sky resource stream", e);
			}
		}
		
		// texImage2D copies the pixels to GL, so the bitmap can be recycled right after the
		// upload.
		if( this.skyBitmap != null ) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, this.skyBitmap, 0 );
			this.skyBitmap.recycle();
		}
		
	}
	void setPosition(float position[]) {
		this.position[0] = position[0];
		this.position[1] = position[1];
		// z is lowered by one unit from the given position.
		this.position[2] = position[2]-1;
	}

	void draw( GL10 gl ) {
		gl.glFrontFace( GL10.GL_CCW ); // selects front faces draw counterclockwise
		gl.glCullFace( GL10.GL_BACK );
		gl.glEnable( GL10.GL_CULL_FACE );
		// Depth testing is off while the dome draws and is turned back on at the end; culling is
		// enabled only for this draw.
		gl.glDisable( GL10.GL_DEPTH_TEST );
		gl.glMatrixMode( GL10.GL_MODELVIEW );
		gl.glPushMatrix();
		
		// x and y are scaled by positionScale and z by 1.1, on top of the one-unit drop from
		// setPosition.
		gl.glTranslatef( this.position[0]*this.positionScale,
				         this.position[1]*this.positionScale,
				         this.position[2]*1.1f );
		
		gl.glEnable( GL10.GL_TEXTURE_2D );
		gl.glBindTexture( GL10.GL_TEXTURE_2D, this.textureIds[0] );
		// z is scaled 1.5 times more than x and y, stretching the dome vertically.
		gl.glScalef(scale, scale, scale*1.5f);
		gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
	    gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, this.texCoordBuffer );
		
		gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, this.vertexBuffer );
		gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, this.vertexCount );
		gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
		gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		gl.glPopMatrix();
		gl.glEnable( GL10.GL_DEPTH_TEST );
		gl.glDisable( GL10.GL_CULL_FACE );
		gl.glFlush();
	}
	
}
