package dalvenor.kamap.wycieczki.lista_wycieczek;

import java.io.File;

import dalvenor.kamap.wycieczki.c_wycieczkiOpcje;

/**
 * One saved trip in the list: the social gallery's Photo (the trip's title photo file) plus the trip
 * it stands for. The trip does not cross a Parcel, so it is null after a Parcel round trip.
 */
public class Photo extends dalvenor.kamap.spolecznosciowe.Photo {

	public c_wycieczkiOpcje.c_wycieczka wycieczka = null;

	public Photo(String sciezka, c_wycieczkiOpcje.c_wycieczka wycieczka) {
		super(sciezka);
		this.wycieczka = wycieczka;
	}

	public Photo(String sciezka) {
		super(sciezka);
	}

	public Photo(File plik) {
		super(plik);
	}
}
