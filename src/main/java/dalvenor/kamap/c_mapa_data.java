/*
 * Loads a tiled, palette-indexed map file and decodes single 80-by-80 tiles from it. wczytaj_mape
 * must run first. It reads the whole header in order through dataStream and builds the palette.
 * For each zoom level it builds a table of block offsets and lengths, then closes dataStream but
 * leaves randomFile open. zwroc_kwadrat and zwroc_kwadrat_tablica then seek randomFile to one
 * block, read it into the shared blok buffer and run-length decode it, either into palette indices
 * in powierzchnia or into ARGB ints in a caller's array. Since blok and powierzchnia are shared,
 * one instance cannot decode two tiles at once.
 */
package dalvenor.kamap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class c_mapa_data {
	public c_mapa_data() {
	}
	/* deklaracja struktur */
	FileInputStream fileStream;
	BufferedInputStream bufferedStream;
	DataInputStream dataStream;
    RandomAccessFile randomFile;
    /**
     * Reused buffer for one compressed block. Its size, kwadrat squared, is also the largest block
     * length the decoders accept.
     */
    private byte [] blok;
    /**
     * Holds one 4-byte header value plus 31 for each zoom level, filled by wczytaj_mape.
     */
    long [] blockOffsets;
	
	/**
	 * Tile side in pixels. blok and powierzchnia are sized from it inside wczytaj_mape, so
	 * changing it later leaves them at the old size.
	 */
	public int kwadrat=80;
	public long identyfikator;
	public long suma_kontrolna;
	public long l_przyblizen;
	/**
	 * One entry per zoom level, holding image size, tile grid and each tile's block offset and
	 * length.
	 */
	public c_mapa_powiekszenie [] powiekszenia;
	
	/**
	 * 64 palette entries of red, green and blue, each read unsigned as 0 to 255.
	 */
	public int [][] paleta;
	/**
	 * Decoded tile as palette indices, indexed [x][y].
	 */
	public byte  [][] powierzchnia;
	/**
	 * Path opened by wczytaj_mape; set it before calling.
	 */
	public String plik_mapy=" ";
	
	
	/* metody operacji na strukturach */ 
//************************************************************************


     /**
     * Reads the specified number of bytes from the stream and changes
     * from Little Endian to Big Endian by reversing order of bytes.
     *
     * @param inputStream input stream
      * @param length how many bytes to read
     * @return new Big Endian value readed from stream
     */
    public static long readBytesLittle2Big(DataInputStream inputStream,
                                           int length)
            throws IOException {
        // Bytes are stored in reverse so a little-endian value reads correctly with ByteBuffer's
        // default big-endian getInt; bytes 10 00 00 00 give 16. getInt reads four bytes, and all
        // shown callers pass 4. The int is sign-extended, so a stored value with the top bit set
        // comes back negative, which the range checks in wczytaj_mape reject.
        byte[] b = new byte[length];
        ByteBuffer bb = ByteBuffer.allocate(length);
        for (int i = 0; i < length; i++) {
            b[i] = inputStream.readByte();
        }
        for (int i = 0; i < length; i++) {
            bb.put(length - i - 1, b[i]);
        }
        bb.rewind();
        int out = bb.getInt();
        return out;
    }

    
	
	
	
	/**
	 * Returns 1 on success and -1 when the file cannot be opened or a count or size is out of
	 * range. Read errors after opening propagate as IOException. The reads below must keep the
	 * file's field order, since every value comes from one sequential stream.
	 */
	public int wczytaj_mape() throws IOException {
		// Streams from an earlier load are closed before reopening, so loading another file does
		// not leave old handles open.
		if (dataStream != null) dataStream.close();
		if (randomFile != null) randomFile.close();
		
		try {
			fileStream = new FileInputStream(plik_mapy);
			bufferedStream = new BufferedInputStream(fileStream);
			dataStream = new DataInputStream(bufferedStream);
		    // A second handle on the same file serves the later random-access tile reads after
		    // dataStream is closed.
		    randomFile  = new RandomAccessFile(plik_mapy,"r"); 
		    
		}
		catch(Exception ex)
		{return -1;};
				
        identyfikator = readBytesLittle2Big(dataStream, 4);
        suma_kontrolna = readBytesLittle2Big(dataStream, 4);
        l_przyblizen = readBytesLittle2Big(dataStream, 4);
		
		long rozmiar_pliku = randomFile.length();
		// Each zoom level takes at least four header bytes, so a count above a quarter of the file
		// size is rejected; this also bounds the array sizes below.
		if (l_przyblizen < 0 || l_przyblizen * 4 > rozmiar_pliku) {
			dataStream.close();
			randomFile.close();
			return -1;
		}
		
		paleta = new int[64][3];
		powierzchnia = new byte  [kwadrat][kwadrat];
		blok = new byte [kwadrat*kwadrat];
		
		
		powiekszenia = new c_mapa_powiekszenie[(int) l_przyblizen];
		for (int j = 0; j < l_przyblizen; j++) {
		    powiekszenia[j] = new c_mapa_powiekszenie();
        }

		for (int i = 0; i < 64; i++) {
            paleta[i][0] = dataStream.readUnsignedByte();
            paleta[i][1] = dataStream.readUnsignedByte();
            paleta[i][2] = dataStream.readUnsignedByte();
        }
		    
		// Skips 31 header bytes that follow the palette.
		for (int i=0; i<31; i++) dataStream.readUnsignedByte();
		
		blockOffsets= new long[(int)l_przyblizen];
		for (int numer_powiekszenia=0; numer_powiekszenia<l_przyblizen; numer_powiekszenia++) {
            blockOffsets[numer_powiekszenia] = 31 + readBytesLittle2Big(dataStream, 4);
        }
		
		for (int numer_powiekszenia=0; numer_powiekszenia<l_przyblizen; numer_powiekszenia++) {
		    powiekszenia[numer_powiekszenia].zoom = readBytesLittle2Big(dataStream, 4);
		    powiekszenia[numer_powiekszenia].wys_obraz = readBytesLittle2Big(dataStream, 4);
		    powiekszenia[numer_powiekszenia].szer_obraz = readBytesLittle2Big(dataStream, 4);
		    powiekszenia[numer_powiekszenia].l_wier = readBytesLittle2Big(dataStream, 4);
		    powiekszenia[numer_powiekszenia].l_kol = readBytesLittle2Big(dataStream, 4);

			long l_wier_pow = powiekszenia[numer_powiekszenia].l_wier;
			long l_kol_pow = powiekszenia[numer_powiekszenia].l_kol;
			// Each tile costs 8 header bytes, offset and length, so rows times columns may not
			// exceed an eighth of the file; a 1000-byte file allows at most 125 tiles. Each factor
			// is below 2^31, so the product cannot overflow long.
			if (l_wier_pow < 0 || l_kol_pow < 0 || l_wier_pow > rozmiar_pliku || l_kol_pow > rozmiar_pliku
					|| l_wier_pow * l_kol_pow > rozmiar_pliku / 8) {
				dataStream.close();
				randomFile.close();
				return -1;
			}

			// Indexed [column][row][0 = absolute seek offset, 1 = byte length].
			powiekszenia[numer_powiekszenia].bloki = new long[(int) powiekszenia[numer_powiekszenia].l_kol][(int) powiekszenia[numer_powiekszenia].l_wier][2];

			for (int wiersze=0; wiersze<powiekszenia[numer_powiekszenia].l_wier;wiersze++)
				for (int kolumna=0; kolumna<powiekszenia[numer_powiekszenia].l_kol; kolumna++){
                    // Entries are stored row by row, with the column varying fastest.
                    powiekszenia[numer_powiekszenia].bloki[kolumna][wiersze][0]   = 31 + readBytesLittle2Big(dataStream, 4);
                    powiekszenia[numer_powiekszenia].bloki[kolumna][wiersze][1]   = readBytesLittle2Big(dataStream, 4);
                }
		}
		// Only the sequential stream is closed; randomFile stays open for the tile decoders.
		dataStream.close();
		
		return 1;
	}

    /**
     * Decodes tile (granica_mapy_x, granica_mapy_y) of level zoom into powierzchnia and returns 1,
     * or -1 on a bad length, a run crossing a row end or any exception.
     */
    public int zwroc_kwadrat(int granica_mapy_x, int granica_mapy_y, int zoom) {
        int nr_wyswietlanego_piksela=0,
                wartosc_nrseg=0;
        int nr_seg=0,
                nr_seg_koniec=0;

		// Tiles outside the grid are filled with index 63 and count as success.
		if ((granica_mapy_x >= powiekszenia[zoom].l_kol) || (granica_mapy_x < 0) ||
			(granica_mapy_y >= powiekszenia[zoom].l_wier) || (granica_mapy_y < 0)) {
			for (int w=0; w < kwadrat; w++){for (int k=0; k < kwadrat; k++){
				powierzchnia[k][w]=63; // ostatni indeks palety
			}}
			return 1;
		}
		
		try {
			long dlugosc_bloku = powiekszenia[zoom].bloki[granica_mapy_x][granica_mapy_y][1];
			// A length larger than blok is rejected, since read would run past the buffer.
			if (dlugosc_bloku < 0 || dlugosc_bloku > blok.length) {
				return -1;
			}
		    this.randomFile.seek(powiekszenia[zoom].bloki[granica_mapy_x][granica_mapy_y][0]);
			this.randomFile.read(blok, 0,(int) dlugosc_bloku);
			
			int nrseg_zr=0;
			
			// wspolrzedne
			int x=0,y=0;
			
			// kazdy bajt: 6 bitow koloru i 2 bity dlugosci serii (0 = dlugosc w nastepnym bajcie)
			do
			{
				// The upper 6 bits give the palette index and the lower 2 bits the run length.
				// 0x29 is index 10 with run 1; 0x28 followed by 0x14 is index 10 with run 20.
				wartosc_nrseg= blok[nrseg_zr] & 0xFF;
			    nrseg_zr++;
				nr_wyswietlanego_piksela = wartosc_nrseg >> 2;
				nr_seg = wartosc_nrseg & 0x3;
				if (nr_seg==0)
				{
					nr_seg = blok[nrseg_zr];
					nrseg_zr++;
				}
				
				nr_seg_koniec = nr_seg + x;
				// A run may not pass the row end. After exactly 80 pixels, x resets and y moves to
				// the next row.
				if (nr_seg_koniec > kwadrat) {
					return -1;
				}
				for (; x<nr_seg_koniec; x++){powierzchnia[x][y]=(byte) nr_wyswietlanego_piksela;};
				// Decoding stops once all 80 rows are filled, even if blok holds more bytes.
				if (x>=kwadrat) {y++; x=0;};
				
				
			} while (y<kwadrat);		
			
			return 1;
		}
		catch (Exception ex) {
		// Any exception, such as an I/O error or an index past blok's end, becomes -1.
		return -1;	
		}
	}
	

    /**
     * Writes opaque ARGB pixels into wyniktablica, starting at index poczatek_kwadratu with row stride
     * dlugosc_linii. The array must reach poczatek_kwadratu + 79*dlugosc_linii + 79.
     */
    public int zwroc_kwadrat_tablica(int granica_mapy_x, int granica_mapy_y, int zoom,
                                      int[] wyniktablica, int dlugosc_linii, int poczatek_kwadratu) {
		
		// Off-grid tiles become opaque white at the caller's position and count as success.
		if ((granica_mapy_x >= powiekszenia[zoom].l_kol) || (granica_mapy_x < 0) ||
			(granica_mapy_y >= powiekszenia[zoom].l_wier) || (granica_mapy_y < 0)) {
			for (int w=0; w < kwadrat; w++){
                for (int k=0; k < kwadrat; k++){
                    wyniktablica[k+poczatek_kwadratu+w*dlugosc_linii]=0xFFFFFFFF;
                }
            }
			return 1;
		}
	
		int nr_wyswietlanego_piksela=0,
            wartosc_nrseg=0;
        int nr_seg=0,
            nr_seg_koniec=0;
		
		try {
			long dlugosc_bloku = powiekszenia[zoom].bloki[granica_mapy_x][granica_mapy_y][1];
			if (dlugosc_bloku < 0 || dlugosc_bloku > blok.length) {
				return -1;
			}
		    this.randomFile.seek(powiekszenia[zoom].bloki[granica_mapy_x][granica_mapy_y][0]);
			this.randomFile.read(blok, 0,(int) dlugosc_bloku);
			
			int nrseg_zr=0;
			
			// wspolrzedne
			int x=0,y=0;
			
			// Tiles in neither the last column nor the last row take the first loop and are drawn
			// without clipping.
			boolean ostatnia_kolumna = (powiekszenia[zoom].l_kol-1) == granica_mapy_x;
			boolean ostatni_wiersz = (powiekszenia[zoom].l_wier-1) == granica_mapy_y;
			
			if (!ostatnia_kolumna && !ostatni_wiersz) {
				do
				{
					wartosc_nrseg= blok[nrseg_zr] & 0xFF;
				    nrseg_zr++;
					nr_wyswietlanego_piksela = wartosc_nrseg >> 2;
					nr_seg = wartosc_nrseg & 0x3;
					if (nr_seg==0)
					{
						nr_seg = blok[nrseg_zr];
						nrseg_zr++;
					}
					
					nr_seg_koniec = nr_seg + x;
					if (nr_seg_koniec > kwadrat) {
						return -1;
					}
					int poczatek_linii = poczatek_kwadratu + y*dlugosc_linii;
					for (; x<nr_seg_koniec; x++){
                        // Alpha is forced to 0xFF; palette entry (255, 128, 0) gives 0xFFFF8000.
                        int kolor_wyrazony=(0xFF << 24)+(paleta[nr_wyswietlanego_piksela][0] << 16 )+( paleta[nr_wyswietlanego_piksela][1] << 8 ) + paleta[nr_wyswietlanego_piksela][2];
                        wyniktablica[x+poczatek_linii]= kolor_wyrazony;
                    }
					if (x>=kwadrat) {y++; x=0;};
				} while (y<kwadrat);
				return 1;
			}
			
			// kwadrat na brzegu mapy: czesc poza obrazem wypelniana na bialo
			int dlugosc_obrazka_x = (int) (  (powiekszenia[zoom].szer_obraz) - (granica_mapy_x*kwadrat) );
			int dlugosc_obrazka_y = (int) (  (powiekszenia[zoom].wys_obraz ) - (granica_mapy_y*kwadrat) );	
			
			do
			{
				wartosc_nrseg= blok[nrseg_zr] & 0xFF;
			    nrseg_zr++;
				nr_wyswietlanego_piksela = wartosc_nrseg >> 2;
				nr_seg = wartosc_nrseg & 0x3;
				if (nr_seg==0)
				{
					nr_seg = blok[nrseg_zr];
					nrseg_zr++;
				}
			
				nr_seg_koniec = nr_seg + x;
				if (nr_seg_koniec > kwadrat) {
					return -1;
				}
				int poczatek_linii = poczatek_kwadratu + y*dlugosc_linii;
				for (; x<nr_seg_koniec; x++){
					// Only the last column is clipped horizontally. Pixels from the visible
					// width on are painted white.
					if (ostatnia_kolumna && x >= dlugosc_obrazka_x) {
						wyniktablica[x+poczatek_linii] = 0xFFFFFFFF; // kolor bialy w hex 
					} else {
						int kolor_wyrazony=(0xFF << 24)+(paleta[nr_wyswietlanego_piksela][0] << 16 )+( paleta[nr_wyswietlanego_piksela][1] << 8 ) + paleta[nr_wyswietlanego_piksela][2];
						wyniktablica[x+poczatek_linii]=kolor_wyrazony;
					}
				}
				if (x>=kwadrat) {
					y++; x=0;
					// Once the visible height is reached, all remaining rows are painted white and
					// y reaches kwadrat, so the loop ends without reading further runs.
					if ((y >= dlugosc_obrazka_y)) { 
						while (y< kwadrat) {
							for (int i =0; i< kwadrat; i++){
								wyniktablica[i+poczatek_kwadratu+y*dlugosc_linii] = 0xFFFFFFFF; // kolor bialy w hex 
							}y++;
						}
					}
				};
				
				
			} while (y<kwadrat);		
			
			return 1;
		}
		catch (Exception ex) {
		// Returns -1 on any exception, keeping the pixels already written.
		return -1;	
		}
	}

}
