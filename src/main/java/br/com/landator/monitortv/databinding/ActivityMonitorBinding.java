/*
 * Wraps the activity_monitor layout so callers get typed references to its pointer cursor image,
 * progress bar, hint text, zoom overlay text and web view. Both inflate methods build the view
 * tree and pass it to bind, which resolves each child once and fails fast if any is absent;
 * getRoot then returns the FrameLayout root for use as the activity's content.
 */
package br.com.landator.monitortv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.landator.monitortv.R;

public final class ActivityMonitorBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivPointerCursor;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvZoomOverlay;

  @NonNull
  public final WebView webView;

  private ActivityMonitorBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivPointerCursor,
      @NonNull ProgressBar progressBar, @NonNull TextView tvHint, @NonNull TextView tvZoomOverlay,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.ivPointerCursor = ivPointerCursor;
    this.progressBar = progressBar;
    this.tvHint = tvHint;
    this.tvZoomOverlay = tvZoomOverlay;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMonitorBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMonitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView separately lets the inflater still use parent to build the
    // root's layout params, while bind always receives the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.activity_monitor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMonitorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so the first child not found breaks out with id
    // still naming it. Lookups run in a fixed order, so when several views are missing only the
    // first is reported.
    missingId: {
      id = R.id.ivPointerCursor;
      ImageView ivPointerCursor = ViewBindings.findChildViewById(rootView, id);
      if (ivPointerCursor == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvZoomOverlay;
      TextView tvZoomOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tvZoomOverlay == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a FrameLayout; any other root type
      // throws ClassCastException here.
      return new ActivityMonitorBinding((FrameLayout) rootView, ivPointerCursor, progressBar,
          tvHint, tvZoomOverlay, webView);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
