/*
 * Decodes a packed sprite and font sheet from bytes and draws its frames, multi-part sequences and
 * numeric glyphs. The constructor reads per-frame sizes and builds one Image per frame, plus
 * optional mirrored ones, by patching a shared image buffer; it then reads part records and glyph
 * records. Drawing runs from drawNumber to drawFrameSequence to drawAny. drawAny either draws the
 * prebuilt Image or decompresses the frame's pixel runs into a render cache and draws them with
 * drawRGB. That cache is private to the sheet or, with sharedCache, shares one cursor with every
 * sheet in instances.
 */
package app.physics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  /**
   * Sheets whose cache slots are all invalidated when a shared render cache runs out of room.
   */
  public static Vector instances;
  
  public boolean sharedCache = false;
  
  /**Tamanio global para las cache de render*/
  public int capacity;
  /**Cache de renderizado*/
  public int pixelBuffer[] = null;
  /**Buffer que se dibuja en pantalla*/
  public int renderedBuffer[];
  /**Posicion de cada frame en la cache, -1 si aun no se ha dibujado*/
  public int renderedCacheIndices[];
  
  /**Posicion donde quedo la cache de las imagenes antes de reemplazarla*/
  public static int sharedRenderCacheCursor;
  /**
   * Next free position in pixelBuffer for a newly decompressed frame. With sharedCache it is
   * loaded from the static cursor at the start of each draw and written back after decoding.
   */
  public int renderCacheCursor;
  
  /**Pixeles de todas las paginas*/
  public int pixels[];
  
  // CompressedTiles
  public int pageStart[];

  /**
   * Run codes for all frames: the bytes from pageStart[f] up to pageStart[f+1] describe frame f.
   * Each byte holds a page index in its cutMask bits and a run length minus one above cutShift.
   */
  public byte page[];
  
  public byte cutShift;
  /**Mascara para parsear la informacion de las paginas*/
  public int cutMask;
  public int pageCount;
  public int pageSize;
  
  /**Imagen real usada para el rendimiento*/
  public Image useSeqImage[];
  
  /**
   * Number of pixel sets in pixels. currentFrame selects which set drawFrame copies from and which
   * block of cache slots it uses.
   */
  public byte frameLimit;
  public byte currentFrame = 0;
  
  /**Numero de frames total**/
  public int frameCount;
  /**Data compresa de width y height*/
  public byte[] frameRecords;
  
  /**Numero de glifos en la fuente*/
  public short glyphCount;
  
  /**Indicador de uso de image o no*/
  public boolean useImages = true;
  
  /**1 or 2 bytes per entry, depending on the sizes of frames*/
  public boolean wideEntries;
  
  /**Fila temporal para voltear las paginas*/
  public int[] flipRow;

  /* CRC32 table. */
  private static int[] crcTable;

	// funcion para dibujar viejo o nuevo
	private void drawAny(Graphics g, int a, int b, int c, byte ad)
	{
		
		// The two checks are exclusive, so exactly one drawing path runs per call.
		if (useImages)
		{
			// nuevo
			drawImageFrame(g , a, b, c, ad);
		}
			
		if (!useImages)
		{
			// original
			drawFrame(g , a, b, c, ad);
		}
		
	}
    
    /**
     * Invalidates the cache slots of every sheet in instances. A wrapped shared cursor may
     * overwrite frames that any of those sheets stored.
     */
    private static void clearAll()
    {
    	Enumeration e = instances.elements();
    	while(e.hasMoreElements())
    	{
    		SpriteSheet sp = (SpriteSheet)e.nextElement();
    		sp.clearSlots();
    	}
    }
    
    private void clearSlots()
    {
    	int renderedCacheIndicesLen = renderedCacheIndices.length;
	    for (int i = 0; i < renderedCacheIndicesLen; i++)
	    	renderedCacheIndices[i] = -1;
    }
    
    private void resetCache()
    {    	
    	// A shared cache must also forget other sheets' entries; a private one resets only its own
    	// slots and cursor.
    	if(sharedCache)
    	{
    		clearAll();
    		sharedRenderCacheCursor = 0;
    	}else{
    		clearSlots();
    		renderCacheCursor = 0;
    	}
    }
	
	public final void setFrame( int mirror )
    {
        // Values at or above frameLimit are ignored and the current frame stays.
        if ( mirror >= frameLimit)
            return;
        
        currentFrame = ( byte ) mirror;
    }

	/**
	 * Mirrors a decompressed frame in place, one row at a time. Each row is copied to flipRow
	 * first so writes do not clobber pixels still to be read; a row a,b,c becomes c,b,a.
	 * destinationOffset is a slot index in renderedCacheIndices, not a pixel offset.
	 */
	private void flipPage (int destinationOffset, int pageWidth, int pageHeight)
	{
		if (this.flipRow==null||this.flipRow.length < pageWidth)
			flipRow = new int[pageWidth];
		int currentPageOffset=this.renderedCacheIndices[destinationOffset];
		for (int i = 0; i < pageHeight; i++)
		{
			System.arraycopy( this.pixelBuffer, currentPageOffset+(i*pageWidth), this.flipRow, 0, pageWidth);
			int j=0;
			int rowOffset=currentPageOffset+(i*pageWidth);
			while (j<pageWidth)
		        {
				pixelBuffer[rowOffset+j]=flipRow[pageWidth-1-j];
				j++;
		        }

		}
	}
	private void drawFrame (Graphics graphics, int frm, int x, int y, byte transform)
	{
		if(sharedCache) renderCacheCursor = sharedRenderCacheCursor;
		int size=0;
		int width = widthAt(frm);
		int height = heightAt(frm);
		size=width*height;
		int runtimeFrame;
		int startSource=frm;
		// Mirrored copies get their own slots after all unmirrored ones. With frameCount 10,
		// frameLimit 1, currentFrame 0 and frm 3, the mirrored frame uses slot 13 and the plain
		// one slot 3.
		if (transform ==1)
		{
			//flip
			runtimeFrame= frameCount * frameLimit+frm;
		}else{
			//no flip
			runtimeFrame= frm;
		}

		int dstAddres = renderedCacheIndices[frameCount * currentFrame + (runtimeFrame)];
		if (dstAddres == -1)//memory not drawn, page from file and draw page
		{
			// A slot of -1 means the frame is not decoded yet. It is placed at the cursor, or at
			// zero after clearing the cache when cursor plus width*height would exceed capacity.
			dstAddres = renderCacheCursor;
			//Si no hay espacio, reset conditionally
			if (capacity-((dstAddres + size))<0)
			{
				resetCache();
				dstAddres=0;
			}
			renderedCacheIndices[frameCount * currentFrame + runtimeFrame] = dstAddres;

			//Decompress page into memory
			int currentDestinationAddres=dstAddres;
			for (int i=pageStart[startSource];i<pageStart[startSource+1];i++)
			{
				// Example with cutShift 4 and cutMask 0x0F: byte 0x23 copies 3 pixels from page 3
				// of the current pixel set and advances the destination by 3.
				int pageIndex= cutMask&page[i];
				//pixeles per index
				int pixelPageLength=(((0xff&page[i])>>>cutShift)+1);
	            	System.arraycopy (this.pixels, currentFrame * pageSize * pageCount + (pageIndex * pageSize), this.pixelBuffer, currentDestinationAddres, pixelPageLength);
				currentDestinationAddres+=pixelPageLength;
			}
	          if (transform == 1)
	          {
	        	  flipPage (frameCount * currentFrame + (runtimeFrame), width, height);
	          }
			// The cursor moves past the decoded pixels, so the next frame is stored after this
			// one.
			renderCacheCursor=currentDestinationAddres;
			if(sharedCache)
			sharedRenderCacheCursor=renderCacheCursor;
		}
		renderedBuffer=pixelBuffer;

		boolean translateGraphics=false;
		int copyDestinationOffsetX=0;
		int copyDestinationOffsetY=0;
		int yOrigin=y;
		int xOrigin=x;
		// drawRGB con coordenadas negativas: se traslada el origen
        if(((x<0||y<0)?true:false))
        {
        	// With a negative coordinate, the Graphics origin moves to (x, y) and drawing happens
        	// at (0, 0); the origin is restored after drawRGB.
        	copyDestinationOffsetX=x;
        	copyDestinationOffsetY=y;
        	xOrigin=0;
        	yOrigin=0;
        	translateGraphics=true;
        	graphics.translate(copyDestinationOffsetX,copyDestinationOffsetY);
        }
        
		// dstAddres is the frame's offset in the cache and width its scanline length, matching the
		// contiguous rows written above.
		graphics.drawRGB(renderedBuffer, dstAddres, width, xOrigin, yOrigin, width, height, true);
		if(translateGraphics)
		graphics.translate(-copyDestinationOffsetX,-copyDestinationOffsetY);

	}
	
	public SpriteSheet(byte[] data, int offset)
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, data.length- offset);
			DataInputStream dis = new DataInputStream(bais);
			
			byte versionByte;
			// Only version 1 carries the wideEntries flag; otherwise entries stay one byte.
			if ((versionByte = dis.readByte()) == 1)
			{
				wideEntries = dis.readByte() == 1;
			}
			//Numero de frames total
			frameCount = dis.readShort();
			//Records de width y height
			frameRecords = new byte[wideEntries ? frameCount << 2 : frameCount << 1];
			//Carga las entradas completas con el contenido de width y height
			for (int i = 0; i < frameCount; i++)
			{
				// ancho
		           readEntry(dis, this.frameRecords,i<<1);
				// largo
		           readEntry(dis, this.frameRecords,(i<<1)+1);

			}

	        // The second half holds mirrored images, indexed as frame plus frameCount.
	        useSeqImage = new Image[frameCount << 1];
	    			
	            byte largePageArrayLength[]  = new byte[(dis.readInt())];
	            dis.read(largePageArrayLength);           
	            
	            byte pageStartLength[]  = new byte[(dis.readInt())]; 
	            dis.read(pageStartLength);
	            
	            byte leadedPages[]  = new byte[(dis.readInt())]; 
	            dis.read(leadedPages);            

	            // buffer donde se arma cada imagen PNG
	            byte imageBuffer[] = new byte[(largePageArrayLength.length + pageStartLength.length + leadedPages.length + (dis.readInt()))];
	            // The buffer is sized from the three block lengths plus a maximum image size. The
	            // first two blocks are copied once at its start, and each frame's data goes after
	            // them with the third block after the data, so readImage only rewrites the middle.
	            System.arraycopy(largePageArrayLength, 0, imageBuffer, 0, (largePageArrayLength.length));
	            System.arraycopy(pageStartLength, 0, imageBuffer, (largePageArrayLength.length), (pageStartLength.length));

	        for (int i =0; i < frameCount; i++)
	        {
	            this.useSeqImage[i] =
	            readImage (
	                dis,
	                imageBuffer,
	                largePageArrayLength,
	                pageStartLength,
	                leadedPages,
	                readUnsignedValue(this.frameRecords, i<<1),
	                readUnsignedValue(this.frameRecords,(i<<1)+1));
	        }
	        
	        // imagenes volteadas, solo para algunos frames
	        int sprSequencesCount = dis.readByte() & 0xff;
	        // Only listed frames get a mirrored image; drawImageFrame falls back to the plain
	        // image for the rest.
	        for (int i = 0; i < sprSequencesCount; i++)
	        {
	            int sequence = dis.readByte() & 0xff;
	            this.useSeqImage[sequence + frameCount] =
	                    readImage (dis, imageBuffer, largePageArrayLength, pageStartLength, leadedPages,widthAt(sequence),
	                               				    						      heightAt(sequence));
	        }
	        // Sequence boundaries, counted in entries with three per part record (frame index, x,
	        // y). Each stored value is a part count times three, and the last one sizes
	        // vertexData, doubled when entries are two bytes wide.
	        frameOffsets = new short[dis.readShort()+1];
	        frameOffsets [0] = 0;
	        int i=0;
	        for (; i < frameOffsets.length-1; i++)
	            frameOffsets [(i+1)] = (short)(dis.readShort()*3);
	        
	        vertexData = new byte[wideEntries ? frameOffsets [i] << 1 : frameOffsets [i]];
	        dis.read (vertexData);
	        

	        
	        glyphCount = dis.readShort();
	        glyphOffsets = new short[glyphCount+1]; 
	        glyphOffsets [0] = 0;
	        int j=0;
	        for(; j < glyphOffsets.length-1; j++)
	        	glyphOffsets [(j+1)] = (short)(dis.readShort()*3);
	        glyphData = new byte[glyphOffsets [j]];        
	        dis.read(glyphData);        

	        // A glyph group's total width is the sum of the second byte of each of its three-byte
	        // records; locateDigit scales values against it.
	        this.glyphWidths = new int[glyphOffsets.length-1];
	        for (int g=0;g < this.glyphWidths.length; g++)
	        {	
	        	this.glyphWidths [g] = 0;
	            int mapSize=(this.glyphOffsets [g+1]-this.glyphOffsets [g])/3;
				for (int u=0;u<mapSize;u++)
					this.glyphWidths [g] += (glyphData[(this.glyphOffsets [g])+(u*3)+1]&255);
			}
	        currentFrame = 0;
	        frameLimit = 1;

	        System.gc();
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}		
	}

	/**
	 * Reads imageSize bytes after the two leading blocks and appends the trailing block. It
	 * overwrites the big-endian ints at 16 and 20 with width and height and stores the CRC-32 of
	 * the 17 bytes from 12 at offset 29. It then decodes the assembled bytes.
	 */
	private static Image readImage (
	    DataInputStream dis,
	    byte array[],
	    byte largePageArrayLength[],
	    byte pageStartLength[],
	    byte names[],
	    int width,
	    int height) throws IOException
	{
		int offset=largePageArrayLength.length + pageStartLength.length;
	    // size of buffer
	    int imageSize = dis.readInt ();
	    dis.read(array, offset, imageSize);
	    System.arraycopy(names, 0, array, offset + imageSize, names.length);
	    writeIntBigEndian (width, array, 16);
	    writeIntBigEndian (height, array, 20);
	    writeIntBigEndian ((int)crc32 (array, 12, 17), array, 29);

	    return Image.createImage (array, 0, offset + imageSize + names.length);
	}
	
	private void drawImageFrame (Graphics graphics, int value, int x, int y, byte transform)
	{
		//0 orgiginal  1 transform = referencia de imagen en 2do array
		if (transform == 1
		&& this.useSeqImage [(frameCount + value)] != null)
			// se toma de la secundaria
		    value += frameCount;

		// Only frames whose x is below 128 and whose right edge lies past zero are drawn.
		if (x < 128
		&& x + this.useSeqImage [(value)].getWidth() > 0)
			graphics.drawImage (this.useSeqImage [(value)], x, y, Graphics.TOP|Graphics.LEFT);
	}
    
	private static long crc32 (byte[] data, int offset, int length)
	{
	    // The table is filled lazily on first use and shared by all sheets. The loop is the
	    // standard reflected CRC-32 with an all-ones start and a final inversion, returned
	    // unsigned in a long.
	    if (crcTable == null)
	    {
	        // fill table
	        crcTable = new int[256];
	        for (int currentByte = 0; currentByte < 256; currentByte++)
	        {
	            int b = currentByte;
	            for (int j = 8; --j >= 0;)
	            	if ((b & 1) != 0)
	                    b = (b >>> 1) ^ 0xedb88320;
	                else
	                    b >>>= 1;
	            crcTable [currentByte] = b;
	        }
	    }

	    int crc = 0xffffffff;
	    while (--length >= 0)
	        crc = crcTable [(data [offset++] ^ crc) & 0xFF] ^ (crc >>> 8);
	    return ~crc & 0xffffffffL;
	}	

	  /**
	   * Stores one width or height. In wide mode the index is doubled, so entry i occupies bytes
	   * 2i and 2i+1. Returns the bytes stored, or 0 after a read error.
	   */
	  private int readEntry (DataInputStream dis, byte[] buffer, int idx)
	    {
	        try
	        {
	            if (wideEntries)
	            {
	            	idx<<=1;
	                buffer[ idx ]      = dis.readByte();
	                buffer[ idx + 1 ] = dis.readByte();
	                return 2;
	            }
	            else
	            {
	                buffer [idx] = dis.readByte ();
	                return 1;
	            }
	        }
	        catch (Exception ex)
	        {
	            ex.printStackTrace ();
	        }

	        return 0;
	    }

	  
	    /**
	     * Writes the most significant byte first: 0x01020304 becomes 01 02 03 04.
	     */
	    private static void writeIntBigEndian (int value, byte[] buffer, int idx)
	    {
	        // big endian
	        buffer [idx]     = (byte)((value&0xff000000)>>24);
	        buffer [idx + 1] = (byte)((value&0x00ff0000)>>16);
	        buffer [idx + 2] = (byte)((value&0x0000ff00)>>8 );
	        buffer [idx + 3] = (byte)((value&0x000000ff) );
	    }
	    
	    private int widthAt(int idx){return readUnsignedValue(frameRecords,idx<<1);}
	    private int heightAt(int idx){return readUnsignedValue( frameRecords,(idx<<1)+1);}   
	
	    /**
	     * Horizontal span of a sequence, from the leftmost part x to the largest x plus width.
	     * Parts at x=-2 with width 5 and x=4 with width 3 give 7 - (-2) = 9.
	     */
	    public final int frameWidth(int idx)
	    {
	    	int min=Integer.MAX_VALUE;
	    	int max=Integer.MIN_VALUE;
	    	int vertexIdx;
	            for (int j = frameOffsets[idx]; j < frameOffsets[(idx+ 1 )]; j += 3)
	            {
	                vertexIdx = j;
	                int x = readValue(vertexData, vertexIdx + 1 );
	                int width =widthAt(readUnsignedValue(vertexData, j + 0 ));
	                min=Math.min(min,x);
	                max=Math.max(max,x+width);
	            }
	    	return (max-min);
	    }
	    /**
	     * Signed read. In wide mode the high byte keeps its sign and the low byte is unsigned, so
	     * bytes FF FE give -2; in narrow mode the single byte is sign-extended.
	     */
	    private int readValue (final byte array[], final int idx)
	    {
	        return wideEntries ?
	                array [idx << 1]<<8 | array [(idx << 1) + 1] & 0xFF
	                 : array [idx];
	    }
	    
	    /**
	     * Unsigned counterpart, giving 0..65535 in wide mode and 0..255 otherwise; it is used for
	     * frame indices and sizes.
	     */
	    private int readUnsignedValue (final byte array[], final int idx)
	    {
	        return wideEntries ?
	        	( array [ idx << 1 ] << 8 | array [ (idx << 1) +1 ] & 0xFF ) & 0xFFFF
	                :  array [ idx ] & 0xFF ;
	    }
	    
	    /**
	     * Each record draws one frame offset from (x, y); when mirrored, the offset is reflected
	     * around x. With x=100, dx=10 and width 20, the part spans 110..130 normally and 70..90
	     * flipped.
	     */
	    public final void drawFrameSequence (Graphics graphics, int sequence, int x, int y, byte transform)
	    {
	        int vertexIdx;
	        for (int i = frameOffsets[sequence]; i < frameOffsets[(sequence + 1)]; i += 3)
	        {
	            vertexIdx = i;
	            if (transform == 1)
	            	// flip horizontal
	            	drawAny(graphics,readUnsignedValue(vertexData, vertexIdx + 0 ),
	            			x - readValue(vertexData, vertexIdx + 1 ) - widthAt(readUnsignedValue(vertexData, vertexIdx + 0 )),y+readValue(vertexData, vertexIdx + 2), transform);
	            else
	            	drawAny(graphics,readUnsignedValue(vertexData, vertexIdx + 0 ),
	            			x + readValue(vertexData, vertexIdx + 1 ), y + readValue(vertexData, vertexIdx + 2), transform);
	        }
	    }
	    

	   
	    /* Tama~ de fnt */
	    public int[] glyphWidths;
	
	    /** Data total de los glyphs */
	    public byte[] glyphData;
	
	    /** Inicio del glpyh y finalizacion */
	    public short[] glyphOffsets;
		
	    public short[] frameOffsets;
		public byte[] vertexData;
		
		
	    /**Indice hasta el que se obtienen datos, cuando digit truncada*/
	    public boolean ended;
	
	    /** Indice del ultimo digito */
	    public int lastIndex;
	
	    /**
	     * Byte 0 of the chosen glyph record is the sequence to draw, and byte 2 is XORed into the
	     * transform so a record can flip its own drawing. Returns the record index, or -1 if the
	     * value was clamped.
	     */
	    public final int drawNumber(Graphics graphics, int animation, long value, int x, int y, byte transformation, boolean zoom)
	    {
	        int glyphCurrentIdx = locateDigit(animation, value, zoom);
	        transformation = (byte) (glyphData[(glyphCurrentIdx) + 2] ^ transformation);
	        drawFrameSequence(graphics, (glyphData[(glyphCurrentIdx) + 0 ] & 0xff), x, y, transformation);
	        
	        return !ended ? lastIndex : -1;
	    }
	    
	    
		
	    /** Encuentra l indice del numero, si se pide truncada no encuentra nada*/
	    private int locateDigit (int idx, long value, boolean trunc)
	    {
	        // value is divided by 10 first. When trunc is set it wraps modulo the group's total
	        // width; otherwise it is clamped to that width and ended is set.
	        value /= 10;
	        ended = false;
	
	        if (trunc)
	        {
	            value %= this.glyphWidths [idx];
	        }
	        else if (value >= this.glyphWidths [idx])
	        {
	            ended = true;
	            value = this.glyphWidths [idx];
	        }
	        int idxLet = 0;
	        int res = 0;
	
	        // Sums record widths, advancing the index only while the running sum stays below
	        // value. Widths 4,4,4 with value 9 stop at index 2, giving glyphOffsets[idx] + 6;
	        // value 0 gives index 0.
	        while (res < value)
	        {
	            if ((res += glyphData[(this.glyphOffsets [idx]) + (idxLet * 3) + 1] & 0xff) < value)
	                idxLet++;
	        }
	
	        lastIndex = idxLet;
	        return this.glyphOffsets [idx] + (idxLet * 3 );
	    }

}
