package dalvenor.kamap.wycieczki;

import dalvenor.kamap.miejsca.Model;

/**
 * Row item for c_wycieczki_Adapter: the places list's Model with only a name and a tick (no detail,
 * check box always shown).
 */
public class c_wycieczki_Model extends Model {

	public c_wycieczki_Model(String name, boolean selected) {
		super(name, selected, "", true);
	}
}
