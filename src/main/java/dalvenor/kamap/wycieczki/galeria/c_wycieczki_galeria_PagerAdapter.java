/*
 * Supplies the gallery pager with one tab per point of the shared
 * c_Opcje.wycieczkiOpcje.wycieczkaOgladana. Each page is a tab fragment that receives only the
 * point's index.
 */
package dalvenor.kamap.wycieczki.galeria;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import dalvenor.kamap_pro.c_Opcje;

public class c_wycieczki_galeria_PagerAdapter extends FragmentPagerAdapter {

	public c_wycieczki_galeria_PagerAdapter(FragmentManager fm) {
	    super(fm);
	}

	@Override
	public int getCount() {
	    return c_Opcje.wycieczkiOpcje.wycieczkaOgladana.punkty.size();
	}

	@Override
	public Fragment getItem(int position) {
	    return c_wycieczki_galeria_TabFragment.newInstance(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Tab titles are cut to the first 20 characters; a 25-character name shows only its first
		// 20.
		return c_Opcje.wycieczkiOpcje.wycieczkaOgladana.punkty.get(position).nazwa.length()>20?c_Opcje.wycieczkiOpcje.wycieczkaOgladana.punkty.get(position).nazwa.substring(0, 20):c_Opcje.wycieczkiOpcje.wycieczkaOgladana.punkty.get(position).nazwa;
	}

}
