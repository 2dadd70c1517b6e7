package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A RecyclerView adapter over a list that the caller owns: the caller changes the list and calls
 * the notify methods. When infinite, the positions wrap around the list, for carousels.
 */
public abstract class BannerAdapter<T> extends RecyclerView.Adapter<BannerAdapter.BaseItemHolder<T>> {
    private final List<T> data;
    private boolean infinite = false;

    public BannerAdapter(List<T> data) {
        this.data = data;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }

    @Override
    public int getItemCount() {
        if (infinite && !data.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        return data.size();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseItemHolder<T> holder, int position) {
        bindItem(holder, position);
    }

    protected void bindItem(BaseItemHolder<T> holder, int position) {
        holder.bind(data.get(position % data.size()));
    }

    /**
     * Inflates its layout into the parent without attaching it, and receives the item's clicks.
     */
    public abstract static class BaseItemHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {
        public BaseItemHolder(ViewGroup parent, @LayoutRes int layoutId) {
            super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        public abstract void bind(T data);

        @Override
        public void onClick(View v) {
        }
    }
}
