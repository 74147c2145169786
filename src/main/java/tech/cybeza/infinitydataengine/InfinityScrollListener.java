/*
 * Calls onLoadMore with the next page number once the highest laid out position comes within
 * VISIBLE_THRESHOLD rows of the item count. It allows one request at a time. It remembers the item
 * count it fired at, and it stays silent until the adapter reports a different count. When the
 * count drops, the page number goes back to 0, so the next request is page 1 again.
 */
package tech.cybeza.infinitydataengine;

import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page, through {@link #onLoadMore(int)}, when the last laid out row comes
 * within a few rows of the end of the list. Page 0 is asked for by the engines themselves, so the
 * first page reported here is 1.
 */
public abstract class InfinityScrollListener extends RecyclerView.OnScrollListener {
  /**
   * How many rows before the end the next page is asked for
   */
  private static final int VISIBLE_THRESHOLD = 5;

  private final RecyclerView.LayoutManager layoutManager;
  /**
   * The item count at which the last page was asked for; at first, the placeholder rows
   */
  private int lastItemCount;
  private int currentPage;

  public InfinityScrollListener(RecyclerView.LayoutManager layoutManager) {
    this.layoutManager = layoutManager;
    this.lastItemCount = layoutManager.getItemCount();
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    final int itemCount = layoutManager.getItemCount();

    // a smaller count means the data was replaced, so pages count from 1 again
    if (itemCount < lastItemCount)
      currentPage = 0;

    // wait until the page asked for last has come back
    if (itemCount == lastItemCount)
      return;

    // Every attached child is checked for its adapter position, and the highest one is kept. This
    // works for any layout manager, a grid with several columns included, without knowing its
    // type.
    int lastPosition = RecyclerView.NO_POSITION;
    for (int i = 0; i < layoutManager.getChildCount(); i++)
      lastPosition = Math.max(lastPosition, layoutManager.getPosition(layoutManager.getChildAt(i)));

    // For example, with 20 items, position 15 gives 15 + 5 = 20 >= 20 and fires, while position 14
    // does not. NO_POSITION covers an empty layout with no children.
    if (lastPosition != RecyclerView.NO_POSITION && lastPosition + VISIBLE_THRESHOLD >= itemCount) {
      // The count is stored before onLoadMore runs, so any further scroll events at the same count
      // return early until the page arrives.
      lastItemCount = itemCount;
      onLoadMore(++currentPage);
    }
  }

  public abstract void onLoadMore(int page);
}
