/*
 * In-memory payment mementos kept in two static maps keyed by app key and user id: one for
 * payments left unfinished that may be resumed, one for payments that reached an outcome.
 * ChannelDialog feeds it through retain and update, and TabPadFragment reads it through query;
 * nothing here is persisted.
 */
package cn.m4399.giab.demo.pad;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabResult;

import java.util.HashMap;
import java.util.Map;

public class GiabCareTaker {
    private final static Map<String, GiabMemento> sMemoCancelled = new HashMap<>();
    private final static Map<String, GiabMemento> sMemoFinished = new HashMap<>();

    /**
     * Example: keyApp K and uid 42 give K-42; an empty uid still gives a separate K- key.
     */
    private static String makeKey(String keyApp, String uid) {
        return keyApp + "-" + uid;
    }

    /**
     * Looks only at the unfinished map.
     */
    public static boolean contains(String keyApp, String uid) {
        return sMemoCancelled.containsKey(makeKey(keyApp, uid));
    }

    private static void print(String action, String uniqueKey, GiabMemento memento) {
        System.out.println("[GIAB memento]: " + action.toUpperCase() + " " + uniqueKey + ": "
                + memento.toString());
    }

    /**
     * Reads without removing, so repeated queries return the same memento; an absent key gets a
     * fresh empty memento, never null.
     */
    public static GiabMemento query(String keyApp, String uid) {
        String uniqueKey = makeKey(keyApp, uid);
        if (sMemoCancelled.containsKey(uniqueKey)) {
            GiabMemento memento = sMemoCancelled.get(uniqueKey);
            print("query", uniqueKey, memento);
            return memento;
        } else {
            return new GiabMemento();
        }
    }

    /**
     * Like query but removes the entry, so a second call returns an empty memento.
     */
    public static GiabMemento restore(String keyApp, String uid) {
        String uniqueKey = makeKey(keyApp, uid);
        if (sMemoCancelled.containsKey(uniqueKey)) {
            GiabMemento memento = sMemoCancelled.remove(uniqueKey);
            print("restore", uniqueKey, memento);


            return memento;
        } else {
            return new GiabMemento();
        }
    }

    public static void retain(String keyApp, Giab giab, int resultCode) {
        String uniqueKey = makeKey(keyApp, giab.user().id());
        // Only codes outside these three are kept, and an existing entry is never replaced, so the
        // first unfinished attempt wins.
        if (resultCode == GiabResult.FAILED
                || resultCode == GiabResult.SUCCESS
                || resultCode == GiabResult.PROCESSING) {
            return;
        }

        if (!sMemoCancelled.containsKey(uniqueKey)) {
            sMemoCancelled.put(uniqueKey, new GiabMemento(giab));
            print("retain", uniqueKey, sMemoCancelled.get(uniqueKey));
        }
    }

    public static void update(String keyApp, Giab giab, int resultCode) {
        String uid = giab.user().id();
        String uniqueKey = makeKey(keyApp, uid);
        // Success, or any code at or above FAILED, stores a new memento built from giab; this
        // branch does not touch the unfinished map.
        if (resultCode == GiabResult.SUCCESS
                || resultCode >= GiabResult.FAILED) {
            sMemoFinished.put(uniqueKey, new GiabMemento(giab));
        } else {
            if (contains(keyApp, uid)) {
                // Other codes move the existing memento across and stamp the code on it; with no
                // entry nothing happens.
                GiabMemento memento = sMemoCancelled.remove(uniqueKey);
                memento.status = resultCode;
                // set to finish cache group.
                sMemoFinished.put(uniqueKey, memento);
                print("update", uniqueKey, sMemoFinished.get(uniqueKey));
            }
        }
    }

    public static void print() {
        StringBuilder strMemento = new StringBuilder();
        strMemento.append("[GIAB memento] Cancelled order: ");
        for (Map.Entry<String, GiabMemento> entry : sMemoCancelled.entrySet()) {
            strMemento.append("\t")
                    .append(entry.getKey())
                    .append(":").append(entry.getValue())
                    .append("\n");
        }
        strMemento.append("\nFinished order: ");
        for (Map.Entry<String, GiabMemento> entry : sMemoFinished.entrySet()) {
            strMemento.append("\t")
                    .append(entry.getKey())
                    .append(":").append(entry.getValue())
                    .append("\n");
        }

        System.out.println(strMemento);
    }
}
