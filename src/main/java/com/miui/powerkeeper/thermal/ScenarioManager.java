/*
 * Tracks a vector of device states and maps it to a scenario id, telling the events aggregator
 * whenever the id changes. Settings from SettingProvider rebuild, on a dedicated handler thread,
 * both a prefix tree of scenario definitions and a set of listeners, each given one slot of the
 * vector. Listeners post messages to that handler: what 13 updates a slot and rematches the tree,
 * and what 14 stores a key/value pair in the extra map. Setting updates and these messages run on
 * the same looper, so rebuilds, reinstalls and matching happen one after another. dump prints the
 * current vector, the tree, the listeners and a bounded history log.
 */
package com.miui.powerkeeper.thermal;

import android.annotation.NonNull;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.LocalLog;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.thermal.listener.ForegroundGroupListener;
import com.miui.powerkeeper.thermal.listener.IListener;
import com.miui.powerkeeper.thermal.resource.Couple;
import com.miui.powerkeeper.thermal.resource.ThermalFactory;
import com.miui.powerkeeper.thermal.setting.SettingDTO;
import com.miui.powerkeeper.thermal.setting.SettingProvider;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ScenarioManager {
   /**
    * Keeps only the most recent 32 entries; every nested class logs out-of-range and type errors
    * here.
    */
   private static final LocalLog sHistory = new LocalLog(32);
   private static final HandlerThread sThread = new HandlerThread("ThermalScenarioManager");
   private static ScenarioManager sInstance;
   private final Map<String, Object> mExtra;
   private final Map<String, IListener> mListeners;
   private final Handler mHandler;
   private final EventsAggregator mEventsAggregator;
   private final ScenarioManager.ScenarioTree mScenarioTree;
   private final ScenarioManager.ThermalScenario mCurrentScenario;

   static {
      // Started once at class load, so getLooper in the constructor returns a live looper.
      sThread.start();
   }

   private ScenarioManager() {
      this.mHandler = new ScenarioHandler(sThread.getLooper());
      this.mEventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
      this.mCurrentScenario = new ScenarioManager.ThermalScenario();
      this.mScenarioTree = new ScenarioManager.ScenarioTree();
      this.mListeners = new HashMap(12);
      this.mExtra = new HashMap();
      // onNewData does no work itself but reposts it to mHandler, so rebuilds run in order with
      // state messages.
      SettingProvider.getInstance().registerCallback(this::onNewData);
   }

   private String extraToString() {
      StringBuilder builder = new StringBuilder();
      builder.append("<<< Extra Info >>>");
      builder.append("\n");
      builder.append(this.mExtra);
      builder.append("\n\n");
      return builder.toString();
   }

   public static LocalLog getHistory() {
      return sHistory;
   }

   public static synchronized ScenarioManager getInstance() {
      synchronized(ScenarioManager.class) {
         if (sInstance == null) {
            sInstance = new ScenarioManager();
         }

         return sInstance;
      }
   }

   public static HandlerThread getThread() {
      return sThread;
   }

   /**
    * An empty listener list leaves the installed listeners and the current vector untouched;
    * otherwise every existing listener is uninstalled before the new set is built.
    */
   private void initListener(SettingDTO dto) {
      List listeners = dto.getListeners();
      if (listeners.size() > 0) {
         this.uninstallListener();
         this.installListenerChecked(listeners, new ThermalFactory());
      }
   }

   private void installListenerChecked(List<String> names, ThermalFactory factory) {
      int size = names.size();
      // Resets every slot to 0 and the scenario id to 0 without notifying the aggregator; the
      // vector length equals the number of names, including names the factory cannot build.
      this.mCurrentScenario.init(size);

      for(int index = 0; index < size; ++index) {
         String name = names.get(index);
         IListener listener = factory.createListener(name);
         // An unknown name leaves its slot with a null name and value 0; slot indices stay equal
         // to list positions, so later indices do not shift.
         if (listener != null) {
            this.mCurrentScenario.setDefault(index, name, listener.initDefaultValue());
            // The index handed to the listener is the slot it must report in message arg1.
            listener.register(this.mHandler, index);
            this.mListeners.put(name, listener);
         }
      }
   }

   private void onNewData(SettingDTO dto) {
      this.mHandler.post(() -> {
         // The tree is rebuilt before listeners register, and their messages are handled only
         // after this runnable ends, so they match against the new tree.
         this.mScenarioTree.init(dto);
         this.initListener(dto);
      });
   }

   private void onScenarioChanged() {
      this.mEventsAggregator.notifyScenarioChanged(this.mCurrentScenario.mScenarioName);
   }

   private void uninstallListener() {
      this.mListeners.values().forEach(IListener::uninstall);
      this.mListeners.clear();
   }

   public void dump(PrintWriter writer, String[] args, int index) {
      String arg;
      if (index < args.length) {
         arg = args[index];
      } else {
         arg = "";
      }

      byte option = -1;
      // Switches on the argument's hashCode and confirms each case with equals; an unmatched or
      // missing argument leaves option at -1 and falls through to the full dump.
      switch(arg.hashCode()) {
         case 3065394:
            if (arg.equals("curr")) {
               option = 0;
            }
            break;
         case 3568542:
            if (arg.equals("tree")) {
               option = 1;
            }
            break;
         case 926934164:
            if (arg.equals("history")) {
               option = 2;
            }
            break;
         case 1346159796:
            if (arg.equals("listener")) {
               option = 3;
            }
      }

      switch(option) {
         case 0:
            writer.println(this.mCurrentScenario);
            return;
         case 1:
            writer.println(this.mScenarioTree);
            return;
         case 2:
            sHistory.dump(writer);
            return;
         case 3:
            this.mListeners.values().forEach((listener) -> {
               listener.dump(writer);
            });
            return;
         default:
            writer.println(this.mCurrentScenario);
            writer.println(this.extraToString());
            this.mListeners.values().forEach((listener) -> {
               listener.dump(writer);
            });
            sHistory.dump(writer);
      }
   }

   public int getCurrentScenarioElementValue(String name) {
      return this.mCurrentScenario.getElementValue(name);
   }

   public int getCurrentScenarioName() {
      return this.mCurrentScenario.mScenarioName;
   }

   public Object getExtra(String key) {
      return this.mExtra.getOrDefault(key, null);
   }

   public boolean isGameModeApp(String packageName) {
      // Casts whatever is stored under this name to ForegroundGroupListener; returns false when no
      // such listener is installed.
      ForegroundGroupListener listener = (ForegroundGroupListener)this.mListeners.get("ForegroundGroup");
      return listener != null && listener.isGameModeApp(packageName);
   }

   private class ScenarioHandler extends Handler {
      public ScenarioHandler(@NonNull Looper looper) {
         super(looper);
      }

      private void onStateChanged(int index, int state) {
         ScenarioManager.this.mCurrentScenario.changeElement(index, state);
         // The aggregator hears of a change only when matching yields an id different from the
         // stored one; a slot change that lands on the same scenario is silent.
         if (ScenarioManager.this.mScenarioTree.matchScenario()) {
            ScenarioManager.this.onScenarioChanged();
         }

      }

      private void setExtra(int from, Object obj) {
         try {
            Couple couple = (Couple)obj;
            // obj must be a Couple with a String key; any other type throws, is caught, and is
            // logged with arg1 as the source.
            ScenarioManager.this.mExtra.put((String)couple.getK(), couple.getV());
         } catch (Exception e) {
            ScenarioManager.getHistory().log("ThermalScenarioManager error type int setExtra from: " + from);
         }

      }

      public void handleMessage(@NonNull Message message) {
         switch(message.what) {
            case 13:
               this.onStateChanged(message.arg1, message.arg2);
               break;
            case 14:
               this.setExtra(message.arg1, message.obj);
         }

      }
   }

   private static class ScenarioNode {
      private final Map<Integer, ScenarioManager.ScenarioNode> mChildren;
      private int mScenarioName;

      private ScenarioNode() {
         this.mScenarioName = 0;
         this.mChildren = new HashMap(3);
      }

      public void clear() {
         this.mScenarioName = 0;
         this.mChildren.clear();
      }

      @NonNull
      public String toString() {
         return this.mChildren.isEmpty() ? " scenario name : " + this.mScenarioName + " " : this.mChildren.toString();
      }
   }

   private class ScenarioTree {
      private final ScenarioManager.ScenarioNode mRoot;

      private ScenarioTree() {
         this.mRoot = new ScenarioManager.ScenarioNode();
      }

      // Follows both the branch for the current element value and the branch keyed 0, keeping the larger scenario.
      private int traverse(ScenarioManager.ScenarioNode node, int depth) {
         if (node == null) {
            // A missing branch returns the minimum int so Math.max prefers any real match; if no
            // branch matches at all, the root yields this value as the scenario id.
            return Integer.MIN_VALUE;
         } else if (node.mChildren.isEmpty()) {
            // During a normal walk only leaves supply ids; an id stored on an inner node is
            // returned only when the depth limit below is reached.
            return node.mScenarioName;
         } else if (depth >= ScenarioManager.this.mCurrentScenario.getSize()) {
            // A definition longer than the element vector stops the walk here and is logged,
            // instead of indexing past the element array.
            ScenarioManager.getHistory().log("ThermalScenarioManager Error: deep=" + depth + " > ELEMENT_MAX");
            ScenarioManager.getHistory().log(ScenarioManager.this.mCurrentScenario.toString());
            return node.mScenarioName;
         } else {
            // Example: scenario 5 defined as [1,0] and scenario 3 as [0,2], with elements [1,2].
            // The branch keyed 1 has no child 2, so its child keyed 0 gives 5. The branch keyed 0
            // leads through 2 to 3. The result is max(5, 3) = 5.
            int[] elements = ScenarioManager.this.mCurrentScenario.mElements;
            ScenarioManager.ScenarioNode matched = node.mChildren.getOrDefault(elements[depth], null);
            int matchedResult = this.traverse(matched, depth + 1);
            ScenarioManager.ScenarioNode fallback = node.mChildren.getOrDefault(0, null);
            return Math.max(matchedResult, this.traverse(fallback, depth + 1));
         }
      }

      public void addScenario(SettingDTO.ScenarioDTO scenario) {
         int id = scenario.getID();
         List define = scenario.getDefine();
         ScenarioManager.ScenarioNode current = this.mRoot;
         Iterator iterator = define.iterator();

         while(iterator.hasNext()) {
            Integer value = (Integer)iterator.next();
            // Definitions with a common prefix share nodes; an identical definition overwrites the
            // earlier id, and an empty definition assigns its id to the root.
            ScenarioManager.ScenarioNode child = current.mChildren.getOrDefault(value, null);
            if (child == null) {
               child = new ScenarioManager.ScenarioNode();
               current.mChildren.put(value, child);
            }

            current = child;
         }

         current.mScenarioName = id;
      }

      public void init(SettingDTO dto) {
         List scenarios = dto.getScenarios();
         // An empty scenario list keeps the old tree instead of clearing it.
         if (!scenarios.isEmpty()) {
            this.mRoot.clear();
            scenarios.forEach((Consumer<SettingDTO.ScenarioDTO>) this::addScenario);
         }

      }

      public boolean matchScenario() {
         int scenarioName = this.traverse(this.mRoot, 0);
         if (ScenarioManager.this.mCurrentScenario.mScenarioName != scenarioName) {
            // The new id is stored before returning true, so onScenarioChanged reads it when
            // notifying the aggregator.
            ScenarioManager.this.mCurrentScenario.mScenarioName = scenarioName;
            return true;
         } else {
            return false;
         }
      }

      @NonNull
      public String toString() {
         return this.mRoot.toString();
      }
   }

   private static class ThermalScenario {
      /**
       * The arrays stay null until init runs; getElementValue still returns -1 then because mSize
       * is 0.
       */
      private String[] mElementNames;
      private int[] mElements;
      private int mScenarioName;
      private int mSize;

      public void changeElement(int index, int state) {
         // An index at or beyond the slot count is logged and dropped rather than throwing.
         if (index >= this.mSize) {
            ScenarioManager.getHistory().log("ThermalScenarioManager on changeElement out of size: index=" + index + ", state=" + state + ", mSize=" + this.mSize);
         } else {
            this.mElements[index] = state;
         }
      }

      public String getElementName(int index) {
         if (index >= this.mSize) {
            ScenarioManager.getHistory().log("ThermalScenarioManager on changeElement out of size: index=" + index + ", mSize=" + this.mSize);
            return null;
         } else {
            return this.mElementNames[index];
         }
      }

      public int getElementValue(String name) {
         // Linear search returns the value of the first slot with this name, or -1 when no slot
         // has it.
         for(int index = 0; index < this.mSize; ++index) {
            if (this.mElementNames[index] != null && this.mElementNames[index].equals(name)) {
               return this.mElements[index];
            }
         }

         return -1;
      }

      public int getSize() {
         return this.mSize;
      }

      public void init(int size) {
         this.mSize = size;
         this.mScenarioName = 0;
         this.mElements = new int[size];
         this.mElementNames = new String[size];
      }

      public void setDefault(int index, String name, int state) {
         if (index >= this.mSize) {
            ScenarioManager.getHistory().log("ThermalScenarioManager on setDefault out of size: index=" + index + ", name=" + name + ", state=" + state + ", mSize=" + this.mSize);
         } else {
            this.mElementNames[index] = name;
            this.mElements[index] = state;
         }
      }

      @NonNull
      public String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append("<<< Current Scenario >>>");
         builder.append("\n");
         builder.append("current ScenarioName: ");
         builder.append(this.mScenarioName);
         builder.append("\n");
         if (this.mElements != null) {
            builder.append("Element list : \n");

            // Slots the factory could not fill print as null with value 0.
            for(int index = 0; index < this.mElements.length; ++index) {
               builder.append(this.mElementNames[index]);
               builder.append(" : ");
               builder.append(this.mElements[index]);
               builder.append("\n");
            }
         }

         builder.append("\n");
         return builder.toString();
      }
   }
}
