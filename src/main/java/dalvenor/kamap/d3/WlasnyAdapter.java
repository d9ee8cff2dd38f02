package dalvenor.kamap.d3;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Lista opcji widoku 3D (D3Opcje): kazdy wiersz to tytul opcji i jej biezaca wartosc,
 * wybrana z nazw opcji przez kod opcji (np. "Widoczny fragment terenu: Standardowy").
 */
public class WlasnyAdapter extends ArrayAdapter<String> {

	public WlasnyAdapter(Context context, String[] tytuly, String[] nazwyOpcji, byte[] kodyOpcji) {
		super(context, android.R.layout.simple_list_item_1);
		for (int i = 0; i < tytuly.length; i++) {
			if (i < kodyOpcji.length && kodyOpcji[i] >= 0 && kodyOpcji[i] < nazwyOpcji.length)
				add(tytuly[i] + ": " + nazwyOpcji[kodyOpcji[i]]);
			else
				add(tytuly[i]);
		}
	}
}
