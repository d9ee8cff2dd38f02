package dalvenor.kamap.d3;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A tube of `sides` segments between a bottom ring at z=0 and a top ring at z=height, drawn as
 * indexed triangles. Indices are bytes read as GL_UNSIGNED_BYTE, so the largest index, 2*sides-1,
 * must stay within 255.
 */
public class cylinder {
	int sides;
	float[] vertices;
	byte[] indices;
	float[] colors;
	
	float scale = 1.0f;
	float angle;
	float twoPi = (float) (2.0f * Math.PI);
	
	int writeIndex;
	
	FloatBuffer vertexBuffer;
    ByteBuffer vertexByteBuffer;
    FloatBuffer colorBuffer;
    ByteBuffer colorByteBuffer;
    ByteBuffer indexByteBuffer;
    
    float[] fanVertices;
    float[] fanColors;
	byte[] fanIndices;

    FloatBuffer fanVertexBuffer;
    ByteBuffer fanVertexByteBuffer;
    ByteBuffer fanIndexByteBuffer;
    FloatBuffer fanColorBuffer;
    ByteBuffer fanColorByteBuffer;
    
    float posX=0;
    float posY=0;
    float height=4f;

    float minHeight, maxHeight;
    
    float topHeight;
    
    boolean movingDown = true;
    
    float[] startColor = {1.0f, 0.0f, 0.0f, 1.0f};
    float[] endColor = {0.0f, 0.0f, 1.0f, 1.0f};

    // 2 - rysowana jest także górna pokrywa walca
    byte capStyle = 0;
    
    /**
     * @param radius1 - radius of the bottom of the cylinder
     * @param radius2 - radius of the top of the cylinder
     * @param height - height of the cylinder
     * @param sides int: number of sides
     */
    public cylinder( float radius1, float radius2, float height, int sides ) {
        this.sides = sides;
        this.topHeight = height; // przechowaj wysokość słupa
        
        capStyle = 2;
        // Example: sides=4 gives 12 coordinates per ring, 24 vertex floats (8 vertices), 24
        // indices (8 triangles) and 32 color floats.
        int numPoints = sides * 3; // number of coordinates (x, y, z) in one circle
        vertices = new float[numPoints * 2];  // x, y, z : we have two circles, but z is constant in each case, so we need numPoints * 2 total points
        indices = new byte[sides * 2 * 3];
        colors = new float[sides * 2 * 4]; // r, g, b, a: four colors apiece, aligned with the vertices
        angle = 0;

        // Bottom circle vertices
        for (int i = 0;  i < numPoints; i+=3) {
            // x from sin and y from cos put the first vertex at (0, r) and step toward +x; vertex
            // k of the bottom ring pairs with vertex k+sides of the top ring.
            vertices[i + 0] =  (float)Math.sin(angle) * radius1;
            vertices[i + 1] =  (float)Math.cos(angle) * radius1;
            vertices[i + 2] =  0;
            
            // increment the angle based on the number of sides
            angle += twoPi / sides;
        }
        
        // Top circle vertices
        angle = 0;
        for (int i = numPoints; i < (numPoints * 2); i+=3) {
            vertices[i + 0] =  (float)Math.sin(angle) * radius2;
            vertices[i + 1] =  (float)Math.cos(angle) * radius2;
            vertices[i + 2] =  height;
            
            // increment the angle based on the number of sides
            angle += twoPi / sides;
        }
        
        writeIndex = 0;
        // index the vertices to make the indices to be used in the index buffer
        for (int i = 0; i < sides; i = i+1) {

        	// Bottom face
        	if (i + 1 == sides)
        	{
        		// final triangle face at end of bottom face involves the last point and the first point
        		indices[writeIndex++] = (byte)(i + sides); indices[writeIndex++] = (byte)i; indices[writeIndex++] = 0;
        		// final triangle face at the end of the top face involves the first point and the last point again
        		indices[writeIndex++] = 0; indices[writeIndex++] = (byte)sides; indices[writeIndex++] = (byte)(i + sides);
        	}
        	else
        	{
        		// stride along the circumference for each triangle
        		indices[writeIndex++] = (byte)(i + sides); indices[writeIndex++] = (byte)i; indices[writeIndex++] = (byte)(i + 1);
        		// similar to the index just above, offset by the number of sides for the top face
        		indices[writeIndex++] = (byte)(i + 1); indices[writeIndex++] = (byte)(i + sides + 1); indices[writeIndex++] = (byte)(i + sides);
        	}
        }
        
        
        
        // Set the colors
        int redStart = 0;
        
        // Copy in red starting color and blue end color
        for (int i = 0; i < colors.length; i += 4, redStart++){
          
            // The counter runs 0,1,0,1 because -1 is raised back to 0 by the loop, so colors
            // alternate by vertex around each ring, not bottom against top. With an odd `sides`
            // the top ring starts with endColor.
            if( redStart%2==0 ) {
	            colors[i + 0] =  startColor[0];
	            colors[i + 1] =  startColor[1];
	            colors[i + 2] =  startColor[2];
	            colors[i + 3] =  startColor[3];
            } else {
                colors[i + 0] =  endColor[0];
                colors[i + 1] =  endColor[1];
                colors[i + 2] =  endColor[2];
                colors[i + 3] =  endColor[3];
                redStart = -1;            	
            }
        }
  
        // Four bytes per float, in native order so GL reads the floats as stored; the position
        // reset makes GL start at the first element.
        colorByteBuffer = ByteBuffer.allocateDirect( colors.length * 4 );
        colorByteBuffer.order(ByteOrder.nativeOrder());
        colorBuffer = colorByteBuffer.asFloatBuffer();
        colorBuffer.put( colors );
        ((Buffer) colorBuffer).position(0);
        
        vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexByteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

		indexByteBuffer = ByteBuffer.allocateDirect(indices.length);
		indexByteBuffer.order(ByteOrder.nativeOrder());
		indexByteBuffer.put(indices);
		((Buffer) indexByteBuffer).position(0);
      
        // Only this constructor sets capStyle 2 and builds the fan; the three-argument one leaves
        // both unset, so draw never reaches drawFan for it.
        buildFan();
    } // constructor
    
