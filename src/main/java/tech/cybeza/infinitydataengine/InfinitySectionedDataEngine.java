package tech.cybeza.infinitydataengine;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A data engine that allows for an "endless" stream of data, complete with advanced configuration
 * of the adapter. We assume that based on which type we get, different callbacks will need
 * to be done, such as which layout to inflate, which view holder to instantiate, etc
 * This implementation animates data loading to make it feel more responsive
 *
 * @param <Header> The header type you wish to use
 * @param <Item> The item type you wish to use
 */
public abstract class InfinitySectionedDataEngine<Header, Item> extends RecyclerView.Adapter<InfinityViewHolder>
    implements SwipeRefreshLayout.OnRefreshListener {
  /**
   * The view type constants
   */
  public static final int VIEW_TYPE_ITEM = 0x2222;
  public static final int VIEW_TYPE_HEADER = 0x3333;
  /**
   * Both engines share the loading view type.
   */
  public static final int VIEW_TYPE_LOADING = InfinityDataEngine.VIEW_TYPE_LOADING;

  /**
   * The items which this Data Engine contains. These items can
   * either be loaded add placeholders (depending on if the user has
   * requested data)
   */
  private List<InfinityDataSection<Header, Item>> sections = new ArrayList<>();

  private RecyclerView dataList;
  private RecyclerView.LayoutManager layoutManager;
  private InfinityDataEngineOptions options;
  private boolean forceNoFadePlaceholder;
  private boolean hasFinishedLoadingMoreData;
  private SwipeRefreshLayout refreshLayout;

  public InfinitySectionedDataEngine(RecyclerView dataList) {
    this(dataList, null, InfinityDataEngineOptions.defaultOptions);
  }

  public InfinitySectionedDataEngine(RecyclerView dataList, SwipeRefreshLayout refreshLayout) {
    this(dataList, refreshLayout, InfinityDataEngineOptions.defaultOptions);
  }

  public InfinitySectionedDataEngine(RecyclerView dataList, InfinityDataEngineOptions options) {
    this(dataList, null, options);
  }

  public InfinitySectionedDataEngine(RecyclerView dataList, SwipeRefreshLayout refreshLayout,
                          InfinityDataEngineOptions options) {

    this.dataList = dataList;
    this.options = options;
    this.forceNoFadePlaceholder = false;
    this.hasFinishedLoadingMoreData = false;

    dataList.setAdapter(this);
    dataList.setLayoutManager(internalGetLayoutManager());
    // Uses the cached manager, which is the same instance set on the list above.
    dataList.addOnScrollListener(new InfinityScrollListener(internalGetLayoutManager()) {
      @Override
      public void onLoadMore(int page) {
        // The listener keeps firing after the last page; this flag blocks further requests.
        if (!hasFinishedLoadingMoreData)
          requestDataForPage(page);
      }
    });

    if (refreshLayout != null)
      listenToSwipeRefresh(refreshLayout);

    // also listen to a swipe refresh layout that directly wraps the list
    if (dataList.getParent() != null && dataList.getParent() instanceof SwipeRefreshLayout)
      listenToSwipeRefresh((SwipeRefreshLayout) dataList.getParent());
  }

  private void listenToSwipeRefresh(SwipeRefreshLayout refreshLayout) {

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
    return new LinearLayoutManager(this.options.getContext());
  }

  /**
   * Loads the first page :P
   */
  public void start() {
    requestDataForPage(0);
  }

  private void requestDataForPage(int page) {
    requestInfinityDataForPage(page, new DataRequestCallback<Header, Item>() {
      @Override
      public void complete(@Nullable List<InfinityDataSection<Header, Item>> data, boolean lastPage) {
        onReturnData(data);

        if (lastPage)
          stopLoadingMoreData();
      }
    });
  }

  @Override
  public void onRefresh() {

    refreshInfinityData(new RefreshDataCallback<Header, Item>() {
      @Override
      public void complete(@Nullable List<InfinityDataSection<Header, Item>> data, boolean isLastPage) {
        refreshWithData(data, isLastPage);
      }
    });
  }

  /**
   * Replaces the adapter's data with the given data, animating the adapter changes appropriately.
   */
  public void refreshWithData(@Nullable List<InfinityDataSection<Header, Item>> data, boolean isLastPage) {

    sections.clear();
    hasFinishedLoadingMoreData = false;
    // null or empty data leaves the placeholders, shown here
    notifyDataSetChanged();
    onReturnData(data);

    if (refreshLayout != null)
      refreshLayout.setRefreshing(false);

    if (isLastPage)
      stopLoadingMoreData();
  }

  private void stopLoadingMoreData() {
    // The loading row follows all headers and items; e.g. sections of 3 and 4 items give a deep
    // count of 9, so row 9 is removed. Without sections there is no loading row to remove.
    if (isLoadingViewPosition(getDeepCount(sections)))
      notifyItemRemoved(getDeepCount(sections));
    this.hasFinishedLoadingMoreData = true;
  }

  /**
   * Request data for a given page. The parameter page will start at 0 and increase by 1 for each
   * subsequent request for data.
   * @param page The number of the page
   * @param callback The callback to execute onComplete
   */
  public abstract void requestInfinityDataForPage(int page, DataRequestCallback<Header, Item> callback);

  /**
   * Called on swipe to refresh. Subclasses may override this to provide fresh data
   * through the callback; by default nothing happens.
   * @param callback The callback to pass the refreshed data to
   */
  public void refreshInfinityData(RefreshDataCallback<Header, Item> callback) {
    // noop
  }

  /**
   * Merges the returned sections into the backing collection and notifies the adapter
   *
   * @param sectionedData The items to be added to the backing collection
   */
  public void onReturnData(@Nullable final List<InfinityDataSection<Header, Item>> sectionedData) {

    // Measured before merging, because mergeNewData changes existing sections in place and would
    // alter the count.
    final int originalSize = getDeepCount(sections);
    if (sectionedData == null || sectionedData.isEmpty())
      return;

    final boolean complexMergeOccurred = mergeNewData(sectionedData);

    // if more than one section was merged into existing ones, or there was no data
    // before, then we need to invalidate the cached data set
    if (complexMergeOccurred || originalSize == 0) {
      notifyDataSetChanged();

      // allow the new data to be bound
      Utils.delay(400, new Runnable() {
        @Override
        public void run() {
          forceNoFadePlaceholder = true;
        }
      });
    } else {
      // we need to animate the inserted data: a merged section adds its items but no header
      notifyItemRangeInserted(originalSize, getDeepCount(sections) - originalSize);
    }
  }

  /**
   * Returns the "deep" count of items that a given section list loaded.
   * This includes headers and items (of any type)
   * @param sections The items to observe
   */
  public int getDeepCount(final List<InfinityDataSection<Header, Item>> sections) {
    // Each section counts as its header plus its items, e.g. sizes 3 and 4 give 4 + 5 = 9; an
    // empty section still counts 1.
    int count = 0;
    for (int i = 0; i < sections.size(); i++)
      count += sections.get(i).size() + 1;

    return count;
  }

  /**
   * Merges the new data into this one
   * @param sectionedData The newly added data to merge
   * @return Whether or not a "complex" merge occurred, that is, whether or not more than one
   *          section, or one that is not the last, was merged rather than added.
   */
  private boolean mergeNewData(final List<InfinityDataSection<Header, Item>> sectionedData) {
    // we need to hit over the list and merge in the items where applicable
    int mergesCompleted = 0;
    // Sections added earlier in this loop are in sections, so a later new section with an equal
    // header merges into them.
    for (InfinityDataSection<Header, Item> newSection : sectionedData) {
      boolean mergedSection = false;

      // first try to merge this newSection object into an existing section
      for (InfinityDataSection<Header, Item> section : sections) {

        // sections are equal when their headers are equal
        if (section.equals(newSection)) {
          // Items move into the existing section and the new section object is dropped.
          section.addItemsFromSection(newSection);
          mergedSection = true;
          mergesCompleted++;
          // items merged into an earlier section move the rows after them, as two merges would
          if (section != sections.get(sections.size() - 1))
            mergesCompleted++;
        }
      }

      // we didn't merge an existing section with this one, so
      // we need to add the new section
      if (!mergedSection)
        sections.add(newSection);
    }

    // A single merge into the last section still takes the range-insert path; any other merge
    // forces a full data set change.
    return mergesCompleted > 1;
  }

  @Override
  public int getItemViewType(int position) {
    // Past the end of the data neither check matches, so while placeholders show, every row is
    // given VIEW_TYPE_ITEM and uses the item layout.
    if (isSectionHeaderPosition(position))
      return VIEW_TYPE_HEADER;
    else if (isLoadingViewPosition(position))
      return VIEW_TYPE_LOADING;

    return VIEW_TYPE_ITEM;
  }

  @Override
  public InfinityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // if this is an item view, inflate that and try to make a view holder
    if (viewType == VIEW_TYPE_ITEM) {
      final View itemView =
          options.getLayoutInflater().inflate(getItemViewLayout(viewType), parent, false);
      return createItemViewHolder(itemView, viewType);
    } else if (viewType == VIEW_TYPE_HEADER) {
      final View itemView =
          options.getLayoutInflater().inflate(getHeaderViewLayout(viewType), parent, false);
      return createHeaderViewHolder(itemView, viewType);
    } else if (viewType == VIEW_TYPE_LOADING) {
      // return the loading view
      View itemView = options.getLayoutInflater()
          .inflate(getLoadingViewLayout(viewType), parent, false);
      return new InfinityDataEngine.InfinityLoadingViewHolder<>(itemView);
    }

    return null;
  }

  @LayoutRes
  public abstract int getHeaderViewLayout(int viewType);

  @LayoutRes
  public abstract int getItemViewLayout(int viewType);

  @LayoutRes
  public int getLoadingViewLayout(int viewType) {
    return R.layout.list_item_loading;
  }

  public abstract InfinityViewHolder<Header> createHeaderViewHolder(View itemView, int viewType);

  public abstract InfinityViewHolder<Item> createItemViewHolder(View itemView, int viewType);

  @Override
  public void onBindViewHolder(InfinityViewHolder holder, int position) {

    // Placeholders show only while there are no sections at all.
    if (shouldShowPlaceholder()) {
      // populate the holder with a placeholder item
      holder.showPlaceholder();
    } else if (isLoadingViewPosition(position)) {
      // nothing needs to be bound for loading views
    } else if (isSectionHeaderPosition(position)) {
      onBindHeaderHolder(holder, position);
    } else {
      onBindItemHolder(holder, position);
    }
  }

  public void onBindHeaderHolder(InfinityViewHolder<Header> holder, int position) {
    holder.setWithData(getHeader(position), forceNoFadePlaceholder);
  }

  public void onBindItemHolder(InfinityViewHolder<Item> holder, int position) {
    holder.setWithData(getItem(position), forceNoFadePlaceholder);
  }

  /**
   * Whether or not a given position is for a loading view
   */
  public boolean isPositionForLoadingView(int position) {
    return !sections.isEmpty() && position == getDeepCount(sections) && !hasFinishedLoadingMoreData;
  }

  public boolean shouldShowPlaceholder() {
    return sections.size() <= 0;
  }

  /**
   * Same rule as isPositionForLoadingView: one row right after the deep count, only while data
   * exists and more pages are expected.
   */
  private boolean isLoadingViewPosition(int position) {
    return !sections.isEmpty() && position == getDeepCount(sections) && !hasFinishedLoadingMoreData;
  }

  /**
   * Returns the header at the given position, or null if the position is not a header.
   * @param position The adapter position
   * @return The header at that position, or null
   */
  public Header getHeader(int position) {
    // Each section takes one row for its header, then one per item; with sizes 2 and 3, rows 0 and
    // 3 are headers and rows 1 to 2 and 4 to 6 are items. Each lookup walks from the start.
    int searchPosition = 0;

    for (InfinityDataSection<Header, Item> section : sections) {
      // is this a header position?
      if (searchPosition++ == position)
        return section.header;

      // otherwise, let's do a dive-in to the section to try
      // to find the right position
      for (int i = 0; i < section.size(); i++) {
        // if this is the requested position, return null
        if (searchPosition++ == position)
          return null;
      }
    }

    // Positions past the data, such as the loading row, give null.
    return null;
  }

  /**
   * Same walk as getHeader, but returns null for header rows and past the end.
   */
  public Item getItem(int position) {
    int searchPosition = 0;

    for (InfinityDataSection<Header, Item> section : sections) {
      // is this a header position?
      if (searchPosition++ == position)
        return null;

      // otherwise, let's do a dive-in to the section to try
      // to find the right position
      for (int i = 0; i < section.size(); i++) {
        // if this is the requested position, return the item
        if (searchPosition++ == position)
          return section.getItem(i);
      }
    }

    return null;
  }

  @Override
  public int getItemCount() {
    // overflow by one to make room for loading view, except if we are loading the first set of data
    if (sections.isEmpty())
      return options.getPlaceholderItemCount();

    final int count = getDeepCount(sections);
    // e.g. a deep count of 9 gives 10 rows while the loading row is shown.
    return hasFinishedLoadingMoreData ? count : count + 1;
  }

  public boolean isSectionHeaderPosition(int position) {
    int searchPosition = 0;

    for (InfinityDataSection<Header, Item> section : sections) {

      // if this is a header position
      if (searchPosition++ == position)
        return true;

      // otherwise, let's do a dive-in to the section to try
      // to find the right position
      for (int i = 0; i < section.size(); i++) {
        // if this is the requested position, it is an item
        if (searchPosition++ == position)
          return false;
      }
    }

    return false;
  }

  /**
   * A simple callback to provide data to the calling class.
   */
  public interface DataRequestCallback<Header, Item> {
    /**
     * lastPage removes the loading row and stops further page requests after the data is merged.
     */
    void complete(@Nullable List<InfinityDataSection<Header, Item>> data, boolean lastPage);
  }

  /**
   * <p>
   *    A simple callback to provide refreshed data. This will replace
   *    all the sections currently held by the adapter.
   * </p>
   */
  public interface RefreshDataCallback<Header, Item> {
    void complete(@Nullable List<InfinityDataSection<Header, Item>> data, boolean isLastPage);
  }
}
