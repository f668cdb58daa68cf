/*
 * Maps the dialog_connect layout, whose root is a ConstraintLayout, to typed fields for its
 * buttons, address and port inputs with their wrapping TextInputLayouts, and a message TextView.
 * inflate builds the view tree and hands its root to bind. bind looks up each child by id in a
 * fixed order and passes all of them to the private constructor. If any child is missing, bind
 * throws and names the first missing id.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import eu.dranovo.hackendebug.R;

public final class DialogConnectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton butConnect;

  @NonNull
  public final MaterialButton butPair;

  @NonNull
  public final AutoCompleteTextView etIpAddress;

  @NonNull
  public final AutoCompleteTextView etPort;

  /**
   * Same object as rootView. bind takes it from the root by cast, not by id lookup.
   */
  @NonNull
  public final ConstraintLayout parentLayout;

  @NonNull
  public final TextInputLayout tilIpAddress;

  @NonNull
  public final TextInputLayout tilPort;

  @NonNull
  public final TextView tvConnectMessage;

  private DialogConnectBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton butConnect, @NonNull MaterialButton butPair,
      @NonNull AutoCompleteTextView etIpAddress, @NonNull AutoCompleteTextView etPort,
      @NonNull ConstraintLayout parentLayout, @NonNull TextInputLayout tilIpAddress,
      @NonNull TextInputLayout tilPort, @NonNull TextView tvConnectMessage) {
    this.rootView = rootView;
    this.butConnect = butConnect;
    this.butPair = butPair;
    this.etIpAddress = etIpAddress;
    this.etPort = etPort;
    this.parentLayout = parentLayout;
    this.tilIpAddress = tilIpAddress;
    this.tilPort = tilPort;
    this.tvConnectMessage = tvConnectMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no parent-derived layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that root is the layout's root rather than parent. The view
    // is added manually afterwards. attachToParent true with a null parent fails with a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConnectBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view
    int id;
    // id is assigned before every lookup, so breaking out leaves it pointing at the view that was
    // not found.
    missingId: {
      id = R.id.butConnect;
      MaterialButton butConnect = ViewBindings.findChildViewById(rootView, id);
      if (butConnect == null) {
        break missingId;
      }

      id = R.id.butPair;
      MaterialButton butPair = ViewBindings.findChildViewById(rootView, id);
      if (butPair == null) {
        break missingId;
      }

      id = R.id.etIpAddress;
      AutoCompleteTextView etIpAddress = ViewBindings.findChildViewById(rootView, id);
      if (etIpAddress == null) {
        break missingId;
      }

      id = R.id.etPort;
      AutoCompleteTextView etPort = ViewBindings.findChildViewById(rootView, id);
      if (etPort == null) {
        break missingId;
      }

      // This cast leaves id unchanged. A root that is not a ConstraintLayout throws
      // ClassCastException here, after the first four views were found.
      ConstraintLayout parentLayout = (ConstraintLayout) rootView;

      id = R.id.tilIpAddress;
      TextInputLayout tilIpAddress = ViewBindings.findChildViewById(rootView, id);
      if (tilIpAddress == null) {
        break missingId;
      }

      id = R.id.tilPort;
      TextInputLayout tilPort = ViewBindings.findChildViewById(rootView, id);
      if (tilPort == null) {
        break missingId;
      }

      // The layout id uses underscores (tv_connect_message), while the field is tvConnectMessage.
      id = R.id.tv_connect_message;
      TextView tvConnectMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectMessage == null) {
        break missingId;
      }

      return new DialogConnectBinding((ConstraintLayout) rootView, butConnect, butPair, etIpAddress,
          etPort, parentLayout, tilIpAddress, tilPort, tvConnectMessage);
    }
    // Only a break reaches this line. The id is turned into its full resource name so the message
    // says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
