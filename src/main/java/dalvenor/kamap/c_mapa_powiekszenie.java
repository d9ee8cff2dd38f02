package dalvenor.kamap;

/**
 * Jeden poziom powiekszenia mapy (.kmp): wymiary obrazu, siatka kwadratow i ich indeks,
 * wypelniane przez c_mapa_data.wczytaj_mape.
 */
public class c_mapa_powiekszenie {
	public long zoom;
	public long wys_obraz;
	public long szer_obraz;
	public long l_wier;
	public long l_kol;
	/** [kolumna][wiersz][0 = pozycja w pliku, 1 = dlugosc bloku] */
	public long[][][] bloki;

	public c_mapa_powiekszenie() {
	}
}