    /**
     * @param radius - radius of the cylinder
     * @param height - height of the cylinder
     * @param sides int: number of sides
     */
    public cylinder( float radius, float height, int sides ) {
        // Same tube with equal radii and no top cap.
        this.sides = sides;
        topHeight = height; // przechowaj wysokość słupa
        int numPoints = sides * 3; // number of coordinates (x, y, z) in one circle
        vertices = new float[numPoints * 2];  // x, y, z : we have two circles, but z is constant in each case, so we need numPoints * 2 total points
        indices = new byte[sides * 2 * 3];
        colors = new float[sides * 2 * 4]; // r, g, b, a: four colors apiece, aligned with the vertices
        angle = 0;

        // Bottom circle vertices
        for (int i = 0;  i < numPoints; i+=3) {
            vertices[i + 0] =  (float)Math.sin(angle) * radius;
            vertices[i + 1] =  (float)Math.cos(angle) * radius;
            vertices[i + 2] =  0;
            
            // increment the angle based on the number of sides
            angle += twoPi / sides;
        }
        
        // Top circle vertices
        angle = 0;
        for (int i = numPoints; i < (numPoints * 2); i+=3) {
            vertices[i + 0] =  (float)Math.sin(angle) * radius;
            vertices[i + 1] =  (float)Math.cos(angle) * radius;
            vertices[i + 2] =  height;
            
            // increment the angle based on the number of sides
            angle += twoPi / sides;
        }
        
        writeIndex = 0;
        // index the vertices to make the indices to be used in the index buffer
        for (int i = 0; i < sides; i = i+1) {

        	// Bottom face
        	if (i + 1 == sides)
        	{
        		// final triangle face at end of bottom face involves the last point and the first point
        		indices[writeIndex++] = (byte)(i + sides); indices[writeIndex++] = (byte)i; indices[writeIndex++] = 0;
        		// final triangle face at the end of the top face involves the first point and the last point again
        		indices[writeIndex++] = 0; indices[writeIndex++] = (byte)sides; indices[writeIndex++] = (byte)(i + sides);
        	}
        	else
        	{
        		// stride along the circumference for each triangle
        		indices[writeIndex++] = (byte)(i + sides); indices[writeIndex++] = (byte)i; indices[writeIndex++] = (byte)(i + 1);
        		// similar to the index just above, offset by the number of sides for the top face
        		indices[writeIndex++] = (byte)(i + 1); indices[writeIndex++] = (byte)(i + sides + 1); indices[writeIndex++] = (byte)(i + sides);
        	}
        }
        
        // Set the colors
        int redStart = 0;
        
        // Copy in red starting color and blue end color
        for (int i = 0; i < colors.length; i += 4, redStart++){
          
            if( redStart%2==0 ) {
	            colors[i + 0] =  startColor[0];
	            colors[i + 1] =  startColor[1];
	            colors[i + 2] =  startColor[2];
	            colors[i + 3] =  startColor[3];
            } else {
                colors[i + 0] =  endColor[0];
                colors[i + 1] =  endColor[1];
                colors[i + 2] =  endColor[2];
                colors[i + 3] =  endColor[3];
                redStart = -1;            	
            }
        }
  
        colorByteBuffer = ByteBuffer.allocateDirect( colors.length * 4 );
        colorByteBuffer.order(ByteOrder.nativeOrder());
        colorBuffer = colorByteBuffer.asFloatBuffer();
        colorBuffer.put( colors );
        ((Buffer) colorBuffer).position(0);
        
        vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexByteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

		indexByteBuffer = ByteBuffer.allocateDirect(indices.length);
		indexByteBuffer.order(ByteOrder.nativeOrder());
		indexByteBuffer.put(indices);
		((Buffer) indexByteBuffer).position(0);
      
    } // constructor
    
