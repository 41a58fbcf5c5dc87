/*
 * Shows an AdView in a dialog, either at a requested size or filling the screen, with an optional
 * title bar above it. init stores the label, which a non-null ShowcaseResources title overrides,
 * and registers the dialog as its own dismiss listener. onCreate takes the view out of its parent
 * and remembers where it was. onDismiss puts it back at the same index with the same layout
 * params, drops all references and notifies the OnDestroyListener once.
 */
package com.my.android.adman.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.my.android.adman.info.DeviceInfo;
import com.my.android.adman.resources.ShowcaseResources;
import com.my.android.adman.view.AdTitle;
import com.my.android.adman.view.AdView;

public class AdDialog extends Dialog implements DialogInterface.OnDismissListener
{
  // local
  private int desiredWidth = 0;
  /**
   * A zero width or height means no requested size, and the window then fills the screen.
   */
  private int desiredHeight = 0;
  // income
  private LinearLayout layout;
  private AdView view;
  /**
   * These fields are filled in onCreate only when the view has a parent. They are used to restore
   * the view to its exact position.
   */
  private ViewGroup viewParent;
  private ViewGroup.LayoutParams viewParams;
  private int viewIndex;
  private String label;
  private AdTitle title;
  private OnDestroyListener onDestroyListener;

  public static interface OnDestroyListener
  {
    public void onDestroy(AdDialog dialog);
  }

  public AdDialog(AdView view, int desiredWidth, int desiredHeight, String label)
  {
    super(view.getContext());
    this.desiredWidth = desiredWidth;
    this.desiredHeight = desiredHeight;
    // Window features must be requested before content is set, so this is done here, before
    // onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    init(view, label);
  }

  public AdDialog(AdView view, String label)
  {
    super(view.getContext());
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    init(view, label);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    if(view.getParent() != null)
    {
      // detach view
      viewParent = (ViewGroup) view.getParent();
      viewParams = view.getLayoutParams();
      viewIndex = viewParent.indexOfChild(view);
      viewParent.removeView(view);
    }

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    if(label != null)
    {
      title = new AdTitle(getContext());
      title.setLabel(label);
      // The title is 48 dp high, rounded to pixels. For example, density 1.5 gives 72.5, which
      // becomes 72.
      layout.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * DeviceInfo.getDensity() + 0.5f));
    }
    view.setDesiredSize(desiredWidth, desiredHeight);
    layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    setContentView(layout);
    if(desiredWidth == 0 || desiredHeight == 0)
      getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    if(viewParent != null)
    {
      // attach view back
      if(view.getParent() != null)
        ((ViewGroup) view.getParent()).removeView(view);
      // Resetting the desired size lets the view lay out normally in its banner again.
      view.setDesiredSize(0, 0);
      if(viewParent != null)
      {
        view.setLayoutParams(viewParams);
        viewParent.addView(view, viewIndex, viewParams);
      }
    }
    // Everything is cleared, even when there was no parent to restore, so the dialog no longer
    // holds the view.
    view = null;
    viewParent = null;
    viewParams = null;
    layout = null;
    title = null;
    if(onDestroyListener != null)
      onDestroyListener.onDestroy(this);
    // The listener is cleared after it is called, so it fires at most once.
    onDestroyListener = null;
  }

  public void setOnDestroyListener(OnDestroyListener onDestroyListener)
  {
    this.onDestroyListener = onDestroyListener;
  }

  private void init(AdView view, String label)
  {
    this.view = view;
    this.label = label;
    String showcaseTitle = ShowcaseResources.getTitle();
    // A showcase title takes precedence over the label passed in.
    if(showcaseTitle != null)
    {
      this.label = showcaseTitle;
    }
    else
    {
      this.label = label;
    }
    setOnDismissListener(this);
  }
}
