/*
 * Holds the inflated intro layout: a LinearLayout root and its one TextView, txtIntroMsg. inflate
 * builds the view tree, adds it to a parent when asked, and hands it to bind, which looks up the
 * TextView by ID and throws with the ID's resource name if it is absent.
 */
package com.torvemex.zmobile3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.torvemex.zmobile3.R;

public final class ActivityIntroBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtIntroMsg;

  private ActivityIntroBinding(@NonNull LinearLayout rootView, @NonNull TextView txtIntroMsg) {
    this.rootView = rootView;
    this.txtIntroMsg = txtIntroMsg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the parent only supplies layout parameters; addView
    // does the attaching, and it throws a NullPointerException when attachToParent is true and
    // parent is null.
    View root = inflater.inflate(R.layout.activity_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIntroBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.txtIntroMsg;
      TextView txtIntroMsg = rootView.findViewById(id);
      if (txtIntroMsg == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityIntroBinding((LinearLayout) rootView, txtIntroMsg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
