/*
 * Maps the device_fragment layout, whose root is a SwipeRefreshLayout, to typed fields, one per
 * included section plus the refresh layout. The inflate overloads build the view tree and pass its
 * root to bind. bind finds each include by id in a fixed order, wraps it in that section's own
 * binding class, and passes everything to the private constructor. Callers reach section views
 * through the include fields and the pull-to-refresh widget through swiperefresh or getRoot. If
 * any include is missing, bind throws and names the first missing id.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DeviceFragmentBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final DeviceSectionAndroidBinding includeAndroid;

  @NonNull
  public final DeviceSectionBatteryBinding includeBattery;

  @NonNull
  public final DeviceSectionCpuBinding includeCpu;

  @NonNull
  public final DeviceSectionDisplayBinding includeDisplay;

  @NonNull
  public final DeviceSectionStatusBinding includeStatus;

  /**
   * Same object as rootView: bind casts the one root view for both.
   */
  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  private DeviceFragmentBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull DeviceSectionAndroidBinding includeAndroid,
      @NonNull DeviceSectionBatteryBinding includeBattery,
      @NonNull DeviceSectionCpuBinding includeCpu,
      @NonNull DeviceSectionDisplayBinding includeDisplay,
      @NonNull DeviceSectionStatusBinding includeStatus,
      @NonNull SwipeRefreshLayout swiperefresh) {
    this.rootView = rootView;
    this.includeAndroid = includeAndroid;
    this.includeBattery = includeBattery;
    this.includeCpu = includeCpu;
    this.includeDisplay = includeDisplay;
    this.includeStatus = includeStatus;
    this.swiperefresh = swiperefresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the layout gets no parent-derived layout params, and the view is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the view by hand, so root is always the layout's
    // own root and never the parent. Passing parent still lets the inflater build matching layout
    // params. Calling with attachToParent true and a null parent fails at addView.
    View root = inflater.inflate(R.layout.device_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the view that was not
    // found, and the code after the block reports it.
    missingId: {
      id = R.id.include_android;
      View includeAndroid = ViewBindings.findChildViewById(rootView, id);
      if (includeAndroid == null) {
        break missingId;
      }
      // The section's own bind can throw for a view missing inside that section, before the
      // remaining includes are checked.
      DeviceSectionAndroidBinding binding_includeAndroid = DeviceSectionAndroidBinding.bind(includeAndroid);

      id = R.id.include_battery;
      View includeBattery = ViewBindings.findChildViewById(rootView, id);
      if (includeBattery == null) {
        break missingId;
      }
      DeviceSectionBatteryBinding binding_includeBattery = DeviceSectionBatteryBinding.bind(includeBattery);

      id = R.id.include_cpu;
      View includeCpu = ViewBindings.findChildViewById(rootView, id);
      if (includeCpu == null) {
        break missingId;
      }
      DeviceSectionCpuBinding binding_includeCpu = DeviceSectionCpuBinding.bind(includeCpu);

      id = R.id.include_display;
      View includeDisplay = ViewBindings.findChildViewById(rootView, id);
      if (includeDisplay == null) {
        break missingId;
      }
      DeviceSectionDisplayBinding binding_includeDisplay = DeviceSectionDisplayBinding.bind(includeDisplay);

      id = R.id.include_status;
      View includeStatus = ViewBindings.findChildViewById(rootView, id);
      if (includeStatus == null) {
        break missingId;
      }
      DeviceSectionStatusBinding binding_includeStatus = DeviceSectionStatusBinding.bind(includeStatus);

      // The root is not looked up by id. If the root is not a SwipeRefreshLayout, this cast throws
      // ClassCastException after all five includes were found.
      SwipeRefreshLayout swiperefresh = (SwipeRefreshLayout) rootView;

      return new DeviceFragmentBinding((SwipeRefreshLayout) rootView, binding_includeAndroid,
          binding_includeBattery, binding_includeCpu, binding_includeDisplay, binding_includeStatus,
          swiperefresh);
    }
    // Reached only through a break, and turns the id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
