/*
 * Draws a flag: a four-sided pole, built as a cylinder with equal radii, plus a flat cloth in the
 * x-z plane at the top of the pole. BASIC cloth is one triangle and MAIN cloth is a rectangle made
 * of two triangles, both in one uniform colour set through setColor. draw wraps the inherited
 * drawBody in a matrix push and pop, so the pole's translate and scale also place the cloth and
 * are undone afterwards.
 */
package dalvenor.kamap.d3;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class flag extends cylinder {
	public static byte BASIC=0, MAIN=1;
	byte type;
	float[] flagColor = { 1.0f, 0.0f, 0.0f, 1.0f }; // kolor plachty flagi
	FloatBuffer flagVertexBuffer;
    ByteBuffer flagVertexByteBuffer;
    float[] flagVertices;

    /**
     * 
     * @param radius
     * @param height
     * @param flagHeight
     * @param flagWidth
     * @param type
     */
	public flag(float radius, float height, float flagHeight, float flagWidth, byte type) {
		super(radius, radius, height, 4);
		
		this.type = type;
		
		// type must be BASIC or MAIN, as only those allocate the vertex array.
		if( type==flag.BASIC)
			flagVertices=new float[9];
		else if( type==flag.MAIN )
			flagVertices=new float[18];

		// Both types share the edge along the pole, from its top down by flagHeight.
		flagVertices[0]=0;  flagVertices[1]=0; flagVertices[2]=height;
		flagVertices[3]=0; flagVertices[4]=0; flagVertices[5]=height-flagHeight;

		if( type==flag.BASIC ) {
			// The pennant tip sits halfway down that edge; for example, height 3 and flagHeight 1
			// put it at z 2.5.
			flagVertices[6]=flagWidth; flagVertices[7]=0; flagVertices[8]=height-flagHeight/2.0f;
		}
		
		if( type==flag.MAIN ) {
			// The triangles (0,h)-(0,h-fh)-(w,h-fh) and (w,h-fh)-(w,h)-(0,h), given in x and z,
			// tile the rectangle.
			flagVertices[6]=flagWidth; flagVertices[7]=0; flagVertices[8]=height-flagHeight;
			flagVertices[9]=flagWidth; flagVertices[10]=0; flagVertices[11]=height-flagHeight;
			
			flagVertices[12]=flagWidth; flagVertices[13]=0; flagVertices[14]=height;
			
			flagVertices[15]=0; flagVertices[16]=0; flagVertices[17]=height;
		}

		flagVertexByteBuffer = ByteBuffer.allocateDirect( flagVertices.length * 4 );
        flagVertexByteBuffer.order(ByteOrder.nativeOrder());
        flagVertexBuffer = flagVertexByteBuffer.asFloatBuffer();
        flagVertexBuffer.put( flagVertices );
        ((Buffer) flagVertexBuffer).position(0);
	}

	void setColor( float[] rgba ) {
		flagColor = rgba;
	}

	@Override
	void setScale( float scale ) {
		super.setScale(scale);
	}

	@Override
	void setPositionAndBase( float x, float y, float minHeight ) {
		super.setPositionAndBase(x, y, minHeight);
	}
	
	@Override
	void animateHeight() {
		super.animateHeight();
	}
	
	@Override
	void draw( GL10 gl ) {
		// rysuj cylinder będący masztem
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		gl.glPushMatrix();

		super.drawBody(gl);

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, flagVertexBuffer);

		// drawBody ends by disabling the colour array, so this constant colour applies to the
		// whole cloth.
		gl.glColor4f(flagColor[0], flagColor[1], flagColor[2], flagColor[3]);
		if (type == flag.BASIC)
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
		else if (type == flag.MAIN)
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glFlush();
		// Re-enable...
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_LIGHTING);

		gl.glPopMatrix();
	}


}
