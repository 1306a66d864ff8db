/*
 * Splits time into consecutive frames and maps any instant to the start of the frame holding it.
 * Each shared instance supplies its own getStartOfFrame. The end, next, previous and offset frames
 * are derived in the base class from that start plus the length in mseconds, unless an instance
 * overrides them with calendar arithmetic. Frames can be looked up by length in seconds or by
 * name, and two frames are equal when both their length and name match.
 */
package com.selmero.common.util.time;

import java.util.Calendar;
import java.util.Date;

public abstract class TimeFrame {

    /**
     * Frame length in milliseconds; the default getEndOfFrame adds it to the frame start, and
     * getSeconds truncates it to whole seconds. It is zero for TICK and OTHER.
     */
    final long mseconds;

    /**
     * Name used by toString, parse and equals; the one-argument constructor derives it as "S"
     * followed by the length, so 1000 gives "S1000".
     */
    String def;

    public TimeFrame(long mseconds) {
        this(mseconds, "S" + mseconds);
    }
    public TimeFrame(long mseconds, String def) {
        this.mseconds = mseconds;
        this.def = def;
    }

    /**
     * Returned by getTimeFrame for unmatched lengths; every method that reaches getStartOfFrame,
     * including the end, next, previous and isFrameBoundary paths, throws.
     */
    public static TimeFrame OTHER = new TimeFrame(0, "OTHER") {
        public Date getStartOfFrame(Date t) {
            throw new RuntimeException("Undefined method for OTHER timeframe.");
        }
    };

    /**
     * Zero-length frame whose start is the instant itself, so the default end equals t and the
     * default next frame starts at t + 1.
     */
    public static TimeFrame TICK = new TimeFrame(0, "TICK") {
        public Date getStartOfFrame(Date t) {
            return t;
        }
    };

    /**
     * One-millisecond frame: start is t and end is t + 1. The default next-frame rule would go to
     * the start of end + 1 and skip a frame, so this returns the end directly.
     */
    public static TimeFrame MS1 = new TimeFrame(1, "MS1") {
        public Date getStartOfFrame(Date t) {
            return t;
        }

        public Date getStartOfNextFrame(Date t) {
            return getEndOfFrame(t);
        }
    };

    public static TimeFrame S1 = new TimeFrame(1000, "S1") {
        public Date getStartOfFrame(Date t) {
            // Integer division drops the sub-second part of the epoch milliseconds, so 10050
            // becomes 10000; S2 through M1 repeat this with their own length and align to
            // multiples of it since the epoch, not to local clock fields.
            long lt = (t.getTime() / 1000) * 1000;
            return new Date(lt);
        }
    };

    public static TimeFrame S2 = new TimeFrame(2000, "S2") {
        public Date getStartOfFrame(Date t) {
            long lt = (t.getTime() / 2000) * 2000;
            return new Date(lt);
        }
    };

    public static TimeFrame S3 = new TimeFrame(3000, "S3") {
        public Date getStartOfFrame(Date t) {
            long lt = (t.getTime() / 3000) * 3000;
            return new Date(lt);
        }
    };

    public static TimeFrame S5 = new TimeFrame(5000, "S5") {
        public Date getStartOfFrame(Date t) {
            long lt = (t.getTime() / 5000) * 5000;
            return new Date(lt);
        }
    };

    public static TimeFrame S10 = new TimeFrame(10000, "S10") {
        public Date getStartOfFrame(Date t) {
            long lt = (t.getTime() / 10000) * 10000;
            return new Date(lt);
        }
    };

    public static TimeFrame S20 = new TimeFrame(20000, "S20") {
        public Date getStartOfFrame(Date t) {
            long lt = (t.getTime() / 20000) * 20000;
            return new Date(lt);
        }
    };

    public static TimeFrame S30 = new TimeFrame(30000, "S30") {
        public Date getStartOfFrame(Date t) {
            long lt = (t.getTime() / 30000) * 30000;
            return new Date(lt);
        }
    };

    public static TimeFrame M1 = new TimeFrame(1 * 60 * 1000, "M1") {
        public Date getStartOfFrame(Date t) {
            return new Date((t.getTime() / (60 * 1000)) * (60 * 1000));
        }
    };

    public static TimeFrame M5 = new TimeFrame(5 * 60 * 1000, "M5") {
        public Date getStartOfFrame(Date t) {
            // Truncating to whole seconds first removes the milliseconds, which the Date setters
            // cannot reach; the minutes are then floored to a multiple of 5 in the default time
            // zone, so 10:37:42.500 becomes 10:35:00.
            Date d = new Date((t.getTime() / 1000) * 1000);
            d.setSeconds(0);
            d.setMinutes((d.getMinutes() / 5) * 5);
            return d;
        }
    };

    public static TimeFrame M15 = new TimeFrame(15 * 60 * 1000, "M15") {
        public Date getStartOfFrame(Date t) {
            Date d = new Date((t.getTime() / 1000) * 1000);
            d.setSeconds(0);
            d.setMinutes((d.getMinutes() / 15) * 15);
            return d;
        }
    };

