/*
 * Binds a list of Model objects to rows showing a label, a detail line and a checkbox. Each row
 * view is inflated once with a ViewHolder and a checkbox listener. On every bind the checkbox is
 * tagged with the row position, so a tick writes selected back to the Model at that position.
 * widoczny decides whether the checkbox shows.
 */
package dalvenor.kamap.miejsca;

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

public class MyAdapter extends ArrayAdapter<Model> {
 
	/**
	 * The same list handed to the superclass; checkbox changes write straight into its Model
	 * objects.
	 */
	private final List<Model> list;
	private final Activity context;
	boolean flagOne = false;
	boolean flagTwo = false;
 
	public MyAdapter(Activity context, List<Model> list) {
		super(context, R.layout.miejsca_lista_row, list);
		this.context = context;
		this.list = list;
	}
 
	static class ViewHolder {
		protected TextView labelView;
		protected TextView detailView;
		protected CheckBox checkBox;
	}
 
	@Override
	public View getView(final int position, final View view, final ViewGroup parent) {
		View rowView = view;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.miejsca_lista_row, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.labelView = (TextView) rowView.findViewById(R.id.label);
			viewHolder.detailView = (TextView) rowView.findViewById(R.id.detail);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.check);
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The position comes from the tag set on each bind, not from getView's
					// parameter, because this listener stays with the view after it is recycled
					// for other positions.
					int getPosition = (Integer) buttonView.getTag();
					list.get(getPosition).setSelected(buttonView.isChecked());
				}
			});
 
			rowView.setTag(viewHolder);
			rowView.setTag(R.id.label, viewHolder.labelView);
			rowView.setTag(R.id.detail, viewHolder.detailView);
			rowView.setTag(R.id.check, viewHolder.checkBox);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		// The tag must be set before setChecked below: setChecked can fire the listener, which
		// reads the tag, so a recycled row still holding an old tag would write the new state into
		// another row's Model.
		holder.checkBox.setTag(position);
		holder.labelView.setText(list.get(position).getName());
		holder.detailView.setText(list.get(position).getDetail());
		holder.checkBox.setChecked(list.get(position).isSelected());
        if(list.get(position).isWidoczny())
            holder.checkBox.setVisibility(View.VISIBLE);
        else {
            // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout stays the
            // same whether or not it shows.
            holder.checkBox.setVisibility(View.INVISIBLE);
        }
        return rowView;
	}
 
}
