/*
 * Holds the inflated main screen layout: a ConstraintLayout root with seven required child views,
 * namely a barcode scanner frame, a graphic overlay, a loading frame with its message text and
 * progress bar, a camera preview and a web view. inflate builds the tree, attaches it to a parent
 * when asked, then calls bind. bind looks up each child by ID in a fixed order and either returns
 * a binding holding all seven or throws naming the first one missing. Every field is final and set
 * once in the private constructor.
 */
package com.torvemex.zmobile3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.torvemex.zmobile3.R;
import com.torvemex.zmobile3.main.util.camerx.barcode.ui.GraphicOverlay;
import com.torvemex.zmobile3.main.util.net.webView.TorvemexWebView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout mBarcodeScanner;

  @NonNull
  public final GraphicOverlay mGraphicOverlay;

  @NonNull
  public final ConstraintLayout mLoadingFrame;

  @NonNull
  public final TextView mLoadingMsgTxt;

  @NonNull
  public final ProgressBar mLoadingProgressBar;

  @NonNull
  public final PreviewView mPreview;

  @NonNull
  public final TorvemexWebView mWebView;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout mBarcodeScanner, @NonNull GraphicOverlay mGraphicOverlay,
      @NonNull ConstraintLayout mLoadingFrame, @NonNull TextView mLoadingMsgTxt,
      @NonNull ProgressBar mLoadingProgressBar, @NonNull PreviewView mPreview,
      @NonNull TorvemexWebView mWebView) {
    this.rootView = rootView;
    this.mBarcodeScanner = mBarcodeScanner;
    this.mGraphicOverlay = mGraphicOverlay;
    this.mLoadingFrame = mLoadingFrame;
    this.mLoadingMsgTxt = mLoadingMsgTxt;
    this.mLoadingProgressBar = mLoadingProgressBar;
    this.mPreview = mPreview;
    this.mWebView = mWebView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the parent only supplies layout parameters; with
    // attachToParent true, parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so breaking out on a null leaves id naming exactly
    // the missing view; the return inside the block is reached only when all seven lookups
    // succeed.
    missingId: {
      id = R.id.mBarcodeScanner;
      FrameLayout mBarcodeScanner = rootView.findViewById(id);
      if (mBarcodeScanner == null) {
        break missingId;
      }

      id = R.id.mGraphicOverlay;
      GraphicOverlay mGraphicOverlay = rootView.findViewById(id);
      if (mGraphicOverlay == null) {
        break missingId;
      }

      id = R.id.mLoadingFrame;
      ConstraintLayout mLoadingFrame = rootView.findViewById(id);
      if (mLoadingFrame == null) {
        break missingId;
      }

      id = R.id.mLoadingMsgTxt;
      TextView mLoadingMsgTxt = rootView.findViewById(id);
      if (mLoadingMsgTxt == null) {
        break missingId;
      }

      id = R.id.mLoadingProgressBar;
      ProgressBar mLoadingProgressBar = rootView.findViewById(id);
      if (mLoadingProgressBar == null) {
        break missingId;
      }

      id = R.id.mPreview;
      PreviewView mPreview = rootView.findViewById(id);
      if (mPreview == null) {
        break missingId;
      }

      id = R.id.mWebView;
      TorvemexWebView mWebView = rootView.findViewById(id);
      if (mWebView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout; the
      // NonNull fields hold because every reference was checked above.
      return new ActivityMainBinding((ConstraintLayout) rootView, mBarcodeScanner,
          mGraphicOverlay, mLoadingFrame, mLoadingMsgTxt, mLoadingProgressBar, mPreview, mWebView);
    }
    // getResourceName turns the numeric ID into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
