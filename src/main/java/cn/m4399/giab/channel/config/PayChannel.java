/*
 * Models one pay channel read from a JSON config entry and decides which amounts it can take. The
 * constructor copies display fields, parses two amount lists into Money and works out the
 * maintenance flag once, so inMtState keeps the verdict from construction time. The matching
 * methods combine the channel's allowed amounts with the app-wide upper limit from the provider's
 * PayConfig, and report a failed match as NO_MATCHABLE (-1).
 */
package cn.m4399.giab.channel.config;

import android.text.TextUtils;

import cn.m4399.giab.provider.GiabProvider;

import java.sql.Timestamp;
import java.util.Arrays;

import org.json.JSONObject;

public class PayChannel {
    public static final int DEFAULT_INQUIRY_TIME = 3;

    /**
     * Values of the entry's stat field; a missing stat reads as 0 through optInt, so it takes the
     * maintenance path.
     */
    private static final int STAT_MT = 0;
    private static final int STAT_NORMAL = 1;
    // To disable found channel which is not support amount given by user.
    static final int NO_MATCHABLE = -1;

    // Identifier of current pay channel.
    public final String id;

    // New channel name.
    public final String shortName;

    // New channel icon.
    public final String icoUrl;

    // New channel corner.
    public final String badge;

    public final double tip;

    /**
     * Parsed from sdk_hand_money the same way as allowMoney; handyMoney() exposes it.
     */
    public final Money handyMoney;

    /**
     * Amounts from sdk_allow_money: a comma list of exact amounts such as 10,50,100, or a hyphen
     * range such as 1-500; a missing key gives the single amount 0.
     */
    public final Money allowMoney;

    // Pay rank.
    public final int rank;

    public final String helpUrl;

    public final int inquiryDuration;

    public final String mtShutdown;

    public final boolean inMtState;

    public PayChannel(String id, JSONObject channel) {
        this.id = id;
        this.shortName = channel.optString("sdk_name", "");
        this.icoUrl = channel.optString("ico_url", "");

        this.badge = channel.optString("corner_name", "");
        this.tip = channel.optDouble("tip", 0.5);

        this.handyMoney = new Money(channel.optString("sdk_hand_money", "0"));
        this.allowMoney = new Money(channel.optString("sdk_allow_money", "0"));

        this.rank = channel.optInt("sdk_rank");
        this.helpUrl = channel.optString("helpurl");
        this.inquiryDuration = channel.optInt("sdk_finish_time", DEFAULT_INQUIRY_TIME);
        this.mtShutdown = channel.optString("shutdown");
        // Computed once here, so the object keeps this result even after the maintenance window
        // opens or closes.
        this.inMtState = checkMtState(channel);
    }

    /**
     * Looked up on each call, so matching uses whatever upper limit the provider holds at that
     * moment.
     */
    private PayConfig payConfig() {
        return GiabProvider.get().payConfig();
    }

