/*
 * Snapshot of a Giab plus its creation time, telling whether the remembered payment can still be
 * resumed.
 */
package cn.m4399.giab.demo.pad;

import android.text.TextUtils;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabResult;

public class GiabMemento {
    /**
     * Five minutes (300,000 ms) for the channel arg3rd, one minute (60,000 ms) for the mark.
     */
    private static final long LIFETIME_3RD_ARG = 1000 * 60 * 5;
    private static final long LIFETIME_MARK = 1000 * 60;

    final Giab giab;
    long createAt;
    int status = GiabResult.CANCELLED;

    public GiabMemento(Giab giab) {
        this.giab = giab;
        createAt = System.currentTimeMillis();
    }

    /**
     * Empty memento: createAt stays 0, so both age checks fail and reusable() is false.
     */
    GiabMemento() {
        giab = new Giab();
        status = GiabResult.UNKNOWN;
    }

    public boolean arg3rdReusable() {
        long timeCost = System.currentTimeMillis() - createAt;

        //noinspection ConstantConditions
        return giab.channelMemo() != null
                && !TextUtils.isEmpty(giab.channelMemo().arg3rd)
                && timeCost < LIFETIME_3RD_ARG;
    }

    public boolean markReusable() {
        long timeCost = System.currentTimeMillis() - createAt;
        return !TextUtils.isEmpty(giab.mark()) && timeCost < LIFETIME_MARK;
    }

    /**
     * Returns the held Giab object itself.
     */
    public Giab restore() {
        return giab;
    }

    /**
     * Example: created 90 s ago with both a mark and an arg3rd set, the mark has expired but the
     * arg3rd still counts, so this returns true.
     */
    public boolean reusable() {
        return markReusable() || arg3rdReusable();
    }

    @Override
    public String toString() {
        return "GiabMemento{"
                + "giab=" + (giab.mark() == null ? "_" : giab.mark()) + "|" +
                (giab.order() != null ? giab.order().pid() : "_")
                + ", channelMemo=" + giab.channelMemo()
                + ", createAt=" + createAt
                + ", status=" + status
                + '}';
    }
}