	/**
	 * Builds the top cap: vertex 0 is the centre at topHeight, vertices 1..sides copy the top
	 * ring. Example, sides=4: 15 vertex floats, 12 indices, with the last triangle (4, 1, 0)
	 * closing the ring. Needs vertices filled first.
	 */
	void buildFan() {
		// Add an extra vertex for the center, and copy the top circle vertices
		fanVertices = new float[vertices.length/2+3];
		fanIndices = new byte[sides * 3 ];
		// Add an extra color for the center vertex
		fanColors = new float[(sides+1) * 4];

		int writeVertex = 0;
		fanVertices[writeVertex++] = 0.0f;
		fanVertices[writeVertex++] = 0.0f;
		fanVertices[writeVertex++] = topHeight;

		for( int i=vertices.length/2; i < vertices.length; i++ )
			fanVertices[writeVertex++] = vertices[i];

		// Generate tri faces. Each face is defined by a vertex on the
		// circumference, the next point on the circumference and the center vertex.

		writeIndex = 0;

		// we move past the center vertex with the '1' index start point
		for (int i = 1; i <= sides; i++) {
			if (i == sides) {
				// final triangle face goes from the last point to the first
				// point on the circumference, then to the center vertex
				fanIndices[writeIndex++] = (byte) i;
				fanIndices[writeIndex++] = (byte) 1;
				fanIndices[writeIndex++] = 0;
			} else {
				// stride along the circumference for each triangle
				fanIndices[writeIndex++] = (byte) i;
				fanIndices[writeIndex++] = (byte) (i + 1);
				fanIndices[writeIndex++] = 0; // center vertex
			}
		}

		// All vertices are red
		for (int i = 0; i < fanColors.length; i += 4) {
			fanColors[i + 0] = 1.0f;
			fanColors[i + 1] = 0.0f;
			fanColors[i + 2] = 0.0f;
			fanColors[i + 3] = 1.0f;
		}

		fanColorByteBuffer = ByteBuffer.allocateDirect(fanColors.length * 4);
		fanColorByteBuffer.order(ByteOrder.nativeOrder());
		fanColorBuffer = fanColorByteBuffer.asFloatBuffer();
		fanColorBuffer.put(fanColors);
		((Buffer) fanColorBuffer).position(0);

		fanVertexByteBuffer = ByteBuffer.allocateDirect(fanVertices.length * 4);
		fanVertexByteBuffer.order(ByteOrder.nativeOrder());
		fanVertexBuffer = fanVertexByteBuffer.asFloatBuffer();
		fanVertexBuffer.put(fanVertices);
		((Buffer) fanVertexBuffer).position(0);

		fanIndexByteBuffer = ByteBuffer.allocateDirect(fanIndices.length);
		fanIndexByteBuffer.order(ByteOrder.nativeOrder());
		fanIndexByteBuffer.put(fanIndices);
		((Buffer) fanIndexByteBuffer).position(0);
	}

