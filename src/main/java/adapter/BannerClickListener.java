package adapter;

/**
 * A click on a list item, with the item and its adapter position.
 */
public interface BannerClickListener<T> {
    void onItemClick(T item, int position);
}
