/*
 * Drives InfinityDataEngine under Robolectric through Engine, a subclass that records each page
 * asked for and keeps the latest callback, so each test decides by hand when and how a page comes
 * back. After every change, settle runs the main looper so layouts, fades and delays finish before
 * shown reads the laid out rows. newActivity, Row, rows, settle, shown and
 * assertPagesFollowScrolling are static and package visible, so the sectioned engine's test uses
 * the same setup and assertions through the Paged interface.
 */
package tech.cybeza.infinitydataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InfinityDataEngineTest {

  /**
   * This two-line layout has text1 and text2, and Row uses text2 as its placeholder.
   */
  static final int ROW_LAYOUT = android.R.layout.simple_list_item_2;

  Activity activity;
  RecyclerView list;

  @Before
  public void setUp() {
    activity = newActivity();
    list = new RecyclerView(activity);
  }

  /** An activity, with default options of three placeholder rows. */
  static Activity newActivity() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // defaultOptions is static, so every test sets it again through this method, and three
    // placeholder rows show before any data arrives.
    InfinityDataEngineOptions.defaultOptions =
        InfinityDataEngineOptions.build(activity).withPlaceholderCount(3);
    return activity;
  }

  /** Runs the layout passes, fades and delays that are due. */
  static void settle() {
    // The looper clock moves on by one second, not just through the pending tasks, so posted
    // delays and timed fades also finish.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
  }

  /** The rows laid out, in order: their text, "?" for a placeholder, "loading" for the loading row. */
  static List<String> shown(RecyclerView list) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
      // Engine only creates Row holders for its data view type, so any other holder is taken to be
      // the loading row.
      rows.add(holder instanceof Row ? ((Row) holder).shown() : "loading");
    }
    return rows;
  }

  /**
   * For example, rows("r", 3, 2) gives r3 and r4.
   */
  static List<String> rows(String prefix, int from, int count) {
    List<String> rows = new ArrayList<>();
    for (int i = from; i < from + count; i++)
      rows.add(prefix + i);
    return rows;
  }

  static void scrollToEnd(RecyclerView list) {
    // The distance is far beyond any list here, so the scroll stops at the last row, and settle
    // then lets the scroll listener and any new layout run.
    list.scrollBy(0, 100000);
    settle();
  }

  /** A row: its text, and a second line as its placeholder. */
  static class Row<T> extends InfinityViewHolder<T> {
    final String prefix;
    final TextView text;
    final TextView placeholder;

    Row(View itemView, String prefix) {
      super(itemView);
      this.prefix = prefix;
      text = itemView.findViewById(android.R.id.text1);
      placeholder = itemView.findViewById(android.R.id.text2);
    }

    String shown() {
      // A visible placeholder takes precedence over the text, so a row whose placeholder is still
      // fading out reads as "?" even after it is bound.
      return placeholder.getVisibility() == View.VISIBLE ? "?" : text.getText().toString();
    }

    @Override
    public View getPlaceholderView() {
      return placeholder;
    }

    @Override
    public void bindView(T data) {
      text.setText(prefix + data);
    }
  }

  /** The engines under test record the pages asked for and answer the last one when told. */
  interface Paged {
    void start();

    List<Integer> pages();

    void answer(int count, boolean lastPage);
  }

  static class Engine extends InfinityDataEngine<String> implements Paged {
    final List<Integer> pages = new ArrayList<>();
    /**
     * Each new request replaces pending, so answer only ever completes the most recent page asked
     * for.
     */
    DataRequestCallback<String> pending;
    RefreshDataCallback<String> refresh;

    Engine(RecyclerView list) {
      super(list);
    }

    Engine(RecyclerView list, SwipeRefreshLayout refreshLayout) {
      super(list, refreshLayout);
    }

    Engine(RecyclerView list, InfinityDataEngineOptions options) {
      super(list, options);
    }

    @Override
    public void requestInfinityDataForPage(int page, DataRequestCallback<String> callback) {
      pages.add(page);
      pending = callback;
    }

    @Override
    public void refreshInfinityData(RefreshDataCallback<String> callback) {
      refresh = callback;
    }

    @Override
    public int getItemViewTypeForNonLoadingViewPosition(int position) {
      return 0;
    }

    @Override
    public int getLayoutForViewType(int viewType) {
      return ROW_LAYOUT;
    }

    @Override
    public InfinityViewHolder<String> onCreateViewHolder(View itemView, int viewType) {
      return new Row<>(itemView, "");
    }

    @Override
    public List<Integer> pages() {
      return pages;
    }

    @Override
    public void answer(int count, boolean lastPage) {
      // New rows are numbered from the current item count, so after r0 to r2, answer(1, ...) adds
      // r3.
      pending.complete(rows("r", getItems().size(), count), lastPage);
    }
  }

  @Test
  public void endlessListShowsPlaceholdersThenPagesAndALoadingRow() {
    Engine engine = new Engine(list);
    activity.setContentView(list);
    settle();
    assertEquals(Arrays.asList("?", "?", "?"), shown(list));

    engine.start();
    // start asks for page 0 directly, not through the scroll listener.
    assertEquals(Arrays.asList(0), engine.pages);
    engine.answer(3, false);
    settle();
    assertEquals(Arrays.asList("r0", "r1", "r2", "loading"), shown(list));
    // Three rows plus the loading row make a count of 4, which differs from the 3 placeholders the
    // listener started with. The last position is 3, and 3 + 5 >= 4, so page 1 is asked for
    // without any scrolling.
    assertEquals("a short page leads on to the next", Arrays.asList(0, 1), engine.pages);

    // A null or empty page leaves the rows and the loading row as they were.
    engine.onReturnData(null);
    engine.onReturnData(new ArrayList<String>());
    settle();
    assertEquals(Arrays.asList("r0", "r1", "r2", "loading"), shown(list));

    // A last page removes the loading row, and r3 takes its place.
    engine.answer(1, true);
    settle();
    assertEquals(Arrays.asList("r0", "r1", "r2", "r3"), shown(list));
  }

  @Test
  public void scrollingToTheEndAsksForEachPageOnceUntilTheLast() {
    assertPagesFollowScrolling(activity, new Engine(list), list);

    RecyclerView grid = new RecyclerView(activity);
    // The anonymous subclass swaps in a two-column grid, which exercises the listener's scan of
    // all children rather than a single column.
    assertPagesFollowScrolling(activity, new Engine(grid) {
      @Override
      public RecyclerView.LayoutManager getLayoutManager() {
        return new GridLayoutManager(getContext(), 2);
      }
    }, grid);
  }

  /** Shared with the sectioned engine's test: pages of 20 rows, the third one the last. */
  static void assertPagesFollowScrolling(Activity activity, Paged engine, RecyclerView list) {
    activity.setContentView(list);
    settle();
    engine.start();
    settle();
    // Page 0 has not come back yet, so the item count still equals the placeholder count the
    // listener started with, and nothing is asked for.
    assertEquals("only page 0 before it comes back", Arrays.asList(0), engine.pages());

    engine.answer(20, false);
    settle();
    assertEquals(Arrays.asList(0), engine.pages());
    scrollToEnd(list);
    scrollToEnd(list);
    // The second scroll sees the same count the first one fired at and returns early, so page 1 is
    // asked for once.
    assertEquals(Arrays.asList(0, 1), engine.pages());

    engine.answer(20, false);
    settle();
    scrollToEnd(list);
    assertEquals(Arrays.asList(0, 1, 2), engine.pages());

    engine.answer(20, true);
    settle();
    scrollToEnd(list);
    // No page 3 is asked for after the last page, even though the item count changed.
    assertEquals(Arrays.asList(0, 1, 2), engine.pages());
    List<String> rows = shown(list);
    assertFalse(rows.contains("loading"));
    // Three pages of 20 rows are numbered from 0, so the last row ends in 59 and no loading row is
    // left.
    assertTrue(rows.get(rows.size() - 1).endsWith("59"));
  }

  @Test
  public void swipeToRefreshReplacesTheRowsWhetherItWrapsTheListOrIsGiven() throws Exception {
    SwipeRefreshLayout wrapping = new SwipeRefreshLayout(activity);
    wrapping.addView(list);
    // Here the refresh layout is the list's direct parent, and no refresh layout is passed to the
    // engine.
    assertRefreshReplacesRows(new Engine(list), wrapping);

    RecyclerView inner = new RecyclerView(activity);
    SwipeRefreshLayout given = new SwipeRefreshLayout(activity);
    android.widget.FrameLayout frame = new android.widget.FrameLayout(activity);
    // A FrameLayout sits between the list and the given refresh layout, so the layout is not the
    // list's parent and has to be passed to the engine.
    frame.addView(inner);
    given.addView(frame);
    assertRefreshReplacesRows(new Engine(inner, given), given);
  }

  private void assertRefreshReplacesRows(Engine engine, SwipeRefreshLayout refreshLayout)
      throws Exception {
    activity.setContentView(refreshLayout);
    engine.start();
    engine.answer(30, true);
    settle();
    scrollToEnd(engine.getDataList());

    swipeDown(refreshLayout);
    // The replacement has one row and is not the last page, so a loading row follows it. The
    // list's item count has dropped, so the listener resets and asks for page 1 again.
    engine.refresh.complete(Arrays.asList("new"), false);
    settle();
    assertEquals(Arrays.asList("new", "loading"), shown(engine.getDataList()));
    assertFalse(refreshLayout.isRefreshing());
    assertEquals("after the last page, pages come again from 1", Arrays.asList(0, 1), engine.pages);

    swipeDown(refreshLayout);
    // A null refresh leaves no data, and the placeholder rows come back.
    engine.refresh.complete(null, false);
    settle();
    assertEquals(Arrays.asList("?", "?", "?"), shown(engine.getDataList()));
  }

  /**
   * A swipe: the layout shows its spinner and calls its listener (Robolectric runs no view
   * animation, whose end would call it).
   */
  private static void swipeDown(SwipeRefreshLayout layout) throws Exception {
    // This reads the private mListener field by reflection, so it depends on that field name
    // inside SwipeRefreshLayout.
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    layout.setRefreshing(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    settle();
  }

  @Test
  public void placeholderShowsWithoutDataAndHidesOnceBound() {
    // The row is inflated with no parent and shown alone, outside any engine.
    Row<String> row = new Row<>(LayoutInflater.from(activity).inflate(ROW_LAYOUT, null), "");
    activity.setContentView(row.itemView);
    row.showPlaceholder();
    assertEquals("?", row.shown());

    // With true, the placeholder is hidden at once and its alpha is set to 0.
    row.setWithData("a", true);
    assertEquals("a", row.shown());
    assertEquals(0f, row.placeholder.getAlpha(), 0f);

    // Null data shows the placeholder again at full alpha.
    row.setWithData(null, true);
    assertEquals("?", row.shown());
    assertEquals(1f, row.placeholder.getAlpha(), 0f);

    // With false, the placeholder fades out over time, so it still shows until settle runs the
    // fade.
    row.setWithData("b", false);
    assertEquals("the placeholder fades out", "?", row.shown());
    settle();
    assertEquals("b", row.shown());
    assertTrue("recyclable once the fade ends", row.isRecyclable());
  }

  @Test
  public void rowsAreInflatedThroughTheOptionsInflater() {
    final List<Integer> inflated = new ArrayList<>();
    final LayoutInflater inflater = LayoutInflater.from(activity);
    InfinityDataEngineOptions options = InfinityDataEngineOptions.build(activity)
        .withLayoutInflater(new LayoutInflater(activity) {
          @Override
          public LayoutInflater cloneInContext(Context context) {
            // Returning this means any clone still records into inflated.
            return this;
          }

          @Override
          public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
            inflated.add(resource);
            return inflater.inflate(resource, root, attachToRoot);
          }
        });
    Engine engine = new Engine(list, options);
    activity.setContentView(list);
    engine.start();
    engine.answer(1, false);
    settle();
    assertTrue(inflated.contains(ROW_LAYOUT));
    // The loading row also goes through the options inflater, using the library's own loading
    // layout.
    assertTrue(inflated.contains(R.layout.list_item_loading));
  }
}