	void setScale( float scale ) {
		this.scale = scale;
	}

	void setPosition( float x, float y ) {
		posX = x;
		posY = y;
	}
	
	/**
	 * The animation range becomes minHeight to minHeight+2, starting at the bottom.
	 */
	void setPositionAndBase( float x, float y, float minHeight ) {
		posX = x;
		posY = y;
		this.minHeight=minHeight;
		this.maxHeight=minHeight+2.0f;
		this.height = minHeight;  // aktualna wysokość
	}
	
	/**
	 * The base sits 0.03 below the nearest terrain sample. Without terrain the current height
	 * becomes the new base.
	 */
	void setPositionOnTerrain( float x, float y, float[] terrain ) {
		if( terrain!=null ) { 
			posX = x;
			posY = y;
			height = searchAltitude( terrain, posX, posY )-0.03f;
			this.minHeight=height;
			this.maxHeight=minHeight+2.0f;
		} else
			setPositionAndBase( x, y, height );
		
	}
	
	/**
	 * Enables nothing itself: relies on the vertex and color client states and transform set by
	 * the caller.
	 */
	void drawFan( GL10 gl ) {
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, fanColorBuffer);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fanVertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, fanIndices.length, GL10.GL_UNSIGNED_BYTE, fanIndexByteBuffer);		
	}
	
	/**
	 * Keeps the given array without copying, keeps the even/odd vertex pattern, and allocates a
	 * new direct buffer on every call.
	 */
	void setStartColor( float[] color ) {
		this.startColor = color;

		// Set the colors
        int index = 0;
        
        // Copy in the starting color and the end color
        for (int i = 0; i < colors.length; i += 4, index++){
          
            if( index%2==0 ) {
	            colors[i + 0] =  color[0];
	            colors[i + 1] =  color[1];
	            colors[i + 2] =  color[2];
	            colors[i + 3] =  color[3];
            } else {
                colors[i + 0] =  endColor[0];
                colors[i + 1] =  endColor[1];
                colors[i + 2] =  endColor[2];
                colors[i + 3] =  endColor[3];
                index = -1;            	
            }
        }

        colorByteBuffer = ByteBuffer.allocateDirect( colors.length * 4 );
        colorByteBuffer.order(ByteOrder.nativeOrder());
        colorBuffer = colorByteBuffer.asFloatBuffer();
        colorBuffer.put( colors );
        ((Buffer) colorBuffer).position(0);
	}
	
	/**
	 * Direction flips only after height leaves the range, so it overshoots by up to one 0.06 step
	 * at each end.
	 */
	void animateHeight() {
		height += (movingDown ? -0.06f : 0.06f );
		if( height < minHeight ) movingDown = false;
		else if( height > maxHeight ) movingDown = true;
	}
	
	/**
	 * With CCW as front and GL_FRONT culled, only faces wound clockwise on screen are drawn;
	 * changing the ring direction or index order flips which side shows. Push and pop keep the
	 * translate and scale from reaching later drawing. On return texturing and lighting are
	 * enabled and culling disabled, whatever they were before.
	 */
	void draw( GL10 gl ) {
		gl.glFrontFace(GL10.GL_CCW);

		// cull front faces
		gl.glCullFace(GL10.GL_FRONT);

		// enable face culling feature
		gl.glEnable(GL10.GL_CULL_FACE);

		gl.glMatrixMode(GL10.GL_MODELVIEW);

		gl.glPushMatrix();

		// position the cylinder based on current height
		gl.glTranslatef(posX, posY, height);

		// scale the cylinder based on current scaling factor
		gl.glScalef(scale, scale, scale);
		
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_BYTE, indexByteBuffer);
		
		if(capStyle == 2) {
			drawFan( gl );
		}

		gl.glPopMatrix();

		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glFlush();

		// Re-enable...
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_CULL_FACE);		
	}
	
	void setEndColor( float[] color ) {
		this.endColor = color;

		// Set the colors
        int index = 0;
        
        // Copy in the starting color and the end color
        for (int i = 0; i < colors.length; i += 4, index++){
          
            if( index%2==0 ) {
	            colors[i + 0] =  startColor[0];
	            colors[i + 1] =  startColor[1];
	            colors[i + 2] =  startColor[2];
	            colors[i + 3] =  startColor[3];
            } else {
                colors[i + 0] =  color[0];
                colors[i + 1] =  color[1];
                colors[i + 2] =  color[2];
                colors[i + 3] =  color[3];
                index = -1;            	
            }
        }

        colorByteBuffer = ByteBuffer.allocateDirect( colors.length * 4 );
        colorByteBuffer.order(ByteOrder.nativeOrder());
        colorBuffer = colorByteBuffer.asFloatBuffer();
        colorBuffer.put( colors );
        ((Buffer) colorBuffer).position(0);
	}

	/**
	 * Same as draw but without push and pop: translate and scale stay in the current matrix, so
	 * the caller must save and restore it.
	 */
	void drawBody( GL10 gl ) {
		gl.glFrontFace(GL10.GL_CCW);

		// cull front faces
		gl.glCullFace(GL10.GL_FRONT);

		// enable face culling feature
		gl.glEnable(GL10.GL_CULL_FACE);

		// position the cylinder based on current height
		gl.glTranslatef(posX, posY, height);

		// scale the cylinder based on current scaling factor
		gl.glScalef(scale, scale, scale);
		
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_BYTE, indexByteBuffer);
		
		if(capStyle == 2) {
			drawFan( gl );
		}

		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glFlush();

		// Re-enable...
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_CULL_FACE);		
	}
	
 
	  /**
	   * @param terrain  mapa wysokości
	   * @param x  szukana współrzędna x
	   * @param y  szukana współrzędna y
	   * @return wysokość najbliższego punktu terenu
	   */
	  public float searchAltitude( float[] terrain, float x, float y ) {
		  // Logs the height field, not an argument.
		  Log.i("SEARCH_ALT", "Szukany punkt: "+ x + " "+ y + " "+height);
		  float minDistance = 1000.0f;
		  int minIndex = 0;
		  for( int i=0; i <= terrain.length-6; i+= 6 ) {
			  float val = Math.abs(terrain[i + 0] - x) + Math.abs(terrain[i + 1] - y);
			  if( minDistance > val ) {
				  minDistance = val;
				  minIndex = i;				  
			  }
		  }
		  Log.i("SEARCH_ALT", "Znaleziony punkt: "+ terrain[minIndex + 0] + " "
				  + terrain[minIndex + 1] + " "+ terrain[minIndex + 2]);
		  return terrain[minIndex + 2];
	  }

}
