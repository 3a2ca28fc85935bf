/*
 * Builds per-package background power rules for one user and turns them into the Bundles that the
 * rule checkers read. A factory method reads the global feature configuration once, then for each
 * user row calls fillContent. That call first picks a scenario code from the row's
 * background-control mode, the global default mode and whether the package is a core system app.
 * It then fills the package, uid and the delay and limit fields from a per-app cloud row, or from
 * the global Bundle when that row is absent. Each to*Params method switches on the scenario, and
 * for some scenarios on those fields, to choose a POLICY value and optional delay keys for one
 * checker.
 */
package com.miui.powerkeeper.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;

import com.google.android.collect.Lists;
import com.google.android.collect.Maps;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.List;
import java.util.Map;

public class PowerKeeperAppConfigure implements Cloneable {
    private static final String TAG = PowerKeeperAppConfigure.class.getSimpleName();
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    /**
     * Scenario codes stored in the scenario field. fillScenarioContent and the two setScenarioAs
     * methods set them, and every to*Params switch matches on them.
     */
    private static final int SCENARIO_N0 = 0;
    private static final int SCENARIO_W2 = 2;
    private static final int SCENARIO_B2 = 3;
    private static final int SCENARIO_A2 = 5;
    private static final int SCENARIO_K1 = 7;
    private static final int SCENARIO_N1 = 8;
    private static final int SCENARIO_W0 = 9;
    private static final int SCENARIO_B3 = 10;
    private static final int SCENARIO_B4 = 11;
    /**
     * Stays null until setPackage or fillCloudContent sets it. createMap uses it as the map key.
     */
    private String pkg;
    /**
     * Set to -1 by the no-argument constructor. fillCloudContent replaces it with the uid that
     * PackageUtil resolves for the package and user.
     */
    private int uid;
    private boolean bgDataEnable;
    private int bgDataDelayMinutes;
    private int bgDataDelayCount;
    private int bgDataMinDataKb;
    private int bgDataMaxInactiveCount;
    private boolean add2DeviceIdleWhiteList;
    /**
     * Delay fields share one encoding in the to*Params methods: -2 gives POLICY 0, -1 gives POLICY
     * 3, 0 gives POLICY 1, and a positive value gives POLICY 2 with that value as the delay.
     * setParamToDefault starts each of them at -2.
     */
    private int bgLocationDelayMinutes;
    private int bgLocationDelayMinutesHot;
    private int bgKillDelayMinutes;
    private int bgKillDelayMinutesHot;
    /**
     * Comes from the user row through getBgDelayMin, not from the cloud or global config. Only
     * scenarios 10 and 11 of the kill-process checker read it.
     */
    private int bgKillDelayMinutesUser;
    private int bgSDelayMinutes;
    private int bgIdleDelayMinutes;
    /**
     * Public, unlike the other fields. Filled from the i_level cloud column or the global key, and
     * copied by clone and printed by toString.
     */
    public int bgIdleLevel;
    /**
     * Read from the global hotFeedbackFeature key before any hot delay is loaded. The *Hot fields
     * are filled only while this is true, and HOT_POLICY keys are emitted only while it is true.
     */
    private boolean hotFeature;
    /**
     * Defaults to 0 (SCENARIO_N0). In most checkers that scenario yields POLICY 0, but frozen and
     * kill-process send it through their default branch, and app-active, device-idle and
     * active-state give it POLICY 1.
     */
    private int scenario;

    /**
     * Unbound instance with pkg null and uid -1, used by clone and by the factories before
     * fillContent binds it to a package.
     */
    public PowerKeeperAppConfigure() {
        this.pkg = null;
        this.uid = -1;
        setParamToDefault();
    }

    public PowerKeeperAppConfigure(String pkg, int uid) {
        this.pkg = pkg;
        this.uid = uid;
        setParamToDefault();
    }

    /**
     * Restores every policy field, including scenario, to its default but keeps pkg and uid. A
     * reused instance therefore keeps its identity.
     */
    public void resetToDefault() {
        setParamToDefault();
    }

    /**
     * Clears only the package name. The uid, scenario and delay fields keep their values until
     * resetToDefault or a new fill.
     */
    public void clearResource() {
        this.pkg = null;
    }

    public void setPackage(String pkg) {
        this.pkg = pkg;
    }

