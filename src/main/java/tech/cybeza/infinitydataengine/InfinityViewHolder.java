package tech.cybeza.infinitydataengine;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Implementing view holders should use the provided data to set
 * that data on the view holder via {@link #bindView(Object)}
 */
public abstract class InfinityViewHolder<T> extends RecyclerView.ViewHolder {

  /**
   * Null while the row shows a placeholder; hasData and the fade loop read it.
   */
  private T data;

  public InfinityViewHolder(View itemView) {
    super(itemView);
  }

  /**
   * Null data shows the placeholder and skips bindView entirely.
   */
  public void setWithData(T data, boolean forceHidePlaceholder) {
    this.data = data;

    // if data is null, show the placeholder
    if (data == null) {
      showPlaceholder();
      return;
    }

    // we have data. Bind to the view and find the placeholder view
    bindView(data);
    final View placeholderView = getPlaceholderView();


    // if the row contains no placeholder view
    // It's implied that we are populating everything except for a placeholder
    // in the implementation of bindView.
    if (placeholderView == null)
      return;

    // if the hide placeholder flag is set, skip all the animation logic
    if (forceHidePlaceholder) {
      // Hides at once with no animation, for rows bound after the first load settles.
      placeholderView.setAlpha(0f);
      placeholderView.setVisibility(View.GONE);
    } else {
      hidePlaceholder(placeholderView);
    }
  }

  private void hidePlaceholder(final View placeholderView) {
    // While the fade runs, recycling is blocked so the view is not reused mid-animation; each check
    // holds until the next. The check repeats every 200 ms until alpha is at most 0.1, and then
    // the placeholder snaps to gone, or until the holder is rebound with null, which keeps it.
    if (hasData() && placeholderView.getAlpha() > 0.1) {
      setIsRecyclable(false);

      placeholderView.animate().alpha(0.0f)
          .withEndAction(new Runnable() {
            @Override
            public void run() {
              placeholderView.setVisibility(View.GONE);
            }
          });

      Utils.delay(200, new Runnable() {
        @Override
        public void run() {
          setIsRecyclable(true);
          hidePlaceholder(placeholderView);
        }
      });
    } else if (hasData()) {
      placeholderView.setVisibility(View.GONE);
      placeholderView.setAlpha(0f);
    }
  }

  public abstract View getPlaceholderView();

  /**
   * Called when {@link #setWithData(Object, boolean)} is called
   * @param data The data to bind
   */
  public abstract void bindView(T data);

  public T getData() {
    return data;
  }

  public boolean hasData() {
    return data != null;
  }

  public void showPlaceholder() {
    // re-set the alpha and visibility of the placeholder
    final View placeholderView = getPlaceholderView();

    // if the row contains no placeholder view
    // It's implied that we are populating everything except for a placeholder
    // in the implementation of bindView.
    if (placeholderView == null)
      return;

    // Alpha is reset because hiding leaves it at 0, and a visible view at alpha 0 would still look
    // hidden. A fade still running would take it out again.
    placeholderView.animate().cancel();
    placeholderView.setVisibility(View.VISIBLE);
    placeholderView.setAlpha(1.0f);

  }
}
