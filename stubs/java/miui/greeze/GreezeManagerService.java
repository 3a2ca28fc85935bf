// Stand-in for the vendor "greezer" service (miui.greeze.IGreezeManager, raw transaction codes as FreezeBinder sends them): keeps which uids and pids it was told to freeze, the registered callback, the closed sockets and the uid rules.
package miui.greeze;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GreezeManagerService extends IGreezeManager.Stub {
    private static final String DESCRIPTOR = "miui.greeze.IGreezeManager";

    /** Frozen uids per module (1 power, 2-4 others). */
    public final SparseArray<Set<Integer>> frozenUids = new SparseArray<>();
    public final Set<Integer> frozenPids = new LinkedHashSet<>();
    public final List<Integer> closedSocketUids = new ArrayList<>();
    public final Map<Integer, Boolean> uidRules = new HashMap<>();
    public final List<String> reasons = new ArrayList<>();
    public IGreezeCallback callback;

    private Set<Integer> module(int module) {
        Set<Integer> uids = frozenUids.get(module);
        if (uids == null) {
            uids = new LinkedHashSet<>();
            frozenUids.put(module, uids);
        }
        return uids;
    }

    public synchronized boolean isFrozen(int uid) {
        for (int i = 0; i < frozenUids.size(); i++) {
            if (frozenUids.valueAt(i).contains(uid)) return true;
        }
        return false;
    }

    @Override
    public synchronized int[] getFrozenUids(int module) {
        return module(module).stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code < 5 || code > 19) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case 5: { // freezePids(pids, timeout, module, reason)
                int[] pids = data.createIntArray();
                data.readLong();
                data.readInt();
                reasons.add(data.readString());
                List<Integer> done = new ArrayList<>();
                for (int pid : pids) {
                    frozenPids.add(pid);
                    done.add(pid);
                }
                reply.writeNoException();
                reply.writeList(done);
                return true;
            }
            case 6: { // freezeUids(uids, timeout, module, reason, checkPrev)
                int[] uids = data.createIntArray();
                data.readLong();
                int module = data.readInt();
                reasons.add(data.readString());
                data.readBoolean();
                List<Integer> done = new ArrayList<>();
                for (int uid : uids) {
                    module(module).add(uid);
                    done.add(uid);
                }
                reply.writeNoException();
                reply.writeList(done);
                return true;
            }
            case 7: { // thawPids(pids, module, reason)
                int[] pids = data.createIntArray();
                data.readInt();
                reasons.add(data.readString());
                List<Integer> done = new ArrayList<>();
                for (int pid : pids) {
                    if (frozenPids.remove(pid)) done.add(pid);
                }
                reply.writeNoException();
                reply.writeList(done);
                return true;
            }
            case 8: { // thawUids(uids, module, reason)
                int[] uids = data.createIntArray();
                int module = data.readInt();
                reasons.add(data.readString());
                List<Integer> done = new ArrayList<>();
                for (int uid : uids) {
                    if (module(module).remove(uid)) done.add(uid);
                }
                reply.writeNoException();
                reply.writeList(done);
                return true;
            }
            case 9: { // thawAll(module, module, reason)
                int module = data.readInt();
                data.readInt();
                reasons.add(data.readString());
                module(module).clear();
                frozenPids.clear();
                reply.writeNoException();
                reply.writeBoolean(true);
                return true;
            }
            case 10: // getFrozenPids(module)
                data.readInt();
                reply.writeNoException();
                reply.writeIntArray(frozenPids.stream().mapToInt(Integer::intValue).toArray());
                return true;
            case 11: // isUidActive(uid): the freezer knows of no activity
                data.readInt();
                reply.writeNoException();
                reply.writeBoolean(false);
                return true;
            case 14: // getFrozenUids(module)
                reply.writeNoException();
                reply.writeIntArray(getFrozenUids(data.readInt()));
                return true;
            case 15: { // registerCallback(callback, module)
                IBinder binder = data.readStrongBinder();
                data.readInt();
                callback = IGreezeCallback.Stub.asInterface(binder);
                reply.writeNoException();
                reply.writeBoolean(callback != null);
                return true;
            }
            case 17: // isUidFrozen(uid)
                reply.writeNoException();
                reply.writeBoolean(isFrozen(data.readInt()));
                return true;
            case 18: // updateAurogonUidRule(uid, isTop)
                uidRules.put(data.readInt(), data.readBoolean());
                reply.writeNoException();
                return true;
            case 19: // closeSocket(uids)
                for (int uid : data.createIntArray()) closedSocketUids.add(uid);
                reply.writeNoException();
                return true;
            // Codes 1 to 4, 12, 13 and 16 all reach Binder.onTransact through this branch or the
            // range check above, and it returns false for ordinary call codes. AIDL numbers an
            // interface's methods one after another from 1, so the real service has a method
            // behind each of these codes, and this stub serves none of them.
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
