/*
 * Drives InfinitySectionedDataEngine with an Engine whose pages are lists of InfinityDataSection.
 * Headers are bound through Row with a "#" prefix, and items are bound without one. It reuses the
 * helpers of InfinityDataEngineTest, so the same three placeholders, settling and shown rows
 * apply. The tests check that sections with equal headers merge into earlier ones across pages,
 * that positions map to headers, items, empty sections and the loading row, and that sections
 * compare by header alone.
 */
package tech.cybeza.infinitydataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tech.cybeza.infinitydataengine.InfinityDataEngineTest.ROW_LAYOUT;
import static tech.cybeza.infinitydataengine.InfinityDataEngineTest.settle;
import static tech.cybeza.infinitydataengine.InfinityDataEngineTest.shown;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InfinitySectionedDataEngineTest {

  private Activity activity;
  private RecyclerView list;
  private Engine engine;

  @Before
  public void setUp() {
    // newActivity also resets the static default options, so three placeholders show here too.
    activity = InfinityDataEngineTest.newActivity();
    list = new RecyclerView(activity);
    engine = new Engine(list);
  }

  static InfinityDataSection<String, String> section(String header, List<String> items) {
    InfinityDataSection<String, String> section = new InfinityDataSection<>(header);
    for (String item : items)
      section.addItem(item);
    return section;
  }

  /** Headers show as "#header", items as themselves, each through its own holder. */
  static class Engine extends InfinitySectionedDataEngine<String, String>
      implements InfinityDataEngineTest.Paged {
    final List<Integer> pages = new ArrayList<>();
    DataRequestCallback<String, String> pending;
    /**
     * Items handed out so far, so numbering continues across pages: i0 to i19, then i20 onward,
     * and the third page of 20 ends at i59 as the shared assertion expects.
     */
    int answered;

    Engine(RecyclerView list) {
      super(list);
    }

    @Override
    public void requestInfinityDataForPage(int page, DataRequestCallback<String, String> callback) {
      pages.add(page);
      pending = callback;
    }

    @Override
    public int getHeaderViewLayout(int viewType) {
      return ROW_LAYOUT;
    }

    @Override
    public int getItemViewLayout(int viewType) {
      return ROW_LAYOUT;
    }

    @Override
    public InfinityViewHolder<String> createHeaderViewHolder(View itemView, int viewType) {
      return new InfinityDataEngineTest.Row<>(itemView, "#");
    }

    @Override
    public InfinityViewHolder<String> createItemViewHolder(View itemView, int viewType) {
      return new InfinityDataEngineTest.Row<>(itemView, "");
    }

    @Override
    public List<Integer> pages() {
      return pages;
    }

    @Override
    public void answer(int count, boolean lastPage) {
      List<String> items = InfinityDataEngineTest.rows("i", answered, count);
      answered += count;
      // Each page gets the header "p" plus the number of requests so far, such as p1 for page 0,
      // so pages never merge and simply follow one another.
      pending.complete(Arrays.asList(section("p" + pages.size(), items)), lastPage);
    }
  }

  /**
   * Completes the latest request with the given sections, then settles so the rows can be read.
   */
  private void answer(boolean lastPage, InfinityDataSection<String, String>... sections) {
    engine.pending.complete(Arrays.asList(sections), lastPage);
    settle();
  }

  @Test
  @Config(qualifiers = "h1000dp")
  public void sectionsWithEqualHeadersMergeAcrossPages() {
    activity.setContentView(list);
    settle();
    assertEquals(Arrays.asList("?", "?", "?"), shown(list));

    engine.start();
    answer(false, section("A", Arrays.asList("a1")));
    assertEquals(Arrays.asList("#A", "a1", "loading"), shown(list));

    // one section merges into the last one
    answer(false, section("A", Arrays.asList("a2")), section("B", Arrays.asList("b1", "b2")));
    // a2 joins the existing A section, and B is added after it with its own header.
    assertEquals(Arrays.asList("#A", "a1", "a2", "#B", "b1", "b2", "loading"), shown(list));

    engine.onReturnData(null);
    engine.onReturnData(new ArrayList<InfinityDataSection<String, String>>());
    settle();
    // Null and empty pages change nothing, and the loading row stays.
    assertEquals(Arrays.asList("#A", "a1", "a2", "#B", "b1", "b2", "loading"), shown(list));

    // one section merges into one that is not the last
    answer(false, section("A", Arrays.asList("a3")));
    assertEquals(Arrays.asList("#A", "a1", "a2", "a3", "#B", "b1", "b2", "loading"), shown(list));

    // two sections merge, the last page
    answer(true, section("B", Arrays.asList("b3")), section("A", Arrays.asList("a4")));
    // b3 goes to the end of B and a4 to the end of A, whatever order they arrive in, and the last
    // page removes the loading row.
    assertEquals(Arrays.asList("#A", "a1", "a2", "a3", "a4", "#B", "b1", "b2", "b3"),
        shown(list));

    // a refresh that is not the last page brings the loading row back
    engine.refreshWithData(Arrays.asList(section("N", Arrays.asList("n1"))), false);
    settle();
    assertEquals(Arrays.asList("#N", "n1", "loading"), shown(list));

    engine.refreshWithData(null, false);
    settle();
    // A null refresh empties the list, and the placeholders show again.
    assertEquals(Arrays.asList("?", "?", "?"), shown(list));
  }

  @Test
  public void scrollingToTheEndAsksForEachPageOnceUntilTheLast() {
    InfinityDataEngineTest.assertPagesFollowScrolling(activity, engine, list);
  }

  @Test
  public void positionsWalkHeadersItemsEmptySectionsAndTheLoadingRow() {
    activity.setContentView(list);
    engine.start();
    // B has no items, so it shows only its header.
    answer(false, section("A", Arrays.asList("a1", "a2")), section("B", new ArrayList<String>()),
        section("C", Arrays.asList("c1")));
    assertEquals(Arrays.asList("#A", "a1", "a2", "#B", "#C", "c1", "loading"), shown(list));

    // The positions run as 0 #A, 1 a1, 2 a2, 3 #B, 4 #C, 5 c1 and 6 loading. A header position
    // gives its header and a null item, and an item position gives a null header.
    assertTrue(engine.isSectionHeaderPosition(3));
    assertEquals("B", engine.getHeader(3));
    assertNull(engine.getItem(3));
    assertEquals("c1", engine.getItem(5));
    assertNull(engine.getHeader(5));
    assertFalse(engine.isSectionHeaderPosition(6));
    // Position 6 is past every section, so it is the loading row, with no item and the loading
    // view type.
    assertNull(engine.getItem(6));
    assertTrue(engine.isPositionForLoadingView(6));
    assertEquals(InfinitySectionedDataEngine.VIEW_TYPE_LOADING, engine.getItemViewType(6));
  }

  @Test
  public void sectionsAreEqualByHeaderOnly() {
    // Sections with the same header are equal even when their items differ, and a section never
    // equals a plain string.
    assertEquals(section("A", Arrays.asList("a1")), section("A", Arrays.asList("a2")));
    assertFalse(section("A", Arrays.asList("a1")).equals(section("B", Arrays.asList("a1"))));
    assertFalse(section("A", Arrays.asList("a1")).equals("A"));
  }
}