    public static TimeFrame H1 = new TimeFrame(60 * 60 * 1000, "H1") {
        public Date getStartOfFrame(Date t) {
            Date d = new Date((t.getTime() / 1000) * 1000);
            d.setSeconds(0);
            d.setMinutes(0);
            return d;
        }
        // Moves t one hour forward with Calendar and then truncates, so 10:30 gives 11:00; the
        // previous-frame override below likewise gives 9:00.
        public Date getStartOfNextFrame(Date t) {
            Calendar c = Calendar.getInstance();
            c.setTime(t);
            c.add(Calendar.HOUR, 1);
            return getStartOfFrame(c.getTime());
        }
        public Date getStartOfPreviousFrame(Date t) {
            Calendar c = Calendar.getInstance();
            c.setTime(t);
            c.add(Calendar.HOUR, -1);
            return getStartOfFrame(c.getTime());
        }
    };

    public static TimeFrame H4 = new TimeFrame(60 * 60 * 1000 * 4, "H4") {
        public Date getStartOfFrame(Date t) {
            Date d = new Date((t.getTime() / 1000) * 1000);
            d.setSeconds(0);
            d.setMinutes(0);
            // Hours are floored to a multiple of 4 in the default time zone, so 14:20 becomes
            // 12:00; the next and previous frames use the base-class arithmetic with the 4-hour
            // length.
            d.setHours((d.getHours() / 4) * 4);
            return d;
        }
    };

    public static TimeFrame D1 = new TimeFrame(24 * 60 * 60 * 1000, "D1") {
        public Date getStartOfFrame(Date t) {
            Date d = new Date((t.getTime() / 1000) * 1000);
            d.setSeconds(0);
            d.setMinutes(0);
            d.setHours(0);
            return d;
        }
        // Adds one calendar day rather than a fixed 24 hours, then truncates to midnight, so any
        // instant on the 5th gives midnight on the 6th.
        public Date getStartOfNextFrame(Date t) {
            Calendar c = Calendar.getInstance();
            c.setTime(t);
            c.add(Calendar.DATE, 1);
            return getStartOfFrame(c.getTime());
        }
        public Date getStartOfPreviousFrame(Date t) {
            Calendar c = Calendar.getInstance();
            c.setTime(t);
            c.add(Calendar.DATE, -1);
            return getStartOfFrame(c.getTime());
        }
    };

    public static TimeFrame W1 = new TimeFrame(7 * 24 * 60 * 60 * 1000, "W1") {
        public Date getStartOfFrame(Date t) {
            Calendar c = Calendar.getInstance();
            c.setTime(t);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            // Date.getDay counts Sunday as 0, so this is the number of days back to Monday:
            // Wednesday (3) steps back 2 days and Sunday steps back 6.
            int toSub = t.getDay() == 0 ? 6 : t.getDay() - 1;
            c.add(Calendar.DAY_OF_YEAR, -toSub);
            return c.getTime();
        }
    };

    /**
     * The 4-week length does not set the frame boundaries, because getEndOfFrame is overridden; it
     * only feeds getSeconds, getTimeFrame and equality.
     */
    public static TimeFrame MN = new TimeFrame(4L * 7 * 24 * 60 * 60 * 1000, "MN") {
        public Date getStartOfFrame(Date t) {
            Date d = new Date((t.getTime() / 1000) * 1000);
            d.setSeconds(0);
            d.setMinutes(0);
            d.setHours(0);
            d.setDate(1);
            return d;
        }
        // Adds one calendar month to the first of the month, so the default next-frame rule lands
        // on the first of the following month whatever the month's length.
        public Date getEndOfFrame(Date t) {
            Calendar c = Calendar.getInstance();
            c.setTime(getStartOfFrame(t));
            c.add(Calendar.MONTH, 1);
            return c.getTime();
        }
    };

    /**
     * Length is 12 four-week months (336 days). The boundaries come instead from truncating to
     * January 1 and from the one-year getEndOfFrame.
     */
    public static TimeFrame YR = new TimeFrame(4L * 7 * 24 * 60 * 60 * 1000 * 12, "YR") {
        public Date getStartOfFrame(Date t) {
            Date d = new Date((t.getTime() / 1000) * 1000);
            d.setSeconds(0);
            d.setMinutes(0);
            d.setHours(0);
            d.setDate(1);
            d.setMonth(0);
            return d;
        }
        public Date getEndOfFrame(Date t) {
            Calendar c = Calendar.getInstance();
            c.setTime(getStartOfFrame(t));
            c.add(Calendar.YEAR, 1);
            return c.getTime();
        }
    };

