/*
 * Wraps a layout whose root is itself a TextView, so bind makes no child lookups and only checks
 * and casts the root; inflate inflates kdc080_message, adds it to a parent when asked, and binds
 * it.
 */
package com.torvemex.zmobile3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.torvemex.zmobile3.R;

public final class Kdc080MessageBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private Kdc080MessageBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static Kdc080MessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Kdc080MessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.kdc080_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Kdc080MessageBinding bind(@NonNull View rootView) {
    // With no child lookups, nothing else would touch rootView before the cast, so this check
    // makes a null fail with a NullPointerException whose message is the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is any view other than a TextView.
    return new Kdc080MessageBinding((TextView) rootView);
  }
}