    /**
     * Parses timestamp text of the form yyyy-mm-dd hh:mm:ss in the default time zone; empty or
     * unparsable text gives 0, which checkMtState treats as a missing bound.
     */
    public static long toMilliSeconds(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        try {
            return Timestamp.valueOf(time).getTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Only stat 0 can mean maintenance; with both bounds positive it holds strictly between them.
     * Any stat other than 0 or 1 also gives false.
     */
    public boolean checkMtState(JSONObject channel) {
        final int stat = channel.optInt("stat");
        final long start = toMilliSeconds(channel.optString("starttime"));
        final long end = toMilliSeconds(channel.optString("endtime"));

        // Normal state, not in maintenance.
        if (STAT_NORMAL == stat) {
            return false;
        }

        if (stat == STAT_MT) {
            long now = System.currentTimeMillis();
            if (start <= 0 || end <= 0) {
                if (start > 0 && end == 0) {
                    // In maintenance after start time if no end time.
                    return now > start;
                }

                // Still in mt all the time because no start time.
                return true;
            }

            return now > start && now < end;
        }

        return false;
    }

    /**
     * Returns the parsed array itself, sorted ascending, not a copy.
     */
    public int[] handyMoney() {
        return handyMoney.mArray;
    }

    // Check against the upper limit specified by configurations.
    public final int matched(int rawMoney, boolean fuzzy, boolean equals) {
        // 1. ≤ 最细上限
        // 2. ≤ 充值渠道能承受的最大金额
        // 3. ∩ {多元素面额}
        if (rawMoney > payConfig().upperLimit || rawMoney > allowMoney.max) {
            return NO_MATCHABLE;
        } else if (allowMoney.continuous()) {
            // A range accepts any amount up to its max here; this path checks no lower bound.
            return rawMoney;
        }

        // Example with allowed 10,50,100 and limit 200: 30 passes both caps, then fuzzy with
        // equals gives 50, fuzzy without equals gives 10, and non-fuzzy gives -1.
        return minMatched(rawMoney, fuzzy, equals);
    }

    /**
     * Fuzzy returns the largest allowed amount under the app limit; otherwise it returns the input
     * only if the channel accepts it exactly.
     */
    public final int maxMatched(int convertedYb, boolean fuzzy) {
        int upperLimit = payConfig().upperLimit;
        if (fuzzy) {
            return allowMoney.maxMatched(convertedYb, upperLimit);
        } else {
            if (!allowMoney.canHit(convertedYb)) {
                return NO_MATCHABLE;
            }
            return convertedYb;
        }
    }

    // Fuzzy: NOT equal will matched
    // Force: Matched only when equal
    public final int minMatched(int matched, boolean fuzzy, boolean equals) {
        if (matched > payConfig().upperLimit) {
            return NO_MATCHABLE;
        }
        if (fuzzy) {
            // With equals, picks the smallest allowed amount not below the input; without it, just
            // the channel's smallest amount.
            return equals ? allowMoney.minMatched(matched) : allowMoney.min;
        } else {
            return !allowMoney.canHit(matched) ? NO_MATCHABLE : matched;
        }
    }

    // Check whether this channel support the price: calculated YB after matching.
    public boolean supportMoney(int rawMoney, boolean fuzzy, boolean equals) {
        // For a non-fuzzy call, both checks reduce to an exact accepted amount that does not
        // exceed the limit.
        return minMatched(rawMoney, fuzzy, equals) > NO_MATCHABLE &&
                maxMatched(rawMoney, fuzzy) > NO_MATCHABLE;
    }

    @Override
    public String toString() {
        return "PayChannel{" +
                "id='" + id + '\'' +
                ", shortName='" + shortName + '\'' +
                ", icoUrl='" + icoUrl + '\'' +
                ", handyMoney=" + handyMoney +
                ", allowMoney=" + allowMoney +
                ", tip=" + tip +
                ", rank=" + rank +
                ", inquiryDuration=" + inquiryDuration +
                ", mtShutdown='" + mtShutdown + '\'' +
                ", inMtState=" + inMtState +
                ", helpUrl='" + helpUrl + '\'' +
                '}';
    }

    private static class Money {

        private static final int NO_MATCHABLE = -1;

        private final String mTrimmed;
        private final int[] mArray;
        private final int min;
        private final int max;

        /**
         * Spaces are removed and each comma- or hyphen-separated piece is parsed, so an empty or
         * non-numeric piece throws NumberFormatException; after sorting, 1-10 gives [1, 10] with
         * min 1 and max 10.
         */
        Money(String money) {
            mTrimmed = money.replace(" ", "");
            // A valid money string like: 1,2,3,4 or 1-10
            String[] split = mTrimmed.split("[,\\-]");
            mArray = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                mArray[i] = Integer.parseInt(split[i]);
            }

            Arrays.sort(mArray);

            min = mArray[0];
            max = mArray[mArray.length - 1];
        }

        private boolean continuous() {
            // A hyphen anywhere marks a range, and then only min and max matter, both inclusive.
            return mTrimmed.contains("-");
        }

        boolean canHit(int rawMoney) {
            if (continuous()) {
                return !(rawMoney < min || rawMoney > max);
            }
            for (int money : mArray) {
                if (rawMoney == money) {
                    return true;
                }
            }
            return false;
        }

        // Lookup the max matched money by the upper limit.
        @SuppressWarnings("SameParameterValue")
        final int maxMatched(int matched, int upper) {
            if (matched > max || matched > upper) {
                return NO_MATCHABLE;
            }

            if (continuous()) {
                return Math.min(max, upper);
            }

            // Example with 10,50,100, upper 60 and input 30: 60 is not allowed and max exceeds it,
            // so the downward scan returns 50; with upper 200 the max, 100, comes back.
            if (canHit(upper)) {
                return upper;
            }

            if (max <= upper) {
                return max;
            }

            for (int i = mArray.length - 1; i > -1; i--) {
                int money = mArray[i];
                if (money <= upper) {
                    return money;
                }
            }

            // Reached when every allowed amount exceeds the limit, such as 100,200 with upper 50
            // and input 30.
            return NO_MATCHABLE;
        }

        final int minMatched(int matched) {
            if (matched > max) {
                return NO_MATCHABLE;
            }
            if (matched < min) {
                return min;
            }
            if (continuous()) {
                return matched;
            }

            // The array is sorted, so the first amount not below the input is the smallest match.
            for (int money : mArray) {
                if (matched <= money) {
                    return money;
                }
            }
            return NO_MATCHABLE;
        }
    }
}
