/*
 * Collects one day's recording time periods in four separate lists, one for common recordings and
 * one each for sound, move and human alarm recordings. Times arrive as packed HHMMSS integers and
 * are split into TimePoint fields; the day itself packs the same way through GetDateNum. Each add
 * method drops a period that an existing entry in its own list already fully covers and otherwise
 * appends it unsorted, so partial overlaps and wider periods that swallow older ones are all kept
 * side by side.
 */
package object.p2pipcam.bean;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class DatePeriodBean {
    private static final String TAG = "DatePeriodBean";

    public class TimePoint {
        public int hour;
        public int minute;
        public int second;
    }

    public class TimePeriod {
        public TimePoint start = new TimePoint();
        public TimePoint end = new TimePoint();
    }

    public DatePeriodBean(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        // Logs the packed date once at construction.
        Log.e(TAG, "init date:" + GetDateNum());
    }

    public int GetDateNum() {
        // Packs year, month and day into one decimal number with month and day in two digits each,
        // so for in-range months and days a larger number is a later day.
        return year * 10000 + month * 100 + day;
    }

    /**
     * The covered check compares periods rebuilt as HHMMSS numbers, so an exact duplicate is also
     * skipped; the other three add methods follow the same steps on their own lists.
     */
    public void AddCommonRecordTimePeriod(int startHMS, int endHMS) {
        Iterator<TimePeriod> at = mCommonTimePeriodList.iterator();
        while (at.hasNext()) {
            TimePeriod time = at.next();
            int timeStart = time.start.hour * 10000 + time.start.minute * 100 + time.start.second;
            int timeEnd = time.end.hour * 10000 + time.end.minute * 100 + time.end.second;
            // Only full containment skips: existing 090000-100000 drops 093000-094500, but
            // 093000-101500 is appended alongside it.
            if (timeStart <= startHMS && timeEnd >= endHMS) {
                return;
            }
        }
        TimePeriod tmp = new TimePeriod();
        TimePoint point = new TimePoint();
        // Unpacks HHMMSS digits: 93005 gives hour 9, minute 30, second 5.
        point.hour = startHMS / 10000;
        point.minute = (startHMS % 10000) / 100;
        point.second = startHMS % 100;
        tmp.start = point;
        point = new TimePoint();
        point.hour = endHMS / 10000;
        point.minute = (endHMS % 10000) / 100;
        point.second = endHMS % 100;
        tmp.end = point;
        mCommonTimePeriodList.add(tmp);
    }

    /**
     * Same covered-check and unpacking as AddCommonRecordTimePeriod, aimed at the sound alarm
     * list.
     */
    public void AddSoundAlarmRecordTimePeriod(int startHMS, int endHMS) {
        Iterator<TimePeriod> at = mSoundAlarmTimePeriodList.iterator();
        while (at.hasNext()) {
            TimePeriod time = at.next();
            int timeStart = time.start.hour * 10000 + time.start.minute * 100 + time.start.second;
            int timeEnd = time.end.hour * 10000 + time.end.minute * 100 + time.end.second;
            if (timeStart <= startHMS && timeEnd >= endHMS) {
                return;
            }
        }
        TimePeriod tmp = new TimePeriod();
        TimePoint point = new TimePoint();
        point.hour = startHMS / 10000;
        point.minute = (startHMS % 10000) / 100;
        point.second = startHMS % 100;
        tmp.start = point;
        point = new TimePoint();
        point.hour = endHMS / 10000;
        point.minute = (endHMS % 10000) / 100;
        point.second = endHMS % 100;
        tmp.end = point;
        mSoundAlarmTimePeriodList.add(tmp);
    }

    /**
     * Same steps again, appending to the move alarm list.
     */
    public void AddMoveAlarmRecordTimePeriod(int startHMS, int endHMS) {
        Iterator<TimePeriod> at = mMoveAlarmTimePeriodList.iterator();
        while (at.hasNext()) {
            TimePeriod time = at.next();
            int timeStart = time.start.hour * 10000 + time.start.minute * 100 + time.start.second;
            int timeEnd = time.end.hour * 10000 + time.end.minute * 100 + time.end.second;
            if (timeStart <= startHMS && timeEnd >= endHMS) {
                return;
            }
        }
        TimePeriod tmp = new TimePeriod();
        TimePoint point = new TimePoint();
        point.hour = startHMS / 10000;
        point.minute = (startHMS % 10000) / 100;
        point.second = startHMS % 100;
        tmp.start = point;
        point = new TimePoint();
        point.hour = endHMS / 10000;
        point.minute = (endHMS % 10000) / 100;
        point.second = endHMS % 100;
        tmp.end = point;
        mMoveAlarmTimePeriodList.add(tmp);
    }

    /**
     * Same steps again, appending to the human alarm list.
     */
    public void AddHumanAlarmRecordTimePeriod(int startHMS, int endHMS) {
        Iterator<TimePeriod> at = mHumanAlarmTimePeriodList.iterator();
        while (at.hasNext()) {
            TimePeriod time = at.next();
            int timeStart = time.start.hour * 10000 + time.start.minute * 100 + time.start.second;
            int timeEnd = time.end.hour * 10000 + time.end.minute * 100 + time.end.second;
            if (timeStart <= startHMS && timeEnd >= endHMS) {
                return;
            }
        }
        TimePeriod tmp = new TimePeriod();
        TimePoint point = new TimePoint();
        point.hour = startHMS / 10000;
        point.minute = (startHMS % 10000) / 100;
        point.second = startHMS % 100;
        tmp.start = point;
        point = new TimePoint();
        point.hour = endHMS / 10000;
        point.minute = (endHMS % 10000) / 100;
        point.second = endHMS % 100;
        tmp.end = point;
        mHumanAlarmTimePeriodList.add(tmp);
    }

    /**
     * Public lists in insertion order; the add methods fill them, and nothing shown sorts or
     * merges their entries.
     */
    public ArrayList<TimePeriod> mCommonTimePeriodList = new ArrayList<TimePeriod>();
    public ArrayList<TimePeriod> mSoundAlarmTimePeriodList = new ArrayList<TimePeriod>();
    public ArrayList<TimePeriod> mMoveAlarmTimePeriodList = new ArrayList<TimePeriod>();
    public ArrayList<TimePeriod> mHumanAlarmTimePeriodList = new ArrayList<TimePeriod>();
    public int year;
    public int month;
    public int day;
}