    public String getPackage() {
        return this.pkg;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getUid() {
        return this.uid;
    }

    public int getScenario() {
        return this.scenario;
    }

    /**
     * Both mode strings must be non-null because equals is called on them. The global "disable"
     * mode wins over bgControl, and "miuiAuto" and "noRestrict" also give scenario 0. Any other
     * bgControl, for example "restrictBg", gives 5.
     */
    public void setScenarioAsSystemCoreException(String bgControl, String defaultMode) {
        if (defaultMode.equals("disable")) {
            this.scenario = 0;
        } else if (bgControl.equals("miuiAuto")) {
            this.scenario = 0;
        } else if (bgControl.equals("noRestrict")) {
            this.scenario = 0;
        } else {
            this.scenario = 5;
        }
    }

    /**
     * Only two cases assign here: a "disable" default mode gives 0, and a "miuiAuto" control gives
     * 9. For any other pair the current scenario is left as it was, so the result depends on
     * earlier calls.
     */
    public void setScenarioAsSystemOtherException(String bgControl, String defaultMode) {
        if (defaultMode.equals("disable")) {
            this.scenario = 0;
        } else if (bgControl.equals("miuiAuto")) {
            this.scenario = 9;
        }
    }

    /**
     * Builds a new instance through the no-argument constructor instead of super.clone, then
     * copies all 18 instance fields by hand. A new field must be added here or the copy will
     * silently hold its default. The pkg String reference is shared, which is harmless because
     * Strings are immutable.
     */
    @Override
    public PowerKeeperAppConfigure clone() {
        PowerKeeperAppConfigure other = new PowerKeeperAppConfigure();
        other.pkg = this.pkg;
        other.uid = this.uid;
        other.bgDataEnable = this.bgDataEnable;
        other.bgDataDelayMinutes = this.bgDataDelayMinutes;
        other.bgDataDelayCount = this.bgDataDelayCount;
        other.bgDataMinDataKb = this.bgDataMinDataKb;
        other.bgDataMaxInactiveCount = this.bgDataMaxInactiveCount;
        other.add2DeviceIdleWhiteList = this.add2DeviceIdleWhiteList;
        other.bgLocationDelayMinutes = this.bgLocationDelayMinutes;
        other.bgLocationDelayMinutesHot = this.bgLocationDelayMinutesHot;
        other.bgKillDelayMinutes = this.bgKillDelayMinutes;
        other.bgKillDelayMinutesHot = this.bgKillDelayMinutesHot;
        other.bgKillDelayMinutesUser = this.bgKillDelayMinutesUser;
        other.bgSDelayMinutes = this.bgSDelayMinutes;
        other.hotFeature = this.hotFeature;
        other.scenario = this.scenario;
        other.bgIdleDelayMinutes = this.bgIdleDelayMinutes;
        other.bgIdleLevel = this.bgIdleLevel;
        return other;
    }

    /**
     * Tab-separated dump of all 18 fields for logging. The hotFeature field appears under the
     * label bgHotFeature and bgIdleDelayMinutes under bgIdleDelay.
     */
    @Override
    public String toString() {
        String s = "\tpkg: " + this.pkg;
        s += "\tuid: " + this.uid;
        s += "\tbgDataEnable: " + this.bgDataEnable;
        s += "\tbgDataDelayMinutes: " + this.bgDataDelayMinutes;
        s += "\tbgDataDelayCount: " + this.bgDataDelayCount;
        s += "\tbgDataMinDataKb: " + this.bgDataMinDataKb;
        s += "\tbgDataMaxInactiveCount: " + this.bgDataMaxInactiveCount;
        s += "\tadd2DeviceIdleWhiteList: " + this.add2DeviceIdleWhiteList;
        s += "\tbgLocationDelayMinutes: " + this.bgLocationDelayMinutes;
        s += "\tbgLocationDelayMinutesHot: " + this.bgLocationDelayMinutesHot;
        s += "\tbgKillDelayMinutes: " + this.bgKillDelayMinutes;
        s += "\tbgKillDelayMinutesHot: " + this.bgKillDelayMinutesHot;
        s += "\tbgKillDelayMinutesUser: " + this.bgKillDelayMinutesUser;
        s += "\tbgSDelayMinutes: " + this.bgSDelayMinutes;
        s += "\tbgHotFeature: " + this.hotFeature;
        s += "\tscenario: " + this.scenario;
        s += "\tbgIdleDelay: " + this.bgIdleDelayMinutes;
        return s + "\tbgIdleLevel: " + this.bgIdleLevel;
    }

    /**
     * Called by both constructors and by resetToDefault. Data is enabled, the bgData tuning values
     * are 0 or -1, and every delay and level field is -2. Through the shared encoding, -2 maps to
     * POLICY 0 in the location, kill, sensor and idle checkers.
     */
    private void setParamToDefault() {
        this.bgDataEnable = true;
        this.bgDataDelayMinutes = 0;
        this.bgDataDelayCount = -1;
        this.bgDataMinDataKb = -1;
        this.bgDataMaxInactiveCount = -1;
        this.add2DeviceIdleWhiteList = false;
        this.bgLocationDelayMinutes = -2;
        this.bgLocationDelayMinutesHot = -2;
        this.hotFeature = false;
        this.scenario = 0;
        this.bgKillDelayMinutes = -2;
        this.bgKillDelayMinutesHot = -2;
        this.bgKillDelayMinutesUser = -2;
        this.bgSDelayMinutes = -2;
        this.bgIdleDelayMinutes = -2;
        this.bgIdleLevel = -2;
    }

    /**
     * Only scenarios 2, 8, 9 and 10 get POLICY 0 together with the four bgData tuning values.
     * Every other scenario gets POLICY 1 and nothing else. bgDataEnable is not consulted here, so
     * the tuning values are sent even when data is disabled.
     */
    public Bundle toAppActiveCheckerParams() {
        Bundle param = new Bundle();
        switch (this.scenario) {
            case SCENARIO_W2 /*2*/:
            case SCENARIO_N1 /*8*/:
            case SCENARIO_W0 /*9*/:
            case SCENARIO_B3 /*10*/:
                param.putInt("POLICY", 0);
                param.putInt("DELAY_PERIOD_MINUTE", this.bgDataDelayMinutes);
                param.putInt("MAX_PERIOD_COUNT", this.bgDataDelayCount);
                param.putInt("MIN_DATA_KBYTES", this.bgDataMinDataKb);
                param.putInt("MAX_INACTIVE_COUNT", this.bgDataMaxInactiveCount);
                break;
            default:
                param.putInt("POLICY", 1);
                break;
        }
        return param;
    }

    /**
     * Scenarios 0, 8 and 9 always get POLICY 0. For 2 and 10 the per-app or global bgData flag
     * decides: true gives 0 and false gives 3. Example: scenario 10 with bgDataEnable false gives
     * POLICY 3. The remaining codes 3, 5, 7 and 11 fall to POLICY 1.
     */
    public Bundle toDataAppRuleCheckerParams() {
        Bundle param = new Bundle();
        switch (this.scenario) {
            case SCENARIO_N0 /*0*/:
            case SCENARIO_N1 /*8*/:
            case SCENARIO_W0 /*9*/:
                param.putInt("POLICY", 0);
                break;
            case SCENARIO_W2 /*2*/:
            case SCENARIO_B3 /*10*/:
                // The break inside the if keeps the POLICY 3 line from running when data is
                // enabled, so the Bundle never holds two POLICY writes.
                if (this.bgDataEnable) {
                    param.putInt("POLICY", 0);
                    break;
                }
                param.putInt("POLICY", 3);
                break;
            default:
                param.putInt("POLICY", 1);
                break;
        }
        return param;
    }

    /**
     * Unlike the data checker, scenario 5 here gives POLICY 0 and scenario 7 gives POLICY 1.
     * Scenarios 3 and 11 get POLICY 2 with a fixed 3-minute delay rather than a configured one.
     * When hotFeature is on, HOT_POLICY 1 is added. Example: scenario 3 with hotFeature true gives
     * POLICY 2, DELAY_PERIOD_MINUTE 3 and HOT_POLICY 1.
     */
    public Bundle toWifiAppRuleCheckerParams() {
        Bundle param = new Bundle();
        switch (this.scenario) {
            case SCENARIO_N0 /*0*/:
            case SCENARIO_A2 /*5*/:
            case SCENARIO_N1 /*8*/:
            case SCENARIO_W0 /*9*/:
                param.putInt("POLICY", 0);
                break;
            case SCENARIO_W2 /*2*/:
            case SCENARIO_B3 /*10*/:
                if (this.bgDataEnable) {
                    param.putInt("POLICY", 0);
                    break;
                }
                param.putInt("POLICY", 3);
                break;
            case SCENARIO_B2 /*3*/:
            case SCENARIO_B4 /*11*/:
                param.putInt("POLICY", 2);
                param.putInt("DELAY_PERIOD_MINUTE", 3);
                if (this.hotFeature) {
                    param.putInt("HOT_POLICY", 1);
                    break;
                }
                break;
            case SCENARIO_K1 /*7*/:
                param.putInt("POLICY", 1);
                break;
            // Taken by any scenario value not listed above, with the same fixed 3-minute delay as
            // scenarios 3 and 11 but without a HOT_POLICY key.
            default:
                param.putInt("POLICY", 2);
                param.putInt("DELAY_PERIOD_MINUTE", 3);
                break;
        }
        return param;
    }

    /**
     * Uses the same scenario-to-policy table as toWifiAppRuleCheckerParams, including the fixed
     * 3-minute delay and the HOT_POLICY 1 rule for scenarios 3 and 11. A change to either table
     * has to be checked against the other.
     */
    public Bundle toAppIdleAppRuleCheckerParams() {
        Bundle param = new Bundle();
        switch (this.scenario) {
            case SCENARIO_N0 /*0*/:
            case SCENARIO_A2 /*5*/:
            case SCENARIO_N1 /*8*/:
            case SCENARIO_W0 /*9*/:
                param.putInt("POLICY", 0);
                break;
            case SCENARIO_W2 /*2*/:
            case SCENARIO_B3 /*10*/:
                if (this.bgDataEnable) {
                    param.putInt("POLICY", 0);
                    break;
                }
                param.putInt("POLICY", 3);
                break;
            case SCENARIO_B2 /*3*/:
            case SCENARIO_B4 /*11*/:
                param.putInt("POLICY", 2);
                param.putInt("DELAY_PERIOD_MINUTE", 3);
                if (this.hotFeature) {
                    param.putInt("HOT_POLICY", 1);
                    break;
                }
                break;
            case SCENARIO_K1 /*7*/:
                param.putInt("POLICY", 1);
                break;
            default:
                param.putInt("POLICY", 2);
                param.putInt("DELAY_PERIOD_MINUTE", 3);
                break;
        }
        return param;
    }

    /**
     * Only scenarios 2 and 10 use the configured bgLocationDelayMinutes through the shared
     * encoding. Example: 15 gives POLICY 2 with DELAY_PERIOD_MINUTE 15, -1 gives POLICY 3, and -2,
     * which is also forced when the bgLocation flag is true, gives POLICY 0. Scenarios 3 and 11
     * and the default use a fixed 1-minute delay instead.
     */
    public Bundle toLocationAppRuleCheckerParams() {
        Bundle param = new Bundle();
        switch (this.scenario) {
            case SCENARIO_N0 /*0*/:
            case SCENARIO_A2 /*5*/:
            case SCENARIO_N1 /*8*/:
            case SCENARIO_W0 /*9*/:
                param.putInt("POLICY", 0);
                break;
            case SCENARIO_W2 /*2*/:
            case SCENARIO_B3 /*10*/:
                if (this.bgLocationDelayMinutes == -2) {
                    param.putInt("POLICY", 0);
                } else if (this.bgLocationDelayMinutes == -1) {
                    param.putInt("POLICY", 3);
                } else if (this.bgLocationDelayMinutes == 0) {
                    param.putInt("POLICY", 1);
                } else {
                    param.putInt("POLICY", 2);
                    param.putInt("DELAY_PERIOD_MINUTE", this.bgLocationDelayMinutes);
                }
                // The hot ladder runs after the normal one and writes only HOT_ keys, so both
                // policies can be present. bgLocationDelayMinutesHot stays -2 unless hotFeature
                // was true while loading, and -2 gives HOT_POLICY 0.
                if (this.hotFeature) {
                    if (this.bgLocationDelayMinutesHot == -2) {
                        param.putInt("HOT_POLICY", 0);
                        break;
                    } else if (this.bgLocationDelayMinutesHot == -1) {
                        param.putInt("HOT_POLICY", 3);
                        break;
                    } else if (this.bgLocationDelayMinutesHot == 0) {
                        param.putInt("HOT_POLICY", 1);
                        break;
                    } else {
                        param.putInt("HOT_POLICY", 2);
                        param.putInt("HOT_DELAY_PERIOD_MINUTE", this.bgLocationDelayMinutesHot);
                        break;
                    }
                }
                break;
            case SCENARIO_B2 /*3*/:
            case SCENARIO_B4 /*11*/:
                param.putInt("POLICY", 2);
                param.putInt("DELAY_PERIOD_MINUTE", 1);
                if (this.hotFeature) {
                    param.putInt("HOT_POLICY", 1);
                    break;
                }
                break;
            case SCENARIO_K1 /*7*/:
                param.putInt("POLICY", 1);
                break;
            default:
                param.putInt("POLICY", 2);
                param.putInt("DELAY_PERIOD_MINUTE", 1);
                break;
        }
        return param;
    }

    /**
     * Scenarios 0, 5 and 8 always get POLICY 0. For 2 and 9 the result depends on whether the
     * package was in the global doze whitelist: listed gives 0, otherwise 1. Every other scenario,
     * including 10, falls to POLICY 1.
     */
    public Bundle toDeviceIdleAppRuleCheckerParams() {
        Bundle param = new Bundle();
        switch (this.scenario) {
            case SCENARIO_N0 /*0*/:
            case SCENARIO_A2 /*5*/:
            case SCENARIO_N1 /*8*/:
                param.putInt("POLICY", 0);
                break;
            case SCENARIO_W2 /*2*/:
            case SCENARIO_W0 /*9*/:
                if (this.add2DeviceIdleWhiteList) {
                    param.putInt("POLICY", 0);
                    break;
                }
                param.putInt("POLICY", 1);
                break;
            default:
                param.putInt("POLICY", 1);
                break;
        }
        return param;
    }

    /**
     * For scenarios 2 and 10, POLICY 3 needs both bgDataEnable false and a location delay other
     * than -2. Example: data disabled with location delay 30 gives 3, but data disabled with
     * location allowed (-2) gives 0. Scenarios 3 and 11 get POLICY 2 with a fixed 3-minute delay,
     * 7 gets 1, and the rest get 0.
     */
    public Bundle toFrozenAppRuleCheckerParams() {
        Bundle param = new Bundle();
        switch (this.scenario) {
            case SCENARIO_W2 /*2*/:
            case SCENARIO_B3 /*10*/:
                if (this.bgDataEnable || this.bgLocationDelayMinutes == -2) {
                    param.putInt("POLICY", 0);
                    break;
                } else {
                    param.putInt("POLICY", 3);
                    break;
                }
            case SCENARIO_B2 /*3*/:
            case SCENARIO_B4 /*11*/:
                param.putInt("POLICY", 2);
                param.putInt("DELAY_PERIOD_MINUTE", 3);
                break;
            case SCENARIO_K1 /*7*/:
                param.putInt("POLICY", 1);
                break;
            default:
                param.putInt("POLICY", 0);
                break;
        }
        return param;
    }

    /**
     * The cloud/global kill delay drives scenarios 2 and 3, with an optional hot ladder. Scenarios
     * 10 and 11 instead use the delay from the user row. Example: scenario 11 with a user delay of
     * 20 gives POLICY 2 and DELAY_PERIOD_MINUTE 20, while a user delay of 0 gives POLICY 1.
     * Scenario 7 gets 1 and the rest get 0.
     */
    public Bundle toKillProcessAppRuleCheckerParams() {
        Bundle param = new Bundle();
        switch (this.scenario) {
            case SCENARIO_W2 /*2*/:
            case SCENARIO_B2 /*3*/:
                if (this.bgKillDelayMinutes == -2) {
                    param.putInt("POLICY", 0);
                } else if (this.bgKillDelayMinutes == -1) {
                    param.putInt("POLICY", 3);
                } else if (this.bgKillDelayMinutes == 0) {
                    param.putInt("POLICY", 1);
                } else {
                    param.putInt("POLICY", 2);
                    param.putInt("DELAY_PERIOD_MINUTE", this.bgKillDelayMinutes);
                }
                // Adds HOT_POLICY, and for a positive hot delay HOT_DELAY_PERIOD_MINUTE, only when
                // hotFeature was on. This mirrors the hot step of the location checker.
                if (this.hotFeature) {
                    if (this.bgKillDelayMinutesHot == -2) {
                        param.putInt("HOT_POLICY", 0);
                        break;
                    } else if (this.bgKillDelayMinutesHot == -1) {
                        param.putInt("HOT_POLICY", 3);
                        break;
                    } else if (this.bgKillDelayMinutesHot == 0) {
                        param.putInt("HOT_POLICY", 1);
                        break;
                    } else {
                        param.putInt("HOT_POLICY", 2);
                        param.putInt("HOT_DELAY_PERIOD_MINUTE", this.bgKillDelayMinutesHot);
                        break;
                    }
                }
                break;
            case SCENARIO_K1 /*7*/:
                param.putInt("POLICY", 1);
                break;
            // Unlike scenarios 2 and 3, this branch has no hot step, so HOT_POLICY is never set
            // for 10 or 11.
            case SCENARIO_B3 /*10*/:
            case SCENARIO_B4 /*11*/:
                if (this.bgKillDelayMinutesUser == -2) {
                    param.putInt("POLICY", 0);
                    break;
                } else if (this.bgKillDelayMinutesUser == -1) {
                    param.putInt("POLICY", 3);
                    break;
                } else if (this.bgKillDelayMinutesUser == 0) {
                    param.putInt("POLICY", 1);
                    break;
                } else {
                    param.putInt("POLICY", 2);
                    param.putInt("DELAY_PERIOD_MINUTE", this.bgKillDelayMinutesUser);
                    break;
                }
            default:
                param.putInt("POLICY", 0);
                break;
        }
        return param;
    }

    /**
     * For scenarios 2 and 10, an allowed location (-2) or an unset sensor delay (-2) gives POLICY
     * 0. Otherwise -1 gives 3, and any other sensor delay gives POLICY 2 with that delay. Example:
     * location 30 with a sensor delay of 10 gives POLICY 2 and DELAY_PERIOD_MINUTE 10. Scenarios 3
     * and 11 fall to the default of POLICY 2 with 1 minute.
     */
    public Bundle toSensorAppRuleCheckerParams() {
        Bundle param = new Bundle();
        switch (this.scenario) {
            case SCENARIO_N0 /*0*/:
            case SCENARIO_A2 /*5*/:
            case SCENARIO_N1 /*8*/:
            case SCENARIO_W0 /*9*/:
                param.putInt("POLICY", 0);
                break;
            case SCENARIO_W2 /*2*/:
            case SCENARIO_B3 /*10*/:
                if (this.bgLocationDelayMinutes == -2 || this.bgSDelayMinutes == -2) {
                    param.putInt("POLICY", 0);
                    break;
                } else if (this.bgSDelayMinutes == -1) {
                    param.putInt("POLICY", 3);
                    break;
                } else {
                    param.putInt("POLICY", 2);
                    param.putInt("DELAY_PERIOD_MINUTE", this.bgSDelayMinutes);
                    break;
                }
            case SCENARIO_K1 /*7*/:
                param.putInt("POLICY", 1);
                break;
            default:
                param.putInt("POLICY", 2);
                param.putInt("DELAY_PERIOD_MINUTE", 1);
                break;
        }
        return param;
    }

    /**
     * For scenarios 2 and 10 the configured idle delay decides: -2 gives 0, -1 gives 3, and
     * anything else gives POLICY 2 with that delay. Scenario 7 gets POLICY 2 with a 0-minute
     * delay, and the remaining non-zero scenarios get 2 with 1 minute. bgIdleLevel is not written
     * to this Bundle.
     */
    public Bundle toBGIdleAppRuleCheckerParams() {
        Bundle param = new Bundle();
        switch (this.scenario) {
            case SCENARIO_N0 /*0*/:
            case SCENARIO_A2 /*5*/:
            case SCENARIO_N1 /*8*/:
            case SCENARIO_W0 /*9*/:
                param.putInt("POLICY", 0);
                break;
            case SCENARIO_W2 /*2*/:
            case SCENARIO_B3 /*10*/:
                if (this.bgIdleDelayMinutes == -2) {
                    param.putInt("POLICY", 0);
                    break;
                } else if (this.bgIdleDelayMinutes == -1) {
                    param.putInt("POLICY", 3);
                    break;
                } else {
                    param.putInt("POLICY", 2);
                    param.putInt("DELAY_PERIOD_MINUTE", this.bgIdleDelayMinutes);
                    break;
                }
            case SCENARIO_K1 /*7*/:
                param.putInt("POLICY", 2);
                param.putInt("DELAY_PERIOD_MINUTE", 0);
                break;
            default:
                param.putInt("POLICY", 2);
                param.putInt("DELAY_PERIOD_MINUTE", 1);
                break;
        }
        return param;
    }

    /**
     * Same scenario set as toAppActiveCheckerParams: 2, 8, 9 and 10 get POLICY 3, and everything
     * else, including scenario 0, gets POLICY 1. No field besides scenario is read.
     */
    public Bundle toActiveStateControllerParams() {
        Bundle param = new Bundle();
        switch (this.scenario) {
            case SCENARIO_W2 /*2*/:
            case SCENARIO_N1 /*8*/:
            case SCENARIO_W0 /*9*/:
            case SCENARIO_B3 /*10*/:
                param.putInt("POLICY", 3);
                break;
            default:
                param.putInt("POLICY", 1);
                break;
        }
        return param;
    }

    /**
     * Loads the user rows for userId through UserConfigureHelper.createFromTable and builds one
     * configuration per row.
     */
    public static List createList(Context context, int userId) {
        return createList(context, userId, UserConfigureHelper.createFromTable(context, userId));
    }

    /**
     * The global configuration and its three package lists are read once per call and shared by
     * every entry. An empty helper list returns an empty list without skipping that read. The list
     * keeps the helper order, and duplicate package rows give duplicate entries.
     */
    public static List createList(Context context, int userId, List userConfigureHelpers) {
        List list = Lists.newArrayList();
        Bundle globalConfigure = GlobalFeatureConfigureHelper.queryGlobalConfigure(context, userId);
        String defaultMode = GlobalFeatureConfigureHelper.getUserConfigure(globalConfigure);
        List sysNonCore = GlobalFeatureConfigureHelper.getSystemNonCoreApps(globalConfigure);
        List superApp = GlobalFeatureConfigureHelper.getUltimateSpecialApps(globalConfigure);
        List dozeWhiteList = GlobalFeatureConfigureHelper.getDozeWhiteListApps(globalConfigure);
        for (UserConfigureHelper userConfigureHelper : (List<UserConfigureHelper>) userConfigureHelpers) {
            PowerKeeperAppConfigure pkgConfig = new PowerKeeperAppConfigure();
            fillContent(context, userId, pkgConfig, userConfigureHelper, globalConfigure, defaultMode, sysNonCore, superApp, dozeWhiteList);
            list.add(pkgConfig);
        }
        return list;
    }

    public static Map createMap(Context context, int userId) {
        return createMap(context, userId, UserConfigureHelper.createFromTable(context, userId));
    }

    /**
     * Same build as the list variant, keyed by package name. pkgConfig.pkg is only set inside
     * fillContent, so the put has to come after that call. When two rows share a package,
     * HashMap.put keeps the one that comes later in the helper list.
     */
    public static Map createMap(Context context, int userId, List userConfigureHelpers) {
        Map map = Maps.newHashMap();
        Bundle globalConfigure = GlobalFeatureConfigureHelper.queryGlobalConfigure(context, userId);
        String defaultMode = GlobalFeatureConfigureHelper.getUserConfigure(globalConfigure);
        List sysNonCore = GlobalFeatureConfigureHelper.getSystemNonCoreApps(globalConfigure);
        List superApp = GlobalFeatureConfigureHelper.getUltimateSpecialApps(globalConfigure);
        List dozeWhiteList = GlobalFeatureConfigureHelper.getDozeWhiteListApps(globalConfigure);
        for (UserConfigureHelper userConfigureHelper : (List<UserConfigureHelper>) userConfigureHelpers) {
            PowerKeeperAppConfigure pkgConfig = new PowerKeeperAppConfigure();
            fillContent(context, userId, pkgConfig, userConfigureHelper, globalConfigure, defaultMode, sysNonCore, superApp, dozeWhiteList);
            map.put(pkgConfig.pkg, pkgConfig);
        }
        return map;
    }

    /**
     * Returns null for a null helper without querying anything. Otherwise it runs the same two
     * fill steps as the bulk factories, but with a fresh global configuration query for this
     * single package.
     */
    public static PowerKeeperAppConfigure createOne(Context context, int userId, UserConfigureHelper userConfigureHelper) {
        if (userConfigureHelper == null) {
            return null;
        }
        PowerKeeperAppConfigure pkgConfig = new PowerKeeperAppConfigure();
        Bundle globalConfigure = GlobalFeatureConfigureHelper.queryGlobalConfigure(context, userId);
        fillContent(context, userId, pkgConfig, userConfigureHelper, globalConfigure, GlobalFeatureConfigureHelper.getUserConfigure(globalConfigure), GlobalFeatureConfigureHelper.getSystemNonCoreApps(globalConfigure), GlobalFeatureConfigureHelper.getUltimateSpecialApps(globalConfigure), GlobalFeatureConfigureHelper.getDozeWhiteListApps(globalConfigure));
        return pkgConfig;
    }

    /**
     * Queries the UserConfigure table through the owner user's content resolver, filtered by both
     * userId and pkgName. A null cursor returns null, and an open cursor is closed after the first
     * row is turned into a configuration.
     */
    public static PowerKeeperAppConfigure createOne(Context context, int userId, String pkg) {
        PowerKeeperAppConfigure result = null;
        Uri uri = UserConfigure.CONTENT_URI;
        String[] selectionArgs = new String[]{Integer.toString(userId), pkg};
        Cursor cursor = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER).query(uri, null, "userId = ? AND pkgName = ?", selectionArgs, null);
        if (cursor != null) {
            result = createOne(context, userId, UserConfigureHelper.createFirstFromTable(cursor));
            cursor.close();
        }
        return result;
    }

