/*
 * Wraps one inflated copy of the activity_main layout and holds a typed, final reference to each
 * of its id-bearing views, so callers reach them as fields instead of repeated findViewById calls
 * and casts. Control runs from either inflate overload, which builds the view tree and hands its
 * root to bind, or straight into bind when the tree already exists. bind looks up every id in a
 * fixed order and either passes all the views to the private constructor or stops at the first one
 * absent and throws, naming it. The layout root must be a ScrollView, which getRoot returns for
 * use with setContentView or a parent. Nothing here watches the tree afterwards, so views added or
 * replaced later are not reflected in the fields.
 */
package ru.belsavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import ru.belsavo.app.R;

/**
 * Instances come only from inflate or bind because the constructor is private; once returned,
 * every field is non-null and points into the single view tree under getRoot.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot; unlike the other fields it is not found by id but is
   * the view that was passed to bind.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Public fields from here down are named exactly like their layout ids and sorted
   * alphabetically; being final, they cannot be repointed, so a tree with different views needs a
   * fresh binding.
   */
  @NonNull
  public final LinearLayout advancedSection;

  @NonNull
  public final MaterialButton btnApplyStrategy;

  @NonNull
  public final MaterialButton btnApplyVpnEndpoint;

  @NonNull
  public final MaterialButton btnInstagram;

  @NonNull
  public final MaterialButton btnOptimizeNow;

  @NonNull
  public final MaterialButton btnPrivacyUsageAccess;

  @NonNull
  public final MaterialButton btnRememberWifi;

  @NonNull
  public final MaterialButton btnRotateVpn;

  @NonNull
  public final MaterialButton btnScanWifi;

  @NonNull
  public final MaterialButton btnShutdownAll;

  @NonNull
  public final MaterialButton btnToggleAdvanced;

  @NonNull
  public final MaterialButton btnToggleMonitor;

  @NonNull
  public final MaterialButton btnWhitelistVpn;

  /**
   * Typed as MaterialCardView rather than View, so card-specific methods are callable on it
   * without a cast.
   */
  @NonNull
  public final MaterialCardView cardStatus;

  @NonNull
  public final LinearLayout probeContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout recoveryContainer;

  /**
   * The two spinners are held as plain Spinner; their adapters and selections are not set here and
   * must be supplied by the caller.
   */
  @NonNull
  public final Spinner spinnerStrategy;

  @NonNull
  public final Spinner spinnerVpnEndpoint;

  /**
   * The switch fields are SwitchMaterial, a CompoundButton, so state is read with isChecked and
   * observed with setOnCheckedChangeListener on these references.
   */
  @NonNull
  public final SwitchMaterial switchAntiIntercept;

  @NonNull
  public final SwitchMaterial switchAutoCellular;

  @NonNull
  public final SwitchMaterial switchAutoOptimize;

  @NonNull
  public final SwitchMaterial switchAutoWifi;

  @NonNull
  public final SwitchMaterial switchFullVpn;

  @NonNull
  public final SwitchMaterial switchPrivacyAlerts;

  @NonNull
  public final SwitchMaterial switchPrivacyAuto;

  @NonNull
  public final SwitchMaterial switchPrivacyCamera;

  @NonNull
  public final SwitchMaterial switchPrivacyGuard;

  @NonNull
  public final SwitchMaterial switchPrivacyMic;

  @NonNull
  public final SwitchMaterial switchPrivacyNotify;

  @NonNull
  public final SwitchMaterial switchVpn;

  /**
   * Twenty-two TextView fields follow, which is why argument order in the constructor call
   * matters: any two of them can be swapped without a compile error.
   */
  @NonNull
  public final TextView tvActiveVpnEndpoint;

  @NonNull
  public final TextView tvCellularInfo;

  @NonNull
  public final TextView tvDns;

  @NonNull
  public final TextView tvExternalVpn;

  @NonNull
  public final TextView tvHintAction;

  @NonNull
  public final TextView tvHintExplanation;

  @NonNull
  public final TextView tvHintTitle;

  @NonNull
  public final TextView tvLatency;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvMonitorStatus;

  @NonNull
  public final TextView tvNetworkType;

  @NonNull
  public final TextView tvPrivacyGuardStatus;

  @NonNull
  public final TextView tvPrivacyStatus;

  @NonNull
  public final TextView tvQuality;

  @NonNull
  public final TextView tvStatusEmoji;

  @NonNull
  public final TextView tvStatusMessage;

  @NonNull
  public final TextView tvStatusTitle;

  @NonNull
  public final TextView tvStrategy;

  @NonNull
  public final TextView tvSuccessRate;

  @NonNull
  public final TextView tvVpnStatus;

  /**
   * The two trailing LinearLayout containers, like advancedSection, probeContainer and
   * recoveryContainer, are bound as bare layouts; any children inside them are not referenced by
   * this class.
   */
  @NonNull
  public final LinearLayout whitelistContainer;

  @NonNull
  public final LinearLayout wifiContainer;

  /**
   * Parameters follow the same alphabetical order as the fields and as the lookups in bind; many
   * share a type, so misordering same-typed arguments would still compile but bind a field to the
   * wrong view.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull LinearLayout advancedSection,
      @NonNull MaterialButton btnApplyStrategy, @NonNull MaterialButton btnApplyVpnEndpoint,
      @NonNull MaterialButton btnInstagram, @NonNull MaterialButton btnOptimizeNow,
      @NonNull MaterialButton btnPrivacyUsageAccess, @NonNull MaterialButton btnRememberWifi,
      @NonNull MaterialButton btnRotateVpn, @NonNull MaterialButton btnScanWifi,
      @NonNull MaterialButton btnShutdownAll, @NonNull MaterialButton btnToggleAdvanced,
      @NonNull MaterialButton btnToggleMonitor, @NonNull MaterialButton btnWhitelistVpn,
      @NonNull MaterialCardView cardStatus, @NonNull LinearLayout probeContainer,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout recoveryContainer,
      @NonNull Spinner spinnerStrategy, @NonNull Spinner spinnerVpnEndpoint,
      @NonNull SwitchMaterial switchAntiIntercept, @NonNull SwitchMaterial switchAutoCellular,
      @NonNull SwitchMaterial switchAutoOptimize, @NonNull SwitchMaterial switchAutoWifi,
      @NonNull SwitchMaterial switchFullVpn, @NonNull SwitchMaterial switchPrivacyAlerts,
      @NonNull SwitchMaterial switchPrivacyAuto, @NonNull SwitchMaterial switchPrivacyCamera,
      @NonNull SwitchMaterial switchPrivacyGuard, @NonNull SwitchMaterial switchPrivacyMic,
      @NonNull SwitchMaterial switchPrivacyNotify, @NonNull SwitchMaterial switchVpn,
      @NonNull TextView tvActiveVpnEndpoint, @NonNull TextView tvCellularInfo,
      @NonNull TextView tvDns, @NonNull TextView tvExternalVpn, @NonNull TextView tvHintAction,
      @NonNull TextView tvHintExplanation, @NonNull TextView tvHintTitle,
      @NonNull TextView tvLatency, @NonNull TextView tvLog, @NonNull TextView tvMonitorStatus,
      @NonNull TextView tvNetworkType, @NonNull TextView tvPrivacyGuardStatus,
      @NonNull TextView tvPrivacyStatus, @NonNull TextView tvQuality,
      @NonNull TextView tvStatusEmoji, @NonNull TextView tvStatusMessage,
      @NonNull TextView tvStatusTitle, @NonNull TextView tvStrategy,
      @NonNull TextView tvSuccessRate, @NonNull TextView tvVpnStatus,
      @NonNull LinearLayout whitelistContainer, @NonNull LinearLayout wifiContainer) {
    // Assignments only copy references; no view is inflated, looked up or checked here, since bind
    // has already rejected nulls before calling this.
    this.rootView = rootView;
    this.advancedSection = advancedSection;
    this.btnApplyStrategy = btnApplyStrategy;
    this.btnApplyVpnEndpoint = btnApplyVpnEndpoint;
    this.btnInstagram = btnInstagram;
    this.btnOptimizeNow = btnOptimizeNow;
    this.btnPrivacyUsageAccess = btnPrivacyUsageAccess;
    this.btnRememberWifi = btnRememberWifi;
    this.btnRotateVpn = btnRotateVpn;
    this.btnScanWifi = btnScanWifi;
    this.btnShutdownAll = btnShutdownAll;
    this.btnToggleAdvanced = btnToggleAdvanced;
    this.btnToggleMonitor = btnToggleMonitor;
    this.btnWhitelistVpn = btnWhitelistVpn;
    this.cardStatus = cardStatus;
    this.probeContainer = probeContainer;
    this.progressBar = progressBar;
    this.recoveryContainer = recoveryContainer;
    this.spinnerStrategy = spinnerStrategy;
    this.spinnerVpnEndpoint = spinnerVpnEndpoint;
    this.switchAntiIntercept = switchAntiIntercept;
    this.switchAutoCellular = switchAutoCellular;
    this.switchAutoOptimize = switchAutoOptimize;
    this.switchAutoWifi = switchAutoWifi;
    this.switchFullVpn = switchFullVpn;
    this.switchPrivacyAlerts = switchPrivacyAlerts;
    this.switchPrivacyAuto = switchPrivacyAuto;
    this.switchPrivacyCamera = switchPrivacyCamera;
    this.switchPrivacyGuard = switchPrivacyGuard;
    this.switchPrivacyMic = switchPrivacyMic;
    this.switchPrivacyNotify = switchPrivacyNotify;
    this.switchVpn = switchVpn;
    this.tvActiveVpnEndpoint = tvActiveVpnEndpoint;
    this.tvCellularInfo = tvCellularInfo;
    this.tvDns = tvDns;
    this.tvExternalVpn = tvExternalVpn;
    this.tvHintAction = tvHintAction;
    this.tvHintExplanation = tvHintExplanation;
    this.tvHintTitle = tvHintTitle;
    this.tvLatency = tvLatency;
    this.tvLog = tvLog;
    this.tvMonitorStatus = tvMonitorStatus;
    this.tvNetworkType = tvNetworkType;
    this.tvPrivacyGuardStatus = tvPrivacyGuardStatus;
    this.tvPrivacyStatus = tvPrivacyStatus;
    this.tvQuality = tvQuality;
    this.tvStatusEmoji = tvStatusEmoji;
    this.tvStatusMessage = tvStatusMessage;
    this.tvStatusTitle = tvStatusTitle;
    this.tvStrategy = tvStrategy;
    this.tvSuccessRate = tvSuccessRate;
    this.tvVpnStatus = tvVpnStatus;
    this.whitelistContainer = whitelistContainer;
    this.wifiContainer = wifiContainer;
  }

  /**
   * Narrows the View declared by ViewBinding.getRoot to ScrollView, so callers get the concrete
   * root type without casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same object each time, the one handed to bind.
    return rootView;
  }

  /**
   * With no parent, LayoutInflater cannot build LayoutParams for the root, so layout_ attributes
   * on the layout's top element are dropped; the usual next step is
   * setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with attachToParent false, which keeps the null parent from ever reaching addView.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: if attachToParent is true, parent must be non-null, otherwise parent.addView
   * throws NullPointerException after the layout is already inflated.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, even when the caller asked to attach, because
    // LayoutInflater returns the parent rather than the layout root when it attaches; passing
    // parent still lets the root get LayoutParams suited to that parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attaching by hand afterwards keeps root pointing at the layout's own top view, which is
      // what bind must receive; addView places it after the parent's existing children.
      parent.addView(root);
    }
    // Lookup and validation happen in bind, so both inflate paths share the same missing-view
    // failure.
    return bind(root);
  }

  /**
   * Also usable on a tree inflated elsewhere. rootView must be the activity_main root: every id is
   * searched beneath it, and it is cast to ScrollView only after all lookups pass, so a wrong root
   * type fails late with ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported after the block.
    int id;
    // The labeled block exists so any failed lookup can jump with break straight to the error code
    // after it; the block itself never completes normally because its last statement returns.
    missingId: {
      // id is assigned before each lookup so that, after a break, it still holds the id of the
      // view that was not found.
      id = R.id.advancedSection;
      // findChildViewById searches the children of rootView, not rootView itself, and its generic
      // result is cast to the declared type on assignment, so an id on a view of a different class
      // fails with ClassCastException rather than the missing-view message.
      LinearLayout advancedSection = ViewBindings.findChildViewById(rootView, id);
      if (advancedSection == null) {
        break missingId;
      }

      // Checks run in alphabetical order of id, and only the first absence is reported; if both
      // tvDns and tvLog were missing, the message would name tvDns, because its lookup comes
      // earlier.
      id = R.id.btnApplyStrategy;
      MaterialButton btnApplyStrategy = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyStrategy == null) {
        break missingId;
      }

      id = R.id.btnApplyVpnEndpoint;
      MaterialButton btnApplyVpnEndpoint = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyVpnEndpoint == null) {
        break missingId;
      }

      id = R.id.btnInstagram;
      MaterialButton btnInstagram = ViewBindings.findChildViewById(rootView, id);
      if (btnInstagram == null) {
        break missingId;
      }

      id = R.id.btnOptimizeNow;
      MaterialButton btnOptimizeNow = ViewBindings.findChildViewById(rootView, id);
      if (btnOptimizeNow == null) {
        break missingId;
      }

      id = R.id.btnPrivacyUsageAccess;
      MaterialButton btnPrivacyUsageAccess = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacyUsageAccess == null) {
        break missingId;
      }

      id = R.id.btnRememberWifi;
      MaterialButton btnRememberWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnRememberWifi == null) {
        break missingId;
      }

      id = R.id.btnRotateVpn;
      MaterialButton btnRotateVpn = ViewBindings.findChildViewById(rootView, id);
      if (btnRotateVpn == null) {
        break missingId;
      }

      id = R.id.btnScanWifi;
      MaterialButton btnScanWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnScanWifi == null) {
        break missingId;
      }

      id = R.id.btnShutdownAll;
      MaterialButton btnShutdownAll = ViewBindings.findChildViewById(rootView, id);
      if (btnShutdownAll == null) {
        break missingId;
      }

      id = R.id.btnToggleAdvanced;
      MaterialButton btnToggleAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleAdvanced == null) {
        break missingId;
      }

      id = R.id.btnToggleMonitor;
      MaterialButton btnToggleMonitor = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleMonitor == null) {
        break missingId;
      }

      id = R.id.btnWhitelistVpn;
      MaterialButton btnWhitelistVpn = ViewBindings.findChildViewById(rootView, id);
      if (btnWhitelistVpn == null) {
        break missingId;
      }

      // The card's child views are found through the same search of rootView's subtree, not
      // through cardStatus, so nesting inside the card does not change how they are bound.
      id = R.id.cardStatus;
      MaterialCardView cardStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardStatus == null) {
        break missingId;
      }

      id = R.id.probeContainer;
      LinearLayout probeContainer = ViewBindings.findChildViewById(rootView, id);
      if (probeContainer == null) {
        break missingId;
      }

      // A missing progressBar aborts binding just like any other id; this class has no optional
      // views, so every id in this sequence must exist in the layout.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recoveryContainer;
      LinearLayout recoveryContainer = ViewBindings.findChildViewById(rootView, id);
      if (recoveryContainer == null) {
        break missingId;
      }

      // Each local exists only inside the labeled block, which is why the constructor call has to
      // sit inside it as well.
      id = R.id.spinnerStrategy;
      Spinner spinnerStrategy = ViewBindings.findChildViewById(rootView, id);
      if (spinnerStrategy == null) {
        break missingId;
      }

      id = R.id.spinnerVpnEndpoint;
      Spinner spinnerVpnEndpoint = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVpnEndpoint == null) {
        break missingId;
      }

      id = R.id.switchAntiIntercept;
      SwitchMaterial switchAntiIntercept = ViewBindings.findChildViewById(rootView, id);
      if (switchAntiIntercept == null) {
        break missingId;
      }

      id = R.id.switchAutoCellular;
      SwitchMaterial switchAutoCellular = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoCellular == null) {
        break missingId;
      }

      id = R.id.switchAutoOptimize;
      SwitchMaterial switchAutoOptimize = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoOptimize == null) {
        break missingId;
      }

      id = R.id.switchAutoWifi;
      SwitchMaterial switchAutoWifi = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoWifi == null) {
        break missingId;
      }

      id = R.id.switchFullVpn;
      SwitchMaterial switchFullVpn = ViewBindings.findChildViewById(rootView, id);
      if (switchFullVpn == null) {
        break missingId;
      }

      id = R.id.switchPrivacyAlerts;
      SwitchMaterial switchPrivacyAlerts = ViewBindings.findChildViewById(rootView, id);
      if (switchPrivacyAlerts == null) {
        break missingId;
      }

      id = R.id.switchPrivacyAuto;
      SwitchMaterial switchPrivacyAuto = ViewBindings.findChildViewById(rootView, id);
      if (switchPrivacyAuto == null) {
        break missingId;
      }

      id = R.id.switchPrivacyCamera;
      SwitchMaterial switchPrivacyCamera = ViewBindings.findChildViewById(rootView, id);
      if (switchPrivacyCamera == null) {
        break missingId;
      }

      id = R.id.switchPrivacyGuard;
      SwitchMaterial switchPrivacyGuard = ViewBindings.findChildViewById(rootView, id);
      if (switchPrivacyGuard == null) {
        break missingId;
      }

      id = R.id.switchPrivacyMic;
      SwitchMaterial switchPrivacyMic = ViewBindings.findChildViewById(rootView, id);
      if (switchPrivacyMic == null) {
        break missingId;
      }

      id = R.id.switchPrivacyNotify;
      SwitchMaterial switchPrivacyNotify = ViewBindings.findChildViewById(rootView, id);
      if (switchPrivacyNotify == null) {
        break missingId;
      }

      // Ids are plain ints from R.id, so lookups compare numbers; a view carrying a duplicate id
      // elsewhere in the tree may be matched in place of the intended one, depending on search
      // order.
      id = R.id.switchVpn;
      SwitchMaterial switchVpn = ViewBindings.findChildViewById(rootView, id);
      if (switchVpn == null) {
        break missingId;
      }

      id = R.id.tvActiveVpnEndpoint;
      TextView tvActiveVpnEndpoint = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveVpnEndpoint == null) {
        break missingId;
      }

      id = R.id.tvCellularInfo;
      TextView tvCellularInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvCellularInfo == null) {
        break missingId;
      }

      id = R.id.tvDns;
      TextView tvDns = ViewBindings.findChildViewById(rootView, id);
      if (tvDns == null) {
        break missingId;
      }

      id = R.id.tvExternalVpn;
      TextView tvExternalVpn = ViewBindings.findChildViewById(rootView, id);
      if (tvExternalVpn == null) {
        break missingId;
      }

      id = R.id.tvHintAction;
      TextView tvHintAction = ViewBindings.findChildViewById(rootView, id);
      if (tvHintAction == null) {
        break missingId;
      }

      id = R.id.tvHintExplanation;
      TextView tvHintExplanation = ViewBindings.findChildViewById(rootView, id);
      if (tvHintExplanation == null) {
        break missingId;
      }

      id = R.id.tvHintTitle;
      TextView tvHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHintTitle == null) {
        break missingId;
      }

      id = R.id.tvLatency;
      TextView tvLatency = ViewBindings.findChildViewById(rootView, id);
      if (tvLatency == null) {
        break missingId;
      }

      // A missing tvLog, for example, sets id to R.id.tvLog and breaks out here, so the throw
      // below names that id.
      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvMonitorStatus;
      TextView tvMonitorStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMonitorStatus == null) {
        break missingId;
      }

      id = R.id.tvNetworkType;
      TextView tvNetworkType = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkType == null) {
        break missingId;
      }

      id = R.id.tvPrivacyGuardStatus;
      TextView tvPrivacyGuardStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyGuardStatus == null) {
        break missingId;
      }

      id = R.id.tvPrivacyStatus;
      TextView tvPrivacyStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyStatus == null) {
        break missingId;
      }

      id = R.id.tvQuality;
      TextView tvQuality = ViewBindings.findChildViewById(rootView, id);
      if (tvQuality == null) {
        break missingId;
      }

      id = R.id.tvStatusEmoji;
      TextView tvStatusEmoji = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusEmoji == null) {
        break missingId;
      }

      id = R.id.tvStatusMessage;
      TextView tvStatusMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusMessage == null) {
        break missingId;
      }

      id = R.id.tvStatusTitle;
      TextView tvStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusTitle == null) {
        break missingId;
      }

      id = R.id.tvStrategy;
      TextView tvStrategy = ViewBindings.findChildViewById(rootView, id);
      if (tvStrategy == null) {
        break missingId;
      }

      id = R.id.tvSuccessRate;
      TextView tvSuccessRate = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessRate == null) {
        break missingId;
      }

      id = R.id.tvVpnStatus;
      TextView tvVpnStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVpnStatus == null) {
        break missingId;
      }

      id = R.id.whitelistContainer;
      LinearLayout whitelistContainer = ViewBindings.findChildViewById(rootView, id);
      if (whitelistContainer == null) {
        break missingId;
      }

      // This is the last lookup; construction is reached only when all fifty-three ids have been
      // found.
      id = R.id.wifiContainer;
      LinearLayout wifiContainer = ViewBindings.findChildViewById(rootView, id);
      if (wifiContainer == null) {
        break missingId;
      }

      // Arguments must stay in the constructor's parameter order; the ScrollView cast is the last
      // step that can fail, after every lookup has succeeded.
      return new ActivityMainBinding((ScrollView) rootView, advancedSection, btnApplyStrategy,
          btnApplyVpnEndpoint, btnInstagram, btnOptimizeNow, btnPrivacyUsageAccess,
          btnRememberWifi, btnRotateVpn, btnScanWifi, btnShutdownAll, btnToggleAdvanced,
          btnToggleMonitor, btnWhitelistVpn, cardStatus, probeContainer, progressBar,
          recoveryContainer, spinnerStrategy, spinnerVpnEndpoint, switchAntiIntercept,
          switchAutoCellular, switchAutoOptimize, switchAutoWifi, switchFullVpn,
          switchPrivacyAlerts, switchPrivacyAuto, switchPrivacyCamera, switchPrivacyGuard,
          switchPrivacyMic, switchPrivacyNotify, switchVpn, tvActiveVpnEndpoint, tvCellularInfo,
          tvDns, tvExternalVpn, tvHintAction, tvHintExplanation, tvHintTitle, tvLatency, tvLog,
          tvMonitorStatus, tvNetworkType, tvPrivacyGuardStatus, tvPrivacyStatus, tvQuality,
          tvStatusEmoji, tvStatusMessage, tvStatusTitle, tvStrategy, tvSuccessRate, tvVpnStatus,
          whitelistContainer, wifiContainer);
    }
    // Turns the numeric id into its full resource name for the message, e.g.
    // "ru.belsavo.app:id/tvLog" when the log view is missing. getResourceName throws
    // Resources.NotFoundException instead if the id is not defined in the resources reachable from
    // this view.
    String missingId = rootView.getResources().getResourceName(id);
    // Raised as NullPointerException carrying the resource name, so the failure points to the
    // absent view rather than to a later null dereference in calling code.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
