package tech.cybeza.infinitydataengine;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity class to hold items with headers. This class is used by
 * the {@link InfinitySectionedDataEngine} data engine
 */
public class InfinityDataSection<Header, Item> {

  public final Header header;
  /**
   * The field is final but the list is mutable; merging appends to it in place.
   */
  public final List<Item> items;

  public InfinityDataSection(Header header) {
    this.header = header;
    this.items = new ArrayList<>();
  }

  public void addItem(Item item) {
    this.items.add(item);
  }

  /**
   * Adds the items from the provided section **without** checking whether or not
   * the two sections match!
   * @param section The section whose items we want to import into this header section
   */
  public void addItemsFromSection(InfinityDataSection<Header, Item> section) {
    // Copies the other section's item references in order, after this section's items.
    this.items.addAll(section.items);
  }

  public Item getItem(int i) {
    return items.get(i);
  }

  public int size() {
    return items.size();
  }

  /**
   * Equality depends only on the header, so sections with equal headers merge whatever their
   * items.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof InfinityDataSection) {
      final InfinityDataSection otherSection = (InfinityDataSection) obj;
      // The header must be non-null here, or this call throws a NullPointerException.
      return header.equals(otherSection.header);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return header.hashCode();
  }
}