    /**
     * Each case equals a frame's mseconds / 1000, so getTimeFrame(f.getSeconds()) returns f for
     * every frame listed. Any other value gives OTHER, including 0, which is what TICK and MS1
     * report.
     */
    public static TimeFrame getTimeFrame(int sec) {
        switch (sec) {
        case 1:
            return S1;
        case 2:
            return S2;
        case 3:
            return S3;
        case 5:
            return S5;
        case 10:
            return S10;
        case 20:
            return S20;
        case 30:
            return S30;
        case 1 * 60:
            return M1;
        case 5 * 60:
            return M5;
        case 15 * 60:
            return M15;
        case 60 * 60:
            return H1;
        case 60 * 60 * 4:
            return H4;
        case 24 * 60 * 60:
            return D1;
        case 24 * 7 * 60 * 60:
            return W1;
        case 24 * 7 * 4 * 60 * 60:
            return MN;
        case 24 * 7 * 4 * 12 * 60 * 60:
            return YR;
        default:
            return OTHER;
        }
    }

    public int getSeconds() {
        return (int) (getMilliseconds() / 1000);
    }

    public long getMilliseconds() {
        return mseconds;
    }

    public String getName() {
        return def;
    }

    public String toString() {
        return getName();
    }

    public boolean equals(Object obj) {
        // Both length and name must match, so TICK and OTHER, which share a length of 0, stay
        // distinct.
        return obj instanceof TimeFrame && ((TimeFrame) obj).mseconds == mseconds && ((TimeFrame) obj).def.equals(def);
    }

    public int hashCode() {
        // Hashes only the length, which stays consistent with equals because equal frames always
        // share it.
        return Long.hashCode(mseconds);
    }

    public abstract Date getStartOfFrame(Date t);

    /**
     * The end is exclusive and equals the start of the following frame for fixed-length frames, so
     * S5 at 12340 gives start 10000 and end 15000.
     */
    public Date getEndOfFrame(Date t) {
        return new Date(getStartOfFrame(t).getTime() + getMilliseconds());
    }

    public Date getStartOfNextFrame(Date t) {
        // Adding 1 ms moves from the end into the following frame before truncating, so S5 at
        // 12340 takes the start of 15001, which is 15000.
        return getStartOfFrame(new Date(getEndOfFrame(t).getTime() + 1));
    }

    public Date getStartOfPreviousFrame(Date t) {
        // Stepping 1 ms before the current start lands in the preceding frame, so S5 at 12340
        // takes the start of 9999, which is 5000.
        return getStartOfFrame(new Date(getStartOfFrame(t).getTime() - 1));
    }

    public Date getStartOfFrameWithOffset(Date t, int off) {
        // An offset of zero only aligns t. A non-zero offset walks one frame per step, and each
        // step already returns a frame start, so t need not be aligned first: H1 at 10:30 with
        // offset 2 gives 11:00 and then 12:00.
        if (off == 0) {
            return getStartOfFrame(t);
        } else if (off > 0) {
            for (int i = 0; i < off; i++) {
                t = getStartOfNextFrame(t);
            }
        } else {
            for (int i = 0; i < -off; i++) {
                t = getStartOfPreviousFrame(t);
            }
        }
        return t;
    }

    public static TimeFrame parse(String s) {
        // Names match case-insensitively, so "m5" gives M5; TICK, MS1, OTHER and any unknown name
        // throw a RuntimeException.
        if (s.equalsIgnoreCase(S1.def)) {
            return S1;
        } else if (s.equalsIgnoreCase(S2.def)) {
            return S2;
        } else if (s.equalsIgnoreCase(S3.def)) {
            return S3;
        } else if (s.equalsIgnoreCase(S5.def)) {
            return S5;
        } else if (s.equalsIgnoreCase(S10.def)) {
            return S10;
        } else if (s.equalsIgnoreCase(S20.def)) {
            return S20;
        } else if (s.equalsIgnoreCase(S30.def)) {
            return S30;
        } else if (s.equalsIgnoreCase(M1.def)) {
            return M1;
        } else if (s.equalsIgnoreCase(M5.def)) {
            return M5;
        } else if (s.equalsIgnoreCase(M15.def)) {
            return M15;
        } else if (s.equalsIgnoreCase(H1.def)) {
            return H1;
        } else if (s.equalsIgnoreCase(H4.def)) {
            return H4;
        } else if (s.equalsIgnoreCase(D1.def)) {
            return D1;
        } else if (s.equalsIgnoreCase(W1.def)) {
            return W1;
        } else if (s.equalsIgnoreCase(MN.def)) {
            return MN;
        } else if (s.equalsIgnoreCase(YR.def)) {
            return YR;
        } else {
            throw new RuntimeException("Unrecognized timeframe: " + s);
        }
    }

    public boolean isFrameBoundary(Date t) {
        // Date.equals compares epoch milliseconds, so t must sit exactly on the frame start: S5
        // accepts 15000 but not 15001.
        return getStartOfFrame(t).equals(t);
    }

    public static void main(String[] args) throws Exception {
        // For t = 10050 this prints MS1's start, end, next and previous as 10050, 10051, 10051 and
        // 10049.
        Date t = new Date(10050);
        TimeFrame tf = MS1;

        System.out.println(tf.getStartOfFrame(t).getTime());
        System.out.println(tf.getEndOfFrame(t).getTime());
        System.out.println(tf.getStartOfNextFrame(t).getTime());
        System.out.println(tf.getStartOfPreviousFrame(t).getTime());
    }
}