    /**
     * Scenario selection uses only the user row, the default mode and the two package lists. The
     * cloud step then sets pkg, uid, the hot flag and all delay and limit fields.
     */
    private static void fillContent(Context context, int userId, PowerKeeperAppConfigure pkgConfig, UserConfigureHelper userConfigureHelper, Bundle globalConfigure, String defaultMode, List sysNonCore, List superApp, List dozeWhiteList) {
        fillScenarioContent(context, userId, pkgConfig, userConfigureHelper, defaultMode, sysNonCore, superApp);
        fillCloudContent(context, userId, pkgConfig, userConfigureHelper, globalConfigure, dozeWhiteList);
    }

    /**
     * The global "disable" mode gives scenario 0 regardless of bgControl. Otherwise a system app
     * that is not in sysNonCore is treated as core: it gets 0 under "miuiAuto" or "noRestrict" and
     * 5 under any other mode. Example: a non-core app under "miuiAuto" with a default mode other
     * than "enhance" and not in superApp gets 3. The same app under "restrictBg" gets 11.
     */
    private static void fillScenarioContent(Context context, int userId, PowerKeeperAppConfigure pkgConfig, UserConfigureHelper userConfigureHelper, String defaultMode, List sysNonCore, List superApp) {
        String bgControl = userConfigureHelper.getBgControl();
        // The system-app check uses the package and userId of this row. It is evaluated once even
        // though only the non-disable branches use it.
        boolean isSysApp = PackageUtil.isSystemApp(context, userConfigureHelper.getPackageName(), userId);
        if (defaultMode.equals("disable")) {
            pkgConfig.scenario = 0;
        } else if (bgControl.equals("miuiAuto")) {
            if (isSysApp && !sysNonCore.contains(userConfigureHelper.getPackageName())) {
                pkgConfig.scenario = 0;
            } else if (defaultMode.equals("enhance")) {
                pkgConfig.scenario = 2;
            } else if (superApp.contains(userConfigureHelper.getPackageName())) {
                pkgConfig.scenario = 2;
            } else {
                pkgConfig.scenario = 3;
            }
        } else if (bgControl.equals("noRestrict")) {
            if (isSysApp && !sysNonCore.contains(userConfigureHelper.getPackageName())) {
                pkgConfig.scenario = 0;
            } else {
                pkgConfig.scenario = 8;
            }
        } else if (bgControl.equals("restrictBg")) {
            if (isSysApp && !sysNonCore.contains(userConfigureHelper.getPackageName())) {
                pkgConfig.scenario = 5;
            } else if (defaultMode.equals("enhance")) {
                pkgConfig.scenario = 10;
            } else {
                pkgConfig.scenario = 11;
            }
        } else if (isSysApp && !sysNonCore.contains(userConfigureHelper.getPackageName())) {
            // Any bgControl value not named above lands here: core system apps get 5 and all other
            // apps get 7.
            pkgConfig.scenario = 5;
        } else {
            pkgConfig.scenario = 7;
        }
    }

