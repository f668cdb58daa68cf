/*
 * Binds the dialog_about layout to a typed holder for its root ConstraintLayout and its
 * ComposeView child. Both inflate overloads inflate without attaching, optionally add the view to
 * the parent, then pass it to bind, which looks up the child by id.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DialogAboutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ComposeView composeViewAbout;

  private DialogAboutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ComposeView composeViewAbout) {
    this.rootView = rootView;
    this.composeViewAbout = composeViewAbout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then adding the view by hand makes this return the layout's
    // own root, not the parent, so bind gets the right view.
    View root = inflater.inflate(R.layout.dialog_about, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAboutBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with its id recorded, skipping the constructor.
    missingId: {
      ComposeView composeViewAbout = ViewBindings.findChildViewById(rootView, R.id.composeViewAbout);
      if (composeViewAbout == null) {
        id = R.id.composeViewAbout;
        break missingId;
      }
      // The cast fails with ClassCastException if the layout root is not a ConstraintLayout.
      return new DialogAboutBinding((ConstraintLayout) rootView, composeViewAbout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name of the missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
