/*
 * Binds a fixed array of SocialMenuItems to RecyclerView rows, one row per element in array order,
 * and hands each tap to one optional listener along with the row's current adapter position. Each
 * holder looks up its two TextViews once, so binding only sets text.
 */
package dalvenor.kamap.spolecznosciowe;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalvenor.seemap.R;

/**
 * Rows of SocialMenuItems (layout social_menu_item); a tap reports the row's position.
 */
public class SocialMenuAdapter extends RecyclerView.Adapter<SocialMenuAdapter.ViewHolder> {

    /**
     * Receives the tapped row view and its position, which indexes the array given to the
     * constructor.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.socialMenuTitle);
            description = view.findViewById(R.id.socialMenuDescription);
        }
    }

    /**
     * Kept as given, not copied; getItemCount and binding both read it by position.
     */
    private final SocialMenuItem[] items;
    private OnItemClickListener listener;

    public SocialMenuAdapter(SocialMenuItem[] items) {
        this.items = items;
    }

    /**
     * May be set or replaced at any time, even after rows exist, because each tap reads this
     * field; a null listener makes taps do nothing.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_menu_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, not when the holder is made, because holders are reused;
                // NO_POSITION means the row is being removed or the layout is pending, and such
                // taps are dropped.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(items[position].title);
        holder.description.setText(items[position].description);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }
}
