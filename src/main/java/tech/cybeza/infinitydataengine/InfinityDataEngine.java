package tech.cybeza.infinitydataengine;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter that loads pages of data endlessly into a {@link RecyclerView}
 */
public abstract class InfinityDataEngine<T> extends RecyclerView.Adapter<InfinityViewHolder<T>>
    implements SwipeRefreshLayout.OnRefreshListener {
  /**
   * The view type constant for the loading view
   */
  public static final int VIEW_TYPE_LOADING = 0x1111;

  /**
   * The items which this Data Engine contains. These items can
   * either be loaded add placeholders (depending on if the user has
   * requested data)
   */
  private List<T> items = new ArrayList<>();

  private RecyclerView dataList;
  private RecyclerView.LayoutManager layoutManager;
  private InfinityDataEngineOptions options;
  private boolean forceNoFadePlaceholder;
  private boolean hasFinishedLoadingMoreData;
  private SwipeRefreshLayout refreshLayout;

  /**
   * Delegates to the full constructor with InfinityDataEngineOptions.defaultOptions, which must
   * already hold options because building the layout manager reads options.getContext().
   */
  public InfinityDataEngine(RecyclerView dataList) {
    this(dataList, null, InfinityDataEngineOptions.defaultOptions);
  }

  public InfinityDataEngine(RecyclerView dataList, SwipeRefreshLayout refreshLayout) {
    this(dataList, refreshLayout, InfinityDataEngineOptions.defaultOptions);
  }

  public InfinityDataEngine(RecyclerView dataList, InfinityDataEngineOptions options) {
    this(dataList, null, options);
  }

  public InfinityDataEngine(RecyclerView dataList, SwipeRefreshLayout refreshLayout,
                            InfinityDataEngineOptions options) {

    this.dataList = dataList;
    // Options must be assigned before internalGetLayoutManager() runs below, since the default
    // getLayoutManager() reads them.
    this.options = options;
    this.forceNoFadePlaceholder = false;
    this.hasFinishedLoadingMoreData = false;

    dataList.setAdapter(this);
    dataList.setLayoutManager(internalGetLayoutManager());
    // internalGetLayoutManager() caches, so the scroll listener watches the same manager instance
    // that was just set on the list.
    dataList.addOnScrollListener(new InfinityScrollListener(internalGetLayoutManager()) {
      @Override
      public void onLoadMore(int page) {
        // The scroll listener keeps reporting pages after the last one; this flag is what stops
        // further requests.
        if (!hasFinishedLoadingMoreData)
          requestDataForPage(page);
      }
    });

    // If an explicit layout is given and the list's parent is also a SwipeRefreshLayout, both call
    // onRefresh, and only the parent is kept and stopped in refreshWithData.
    if (refreshLayout != null)
      listenToSwipeRefresh(refreshLayout);

    // also listen to a swipe refresh layout that directly wraps the list
    if (dataList.getParent() != null && dataList.getParent() instanceof SwipeRefreshLayout)
      listenToSwipeRefresh((SwipeRefreshLayout) dataList.getParent());
  }

  private void listenToSwipeRefresh(SwipeRefreshLayout refreshLayout) {

    // Kept so refreshWithData can turn the refresh spinner off.
    this.refreshLayout = refreshLayout;
    refreshLayout.setOnRefreshListener(this);
  }

  private RecyclerView.LayoutManager internalGetLayoutManager() {
    // check for a cached layout manager
    if (layoutManager == null)
      layoutManager = getLayoutManager();

    return layoutManager;
  }

  /**
   * Returns the layout manager. This method is present to allow subclasses to optionally override
   * the default layout manager (which is a linear layout manager, vertical orientation). In order
   * to do this, simply override this method with your subclass's implementation.
   * Note thgt this method is called during initialization, at which point the data engine options
   * is available, so it can be used if desired.
   */
  public RecyclerView.LayoutManager getLayoutManager() {
    // Called from the superclass constructor, so an override runs before the subclass's own fields
    // are initialised and may use only the options.
    return new LinearLayoutManager(this.options.getContext());
  }

  /**
   * Loads the first page :P
   */
  public void start() {
    // Page 0 is requested only here; later page numbers come from the scroll listener.
    requestDataForPage(0);
  }

  private void requestDataForPage(int page) {
    requestInfinityDataForPage(page, new DataRequestCallback<T>() {
      @Override
      public void complete(@Nullable List<T> data, boolean lastPage) {
        // Data from the last page is still appended before the loading row is removed.
        onReturnData(data);

        if (lastPage)
          stopLoadingMoreData();
      }
    });
  }

  @Override
  public void onRefresh() {

    refreshInfinityData(new RefreshDataCallback<T>() {
      @Override
      public void complete(@Nullable List<T> data, boolean isLastPage) {
        refreshWithData(data, isLastPage);
      }
    });
  }

  /**
   * Replaces the adapter's data with the given data, animating the adapter changes appropriately.
   */
  public void refreshWithData(@Nullable List<T> data, boolean isLastPage) {

    // Clearing first makes onReturnData see an empty backing list and take its full
    // notifyDataSetChanged path; null or empty data leaves the placeholders, shown here.
    items.clear();
    hasFinishedLoadingMoreData = false;
    notifyDataSetChanged();
    onReturnData(data);

    if (refreshLayout != null)
      refreshLayout.setRefreshing(false);

    if (isLastPage)
      stopLoadingMoreData();
  }

  private void stopLoadingMoreData() {
    // The loading row sits at index items.size(), one past the last item; e.g. with 30 items it is
    // row 30. Without items the placeholders show and there is no loading row to remove.
    if (isPositionForLoadingView(items.size()))
      notifyItemRemoved(items.size());
    this.hasFinishedLoadingMoreData = true;
  }

  /**
   * Request data for a given page. The parameter page will start at 0 and increase by 1 for each
   * subsequent request for data.
   * @param page The number of the page
   * @param callback The callback to execute onComplete
   */
  public abstract void requestInfinityDataForPage(int page, DataRequestCallback<T> callback);

  /**
   * Called on swipe to refresh. Subclasses may override this to provide fresh data
   * through the callback; by default nothing happens.
   * @param callback The callback to pass the refreshed data to
   */
  public void refreshInfinityData(RefreshDataCallback<T> callback) {
    // noop
  }

  /**
   * Adds the returned data to the backing collection and notifies the adapter
   *
   * @param data The items to be added to the backing collection
   */
  public void onReturnData(@Nullable final List<T> data) {

    // Null or empty data adds nothing and sends no notification, so the loading row stays in
    // place.
    if (data == null || data.isEmpty())
      return;

    this.items.addAll(data);
    int newBackingDataSize = this.items.size();

    // do we need to animate the adding of the data?
    if (newBackingDataSize == data.size()) {
      // this means the backing data was previously empty
      // therefore, we need to notify the layout that we're
      // displaying
      notifyDataSetChanged();

      // allow the new data to be bound
      Utils.delay(400, new Runnable() {
        @Override
        public void run() {
          forceNoFadePlaceholder = true;
        }
      });
    } else {
      // we need to animate the inserted data
      notifyItemRangeInserted(newBackingDataSize - data.size(), data.size());
    }
  }

  @Override
  public int getItemCount() {
    // overflow by one to make room for loading view, except if we are loading the first set of data
    if (items.isEmpty())
      return options.getPlaceholderItemCount();

    // One extra row for the loading view while more pages may come, e.g. 30 items give 31 rows.
    return hasFinishedLoadingMoreData ? items.size() : items.size() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    // Subclass view types must not use 0x1111, or their rows would be inflated as loading views.
    return isPositionForLoadingView(position) ?
        VIEW_TYPE_LOADING : getItemViewTypeForNonLoadingViewPosition(position);

  }

  public abstract int getItemViewTypeForNonLoadingViewPosition(int position);

  @Override
  public InfinityViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {

    // return the loading view holder if that's what was asked for
    if (viewType == VIEW_TYPE_LOADING) {
      // return the loading view
      View itemView = options.getLayoutInflater().inflate(getLoadingViewLayout(), parent, false);
      return new InfinityLoadingViewHolder<>(itemView);
    }

    // otherwise, inflate the layout for this view type
    View itemView = options.getLayoutInflater()
        .inflate(getLayoutForViewType(viewType), parent, false);

    return onCreateViewHolder(itemView, viewType);
  }

  @LayoutRes
  public int getLoadingViewLayout() {
    return R.layout.list_item_loading;
  }

  @LayoutRes
  public abstract int getLayoutForViewType(int viewType);

  public abstract InfinityViewHolder<T> onCreateViewHolder(View itemView, int viewType);

  @Override
  public void onBindViewHolder(InfinityViewHolder<T> holder, int position) {

    // While empty, every row, including those placed by subclass view types, shows its
    // placeholder.
    if (shouldShowPlaceholder())
      holder.showPlaceholder();
    else if (!isPositionForLoadingView(position))
        holder.setWithData(getItem(position), forceNoFadePlaceholder);
  }

  /**
   * Whether or not a given position is for a loading view
   */
  public boolean isPositionForLoadingView(int position) {
    // True only for the one row after the last item, and only while items exist and more pages are
    // expected.
    return !items.isEmpty() && position == items.size() && !hasFinishedLoadingMoreData;
  }

  public boolean shouldShowPlaceholder() {
    return items.size() <= 0;
  }

  @Nullable
  public T getItem(int position) {
    return items.size() > position ?
      items.get(position) : null;
  }

  /**
   * Returns the context used by this class.
   * This is one of primary classes which subclasses need access to
   */
  public Context getContext() {
    return options.getContext();
  }

  /**
   * Returns the layout inflater used by this class.
   * This is one of primary classes which subclasses need access to
   */
  public LayoutInflater getLayoutInflater() {
    return options.getLayoutInflater();
  }

  public RecyclerView getDataList() {
    return dataList;
  }

  public List<T> getItems() {
    // Returns the live backing list; changing it directly sends no adapter notification.
    return items;
  }

  public int getPlaceHolderCount() {
    return options.getPlaceholderItemCount();
  }

  /**
   * Simple implementation of the view holder SDK for convenience
   */
  public static class InfinityLoadingViewHolder<T> extends InfinityViewHolder<T> {
    /**
     * Loading rows have no placeholder view, so showPlaceholder and the placeholder handling in
     * setWithData do nothing for them.
     */
    public InfinityLoadingViewHolder(View itemView) {
      super(itemView);
    }

    @Nullable
    @Override
    public View getPlaceholderView() {
      return null;
    }

    @Override
    public void bindView(T data) {

    }
  }

  /**
   * A simple callback to provide data to the calling class.
   */
  public interface DataRequestCallback<T> {
    /**
     * lastPage removes the loading row and stops all later scroll-driven requests; data given with
     * it is still appended.
     */
    void complete(@Nullable List<T> data, boolean lastPage);
  }

  /**
   * <p>
   *    A simple callback to provide refreshed data. This will replace
   *    all the data currently held by the adapter.
   * </p>
   */
  public interface RefreshDataCallback<T> {
    void complete(@Nullable List<T> data, boolean isLastPage);
  }
}
