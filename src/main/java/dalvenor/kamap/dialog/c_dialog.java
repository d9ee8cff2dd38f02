/*
 * Builds and shows small modal dialogs from one shared layout, with a message, an optional title
 * and up to two buttons. Each method creates its own untitled Dialog with the themed background,
 * fills the text views and wires the buttons. Views not needed for that variant are hidden after
 * show(). The last variant also reads and writes a per-key flag in the private "MyPrefsFile4"
 * preferences, so the user can suppress that dialog for good.
 */
package dalvenor.kamap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalvenor.seemap.R;

public final class c_dialog
{
	/**
	 * Shows message n with a single dismiss button; the title row, icon and right button are all
	 * hidden, so only the message and the left button remain visible.
	 */
	public static void dialogInformacyjnyBezTytulu( final Context context,  String n ){
		final Dialog dialog = new Dialog(context,R.style.KZAlertDialogTheme);  
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.color_dialog_becgroud)));
		dialog.setContentView(R.layout.dialog_2b);
		dialog.setCancelable( true );
		LinearLayout LinearLayout_temat = (LinearLayout) dialog.findViewById(R.id.LinearLayout_temat);
		TextView TextView_temat = (TextView) dialog.findViewById(R.id.TextView_temat);
		TextView TextView_wiadomosc = (TextView) dialog.findViewById(R.id.TextView_wiadomosc);
		TextView_wiadomosc.setText( n );
		ImageView ImageView_icon = (ImageView) dialog.findViewById(R.id.ImageView_icon);
		Button button_left = (Button) dialog.findViewById(R.id.button_left);
		button_left.setText( R.string.dalej );	
		// The left button is the only way out besides back or an outside tap, which
		// setCancelable(true) allows.
		button_left.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}			
		});		
		Button button_right = (Button) dialog.findViewById(R.id.button_right);
		button_right.setText( R.string.d3_act_nie_pokazuj );	

		// The right button gets a no-op listener here because it is hidden right after show() and
		// never reachable.
		button_right.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
			}			
		});		
		dialog.show();
		// These visibility changes run after show(); the views already exist in the content view,
		// so hiding them still takes effect.
		button_right.setVisibility( View.GONE );
		ImageView_icon.setVisibility( View.GONE );
		LinearLayout_temat.setVisibility(View.GONE);
	}
	
	/**
	 * Same as the untitled variant, except the title text is set and the title row stays visible;
	 * only the right button and the icon are hidden.
	 */
	public static void dialogInformacyjnyTytul( final Context context,  String tytul, String wiadomosc  ){
		final Dialog dialog = new Dialog(context,R.style.KZAlertDialogTheme);  
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.color_dialog_becgroud)));
		dialog.setContentView(R.layout.dialog_2b);
		dialog.setCancelable( true );
		LinearLayout LinearLayout_temat = (LinearLayout) dialog.findViewById(R.id.LinearLayout_temat);
		TextView TextView_temat = (TextView) dialog.findViewById(R.id.TextView_temat);
		TextView_temat.setText( tytul );		
		TextView TextView_wiadomosc = (TextView) dialog.findViewById(R.id.TextView_wiadomosc);
		TextView_wiadomosc.setText( wiadomosc );		
		ImageView ImageView_icon = (ImageView) dialog.findViewById(R.id.ImageView_icon);
		Button button_left = (Button) dialog.findViewById(R.id.button_left);
		button_left.setText( R.string.dalej );	
		button_left.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}			
		});		
		Button button_right = (Button) dialog.findViewById(R.id.button_right);
		button_right.setText( R.string.d3_act_nie_pokazuj );	

		button_right.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
			}			
		});		
		dialog.show();
		button_right.setVisibility( View.GONE );
		ImageView_icon.setVisibility( View.GONE );
	}

	
	/**
	 * Returns true only when the dialog was actually shown. It returns false when the user earlier
	 * chose not to see it again, or when anything throws. prefKey identifies which dialog the
	 * suppression flag belongs to, so each caller needs a distinct key.
	 */
	public static Boolean dialogInformacyjnyTytulNiePokazuj( final Context context,  String tytul, String wiadomosc,  final String prefKey  ){
		try {
			// A missing key reads as "NOT checked", so the first call for a new prefKey always
			// shows the dialog.
			String s = context.getSharedPreferences("MyPrefsFile4", Context.MODE_PRIVATE).getString(prefKey, "NOT checked");
			if ( s.equals("checked"))	return false;
			
			final Dialog dialog = new Dialog(context,R.style.KZAlertDialogTheme);  
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.color_dialog_becgroud)));
			dialog.setContentView(R.layout.dialog_2b);
			dialog.setCancelable( true );
			LinearLayout LinearLayout_temat = (LinearLayout) dialog.findViewById(R.id.LinearLayout_temat);
			TextView TextView_temat = (TextView) dialog.findViewById(R.id.TextView_temat);
			TextView_temat.setText( tytul );		
			TextView TextView_wiadomosc = (TextView) dialog.findViewById(R.id.TextView_wiadomosc);
			TextView_wiadomosc.setText( wiadomosc );		
			ImageView ImageView_icon = (ImageView) dialog.findViewById(R.id.ImageView_icon);
			Button button_left = (Button) dialog.findViewById(R.id.button_left);
			button_left.setText( R.string.dalej );	
			button_left.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}			
			});		
			Button button_right = (Button) dialog.findViewById(R.id.button_right);
			button_right.setText( R.string.d3_act_nie_pokazuj );	

			// Here the right button stays visible. Tapping it stores "checked" under prefKey, and
			// commit() writes synchronously before dismissing. From then on, the check above
			// returns false without building a dialog.
			button_right.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					SharedPreferences.Editor editor = 	context.getSharedPreferences("MyPrefsFile4", Context.MODE_PRIVATE).edit();
					editor.putString( prefKey, "checked" );
					editor.commit();	
					dialog.dismiss();
				}			
			});		
			dialog.show();
			ImageView_icon.setVisibility( View.GONE );
			return true;
		}
		catch (Throwable e ){
		}
		// Reached only after a Throwable. The caller gets the same false as in the suppressed case
		// and cannot tell the two apart.
		return false;
	}
	
	
}
