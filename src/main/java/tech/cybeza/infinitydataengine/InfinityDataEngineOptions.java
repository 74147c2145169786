package tech.cybeza.infinitydataengine;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * Allows to host simple options for configuring {@link InfinityDataEngine} configs.
 * To take advantage of it, use like so
 *      InfinityDataEngineOptions
 *        .build(context)
 *        .withLayoutInflater(inflater)
 *        // etc...
 */
public class InfinityDataEngineOptions {

  /**
   * The default option settings that can be used for populating the engine options
   * if they aren't used.
   */
  public static InfinityDataEngineOptions defaultOptions;

  /**
   * The number of placeholder cells to show in the grid
   */
  private int placeholderItemCount;

  private LayoutInflater layoutInflater;
  private Context context;

  /**
   * Builder for building options for the data engine to use
   */
  public static InfinityDataEngineOptions build(Context context) {
    // Each call makes a new instance; the with methods below change that same instance and return
    // it for chaining.
    return new InfinityDataEngineOptions(context);
  }

  public InfinityDataEngineOptions(Context context) {
    this.context = context;
    // The inflater is derived once here; a later setContext does not replace it.
    this.layoutInflater = LayoutInflater.from(context);
    // Eight placeholder rows are shown until the first data arrives.
    this.placeholderItemCount = 8;
  }

  public InfinityDataEngineOptions withLayoutInflater(LayoutInflater layoutInflater) {
    this.layoutInflater = layoutInflater;
    return this;
  }

  /**
   * Engines read this count on every getItemCount, so changing it affects every engine sharing
   * this instance.
   */
  public InfinityDataEngineOptions withPlaceholderCount(int placeholderItemCount) {
    this.placeholderItemCount = placeholderItemCount;
    return this;
  }

  public Context getContext() {
    return context;
  }

  public LayoutInflater getLayoutInflater() {
    return layoutInflater;
  }

  public int getPlaceholderItemCount() {
    return placeholderItemCount;
  }

  /**
   * Only the context changes; call setLayoutInflater as well if the inflater must follow it.
   */
  public void setContext(Context context) {
    this.context = context;
  }

  public void setLayoutInflater(LayoutInflater layoutInflater) {
    this.layoutInflater = layoutInflater;
  }

  public void setPlaceholderItemCount(int placeholderItemCount) {
    this.placeholderItemCount = placeholderItemCount;
  }
}
