/*
 * Manages cluster affinity lists by writing UIDs into module parameter files under CLUSTER_ROOT.
 * Each Cluster value selects one of three nodes: show, add or del. The add and delete methods
 * write a single UID or a colon-joined list to the matching node. showCluster reads the show node
 * back and parses it into UIDs.
 */
package com.miui.powerkeeper.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ClusterUtils {
    public static final String CLUSTER_ROOT = "/sys/module/migt/parameters/";
    public static final String CLUSTER_SHOW_LCLUS = CLUSTER_ROOT + "show_lclus_affinity_uidlist";
    public static final String CLUSTER_SHOW_MCLUS = CLUSTER_ROOT + "show_mclus_affinity_uidlist";
    public static final String CLUSTER_SHOW_BCLUS = CLUSTER_ROOT + "show_bclus_affinity_uidlist";
    public static final String CLUSTER_ADD_LCLUS = CLUSTER_ROOT + "add_lclus_affinity_uidlist";
    public static final String CLUSTER_ADD_MCLUS = CLUSTER_ROOT + "add_mclus_affinity_uidlist";
    public static final String CLUSTER_ADD_BCLUS = CLUSTER_ROOT + "add_bclus_affinity_uidlist";
    public static final String CLUSTER_DEL_LCLUS = CLUSTER_ROOT + "del_lclus_affinity_uidlist";
    public static final String CLUSTER_DEL_MCLUS = CLUSTER_ROOT + "del_mclus_affinity_uidlist";
    public static final String CLUSTER_DEL_BCLUS = CLUSTER_ROOT + "del_bclus_affinity_uidlist";

    private ClusterUtils() {

    }

    /**
     * Every method below compares against LCLUS and MCLUS only, so BCLUS, and also null, falls
     * through to the BCLUS nodes.
     */
    public enum Cluster {
        LCLUS, MCLUS, BCLUS;
    }

    /**
     * Writes the UID as decimal text; e.g. uid 10123 writes "10123".
     */
    public static void addAppToCluster(int uid, Cluster cluster) {
        String node;
        if (cluster == Cluster.LCLUS) {
            node = CLUSTER_ADD_LCLUS;
        } else if (cluster == Cluster.MCLUS) {
            node = CLUSTER_ADD_MCLUS;
        } else {
            node = CLUSTER_ADD_BCLUS;
        }
        FileUtil.writeToFile(node, String.valueOf(uid));
    }

    /**
     * Picks the node the same way as addAppToCluster, then writes the UIDs joined by ':'; an empty
     * list writes an empty string.
     */
    public static void addAppsToCluster(List<Integer> uids, Cluster cluster) {
        String node;
        if (cluster == Cluster.LCLUS) {
            node = CLUSTER_ADD_LCLUS;
        } else if (cluster == Cluster.MCLUS) {
            node = CLUSTER_ADD_MCLUS;
        } else {
            node = CLUSTER_ADD_BCLUS;
        }
        FileUtil.writeToFile(node, listToString(uids, ':'));
    }

    /**
     * Mirrors addAppToCluster but writes to the del node.
     */
    public static void delAppFromCluster(int uid, Cluster cluster) {
        String node;
        if (cluster == Cluster.LCLUS) {
            node = CLUSTER_DEL_LCLUS;
        } else if (cluster == Cluster.MCLUS) {
            node = CLUSTER_DEL_MCLUS;
        } else {
            node = CLUSTER_DEL_BCLUS;
        }
        FileUtil.writeToFile(node, String.valueOf(uid));
    }

    /**
     * Batch form of delAppFromCluster, joining UIDs with ':' as addAppsToCluster does.
     */
    public static void delAppsFromCluster(List<Integer> uids, Cluster cluster) {
        String node;
        if (cluster == Cluster.LCLUS) {
            node = CLUSTER_DEL_LCLUS;
        } else if (cluster == Cluster.MCLUS) {
            node = CLUSTER_DEL_MCLUS;
        } else {
            node = CLUSTER_DEL_BCLUS;
        }
        FileUtil.writeToFile(node, listToString(uids, ':'));
    }

    /**
     * Appends each element's string form, with the separator between elements but not after the
     * last; e.g. [10123, 10456] with ':' gives "10123:10456", and an empty list gives "".
     */
    public static String listToString(List list, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i < list.size() - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static List<Integer> showCluster(Cluster cluster) {
        List<Integer> uids = new ArrayList<>();
        String node;
        if (cluster == Cluster.LCLUS) {
            node = CLUSTER_SHOW_LCLUS;
        } else if (cluster == Cluster.MCLUS) {
            node = CLUSTER_SHOW_MCLUS;
        } else {
            node = CLUSTER_SHOW_BCLUS;
        }
        // Expects colon-separated decimal UIDs. A null or empty read yields an empty list, and any
        // non-numeric element makes parseInt throw NumberFormatException out of this method.
        String currentUids = FileUtil.readFromFile(node);
        if (!TextUtils.isEmpty(currentUids)) {
            String[] elements = currentUids.split(":");
            for (String element : elements) {
                uids.add(Integer.parseInt(element));
            }
        }
        return uids;
    }
}
