package dalvenor.kamap.d3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Odbiornik wlaczenia/wylaczenia ekranu, rejestrowany przez D3Activity. Zapamietuje tylko stan
 * ekranu; D3Activity.onStop sam pyta PowerManager.
 */
public class ScreenReceiver extends BroadcastReceiver {

	public static boolean ekranWlaczony = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			ekranWlaczony = false;
		else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
			ekranWlaczony = true;
	}
}
