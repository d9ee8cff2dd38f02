/*
 * Shows c_wycieczki_Model items as rows with a label and a checkbox, reusing row views through a
 * ViewHolder kept in each row's tag. Each checkbox carries its current position in its own tag, so
 * a single listener per row writes check changes back to the matching model with setSelected.
 * getView rebinds the text and checked state from the model on every call.
 */
package dalvenor.kamap.wycieczki;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import dalvenor.seemap.R;

public class c_wycieczki_Adapter extends ArrayAdapter<c_wycieczki_Model> {
	
    boolean visibleFlag = false;
    boolean enabledFlag = false;
    private final Activity context;
    private final List<c_wycieczki_Model> list;
    /**
     * Caches the row's label and checkbox so a reused row needs no findViewById lookups.
     */
    static class ViewHolder {
        protected CheckBox checkBox;
        protected TextView labelView;
    }

    public c_wycieczki_Adapter(Activity context, List<c_wycieczki_Model> list) { 
        super(context, R.layout.wycieczki_utworz_dodaj_tag_row, list);
        this.context = context;
        this.list = list;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = view;
        final int index = position;
        ViewHolder viewHolder = null;
        
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(R.layout.wycieczki_utworz_dodaj_tag_row, null);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.labelView = (TextView) row.findViewById(R.id.label);
            viewHolder.checkBox = (CheckBox) row.findViewById(R.id.check);
            
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read from the tag, not captured, because the row and this
                    // listener are reused for other positions.
                    int getPosition = (Integer) buttonView.getTag();
                    list.get(getPosition).setSelected(buttonView.isChecked()); // Set the value of checkbox to maintain its state.
                }
            });
            row.setTag(viewHolder);
            
            row.setTag(R.id.label, viewHolder.labelView);
            row.setTag(R.id.check, viewHolder.checkBox);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }
        // The tag must be updated before setChecked: if the checked state changes, setChecked
        // fires the listener, which then writes the model's own value back to the correct item
        // instead of to the row's previous position.
        viewHolder.checkBox.setTag(index);
        viewHolder.labelView.setText(list.get(position).getName());
        viewHolder.checkBox.setChecked(list.get(position).isSelected());
        return row;
    }
}