    /**
     * Each field is taken from the per-app cloud row when that column is not null, then from the
     * matching global key, and otherwise keeps the value from setParamToDefault. Numeric global
     * values go through Integer.parseInt, so non-numeric text there throws NumberFormatException
     * out of this method.
     */
    private static void fillCloudContent(Context context, int userId, PowerKeeperAppConfigure pkgConfig, UserConfigureHelper userConfigureHelper, Bundle globalConfigure, List dozeWhiteList) {
        String pkg = userConfigureHelper.getPackageName();
        // The user-row delay is copied before any cloud lookup, so neither the cloud row nor the
        // global config can override it.
        pkgConfig.bgKillDelayMinutesUser = userConfigureHelper.getBgDelayMin();
        pkgConfig.setPackage(pkg);
        pkgConfig.setUid(PackageUtil.getUidByPackageName(context, pkg, userId));
        // Boolean.parseBoolean accepts "true" in any letter case, whereas the bgData and
        // bgLocation checks below use an exact equals("true"). A missing key leaves hotFeature
        // false.
        if (globalConfigure.containsKey("hotFeedbackFeature")) {
            pkgConfig.hotFeature = Boolean.parseBoolean(globalConfigure.getString("hotFeedbackFeature"));
        }
        if (dozeWhiteList.contains(pkg)) {
            pkgConfig.add2DeviceIdleWhiteList = true;
        }
        // The cloud row is addressed by appending the package name to
        // CloudAppConfigure.CONTENT_URI and is read through the owner user's resolver for every
        // userId. A null or empty cursor both take the global-only branch below.
        Cursor cursor = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER).query(Uri.withAppendedPath(CloudAppConfigure.CONTENT_URI, pkg), null, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            // No per-app cloud row: fall back to the global configuration
            if (globalConfigure.containsKey("bgData")) {
                pkgConfig.bgDataEnable = globalConfigure.getString("bgData").equals("true");
            }
            if (globalConfigure.containsKey("bgDataDelayTime")) {
                pkgConfig.bgDataDelayMinutes = Integer.parseInt(globalConfigure.getString("bgDataDelayTime"));
            }
            if (globalConfigure.containsKey("bgDataDelayCount")) {
                pkgConfig.bgDataDelayCount = Integer.parseInt(globalConfigure.getString("bgDataDelayCount"));
            }
            if (globalConfigure.containsKey("bgDataMinDataKb")) {
                pkgConfig.bgDataMinDataKb = Integer.parseInt(globalConfigure.getString("bgDataMinDataKb"));
            }
            if (globalConfigure.containsKey("bgDataMaxInactiveCount")) {
                pkgConfig.bgDataMaxInactiveCount = Integer.parseInt(globalConfigure.getString("bgDataMaxInactiveCount"));
            }
            // A true bgLocation flag forces the location delay to -2, which the location checker
            // maps to POLICY 0. Any bgLocationDelayTime is then ignored. Example: bgLocation
            // "true" with bgLocationDelayTime "10" still leaves -2.
            boolean bgLocation = false;
            if (globalConfigure.containsKey("bgLocation")) {
                bgLocation = globalConfigure.getString("bgLocation").equals("true");
            }
            if (bgLocation) {
                pkgConfig.bgLocationDelayMinutes = -2;
            } else if (globalConfigure.containsKey("bgLocationDelayTime")) {
                pkgConfig.bgLocationDelayMinutes = Integer.parseInt(globalConfigure.getString("bgLocationDelayTime"));
            }
            if (globalConfigure.containsKey("k_delay")) {
                pkgConfig.bgKillDelayMinutes = Integer.parseInt(globalConfigure.getString("k_delay"));
            }
            if (globalConfigure.containsKey("s_delay")) {
                pkgConfig.bgSDelayMinutes = Integer.parseInt(globalConfigure.getString("s_delay"));
            }
            if (globalConfigure.containsKey("i_delay")) {
                pkgConfig.bgIdleDelayMinutes = Integer.parseInt(globalConfigure.getString("i_delay"));
            }
            if (globalConfigure.containsKey("i_level")) {
                pkgConfig.bgIdleLevel = Integer.parseInt(globalConfigure.getString("i_level"));
            }
            // Hot delays are loaded only when hotFeature is on, which is why hotFeature has to be
            // set first. With the feature off, both hot fields stay -2.
            if (pkgConfig.hotFeature) {
                if (globalConfigure.containsKey("l_delay_hot")) {
                    pkgConfig.bgLocationDelayMinutesHot = Integer.parseInt(globalConfigure.getString("l_delay_hot"));
                }
                if (globalConfigure.containsKey("k_delay_hot")) {
                    pkgConfig.bgKillDelayMinutesHot = Integer.parseInt(globalConfigure.getString("k_delay_hot"));
                }
            }
        } else {
            // Column indexes are looked up once for the cloud row. Each field below prefers a
            // non-null cloud column over the global string.
            int bg_data_index = cursor.getColumnIndex("bgData");
            int bg_data_delay_index = cursor.getColumnIndex("bgDataDelayTime");
            int bg_data_delay_count_index = cursor.getColumnIndex("bgDataDelayCount");
            int bg_data_min_data_kb_index = cursor.getColumnIndex("bgDataMinDataKb");
            int bg_data_max_inactive_count_index = cursor.getColumnIndex("bgDataMaxInactiveCount");
            int bg_location_index = cursor.getColumnIndex("bgLocation");
            int bg_location_delay_index = cursor.getColumnIndex("bgLocationDelayTime");
            int k_delay_index = cursor.getColumnIndex("k_delay");
            int s_delay_index = cursor.getColumnIndex("s_delay");
            int bg_location_delay_hot_index = cursor.getColumnIndex("l_delay_hot");
            int bg_kill_delay_hot_index = cursor.getColumnIndex("k_delay_hot");
            int i_delay_index = cursor.getColumnIndex("i_delay");
            int i_level_index = cursor.getColumnIndex("i_level");
            if (!cursor.isNull(bg_data_index)) {
                pkgConfig.bgDataEnable = cursor.getString(bg_data_index).equals("true");
            } else if (globalConfigure.containsKey("bgData")) {
                pkgConfig.bgDataEnable = globalConfigure.getString("bgData").equals("true");
            }
            if (!cursor.isNull(bg_data_delay_index)) {
                pkgConfig.bgDataDelayMinutes = cursor.getInt(bg_data_delay_index);
            } else if (globalConfigure.containsKey("bgDataDelayTime")) {
                pkgConfig.bgDataDelayMinutes = Integer.parseInt(globalConfigure.getString("bgDataDelayTime"));
            }
            if (!cursor.isNull(bg_data_delay_count_index)) {
                pkgConfig.bgDataDelayCount = cursor.getInt(bg_data_delay_count_index);
            } else if (globalConfigure.containsKey("bgDataDelayCount")) {
                pkgConfig.bgDataDelayCount = Integer.parseInt(globalConfigure.getString("bgDataDelayCount"));
            }
            if (!cursor.isNull(bg_data_min_data_kb_index)) {
                pkgConfig.bgDataMinDataKb = cursor.getInt(bg_data_min_data_kb_index);
            } else if (globalConfigure.containsKey("bgDataMinDataKb")) {
                pkgConfig.bgDataMinDataKb = Integer.parseInt(globalConfigure.getString("bgDataMinDataKb"));
            }
            if (!cursor.isNull(bg_data_max_inactive_count_index)) {
                pkgConfig.bgDataMaxInactiveCount = cursor.getInt(bg_data_max_inactive_count_index);
            } else if (globalConfigure.containsKey("bgDataMaxInactiveCount")) {
                pkgConfig.bgDataMaxInactiveCount = Integer.parseInt(globalConfigure.getString("bgDataMaxInactiveCount"));
            }
            // Same location rule as the global branch: the cloud flag is read first, then the
            // global flag, and a true result overrides both delay sources with -2.
            boolean bgLocation = false;
            if (!cursor.isNull(bg_location_index)) {
                bgLocation = cursor.getString(bg_location_index).equals("true");
            } else if (globalConfigure.containsKey("bgLocation")) {
                bgLocation = globalConfigure.getString("bgLocation").equals("true");
            }
            if (bgLocation) {
                pkgConfig.bgLocationDelayMinutes = -2;
            } else if (!cursor.isNull(bg_location_delay_index)) {
                pkgConfig.bgLocationDelayMinutes = cursor.getInt(bg_location_delay_index);
            } else if (globalConfigure.containsKey("bgLocationDelayTime")) {
                pkgConfig.bgLocationDelayMinutes = Integer.parseInt(globalConfigure.getString("bgLocationDelayTime"));
            }
            if (!cursor.isNull(k_delay_index)) {
                pkgConfig.bgKillDelayMinutes = cursor.getInt(k_delay_index);
            } else if (globalConfigure.containsKey("k_delay")) {
                pkgConfig.bgKillDelayMinutes = Integer.parseInt(globalConfigure.getString("k_delay"));
            }
            if (!cursor.isNull(s_delay_index)) {
                pkgConfig.bgSDelayMinutes = cursor.getInt(s_delay_index);
            } else if (globalConfigure.containsKey("s_delay")) {
                pkgConfig.bgSDelayMinutes = Integer.parseInt(globalConfigure.getString("s_delay"));
            }
            // Hot delays are loaded from the cloud row or the global config only when hotFeature
            // is on.
            if (pkgConfig.hotFeature) {
                if (!cursor.isNull(bg_location_delay_hot_index)) {
                    pkgConfig.bgLocationDelayMinutesHot = cursor.getInt(bg_location_delay_hot_index);
                } else if (globalConfigure.containsKey("l_delay_hot")) {
                    pkgConfig.bgLocationDelayMinutesHot = Integer.parseInt(globalConfigure.getString("l_delay_hot"));
                }
                if (!cursor.isNull(bg_kill_delay_hot_index)) {
                    pkgConfig.bgKillDelayMinutesHot = cursor.getInt(bg_kill_delay_hot_index);
                } else if (globalConfigure.containsKey("k_delay_hot")) {
                    pkgConfig.bgKillDelayMinutesHot = Integer.parseInt(globalConfigure.getString("k_delay_hot"));
                }
            }
            if (!cursor.isNull(i_delay_index)) {
                pkgConfig.bgIdleDelayMinutes = cursor.getInt(i_delay_index);
            } else if (globalConfigure.containsKey("i_delay")) {
                pkgConfig.bgIdleDelayMinutes = Integer.parseInt(globalConfigure.getString("i_delay"));
            }
            if (!cursor.isNull(i_level_index)) {
                pkgConfig.bgIdleLevel = cursor.getInt(i_level_index);
            } else if (globalConfigure.containsKey("i_level")) {
                pkgConfig.bgIdleLevel = Integer.parseInt(globalConfigure.getString("i_level"));
            }
        }
        // A single close serves both branches. The null check is needed because the global-only
        // branch is also taken when the query returned no cursor.
        if (cursor != null) {
            cursor.close();
        }
    }
}
