/*
 * Holds the alarm being edited, its place in the alarm list and the editor flags, and moves them
 * through a Bundle under fixed keys so the same data survives an intent hop or a saved instance
 * state. saveToIntent and restoreFromIntent only wrap the Bundle methods. Only alarm, index, isNew
 * and timeChangeMode are written; readOnly and quickMode are rebuilt from the index on restore.
 */
package alarm;

import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;

/**
 * The alarm being edited, carried between the alarm screens in intents (and in the saved state):
 * the alarm, its place in the alarm list and how the screens open it.
 */
public class AlarmEditData {
    public AlarmSettings alarm;
    /** Place in the alarm list; below 0 for an alarm kept elsewhere (the power nap's wake-up), which is never saved to the list. */
    public int index = -1;
    /** A just created alarm: the editor plays its sound once on opening. */
    public boolean isNew;
    /** No time, repeat or Remove of its own: set for an alarm that is not in the alarm list. */
    public boolean readOnly;
    /** No name of its own: set for an alarm that is not in the alarm list. */
    public boolean quickMode;
    /** The time shift screen edits the gentle change to a final wake-up time instead of a shift to another zone. */
    public boolean timeChangeMode;

    public void saveToIntent(Intent intent) {
        Bundle bundle = new Bundle();
        saveToBundle(bundle);
        intent.putExtras(bundle);
    }

    public void restoreFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        restoreFromBundle(bundle != null ? bundle : new Bundle());
    }

    public void saveToBundle(Bundle bundle) {
        bundle.putSerializable("editAlarm", alarm);
        bundle.putInt("editIndex", index);
        bundle.putBoolean("editIsNew", isNew);
        bundle.putBoolean("editTimeChangeMode", timeChangeMode);
    }

    public void restoreFromBundle(Bundle bundle) {
        alarm = (AlarmSettings) bundle.getSerializable("editAlarm");
        index = bundle.getInt("editIndex", -1);
        isNew = bundle.getBoolean("editIsNew");
        timeChangeMode = bundle.getBoolean("editTimeChangeMode");
        // readOnly and quickMode are never stored; both follow the index. After any restore, an
        // index of -1 gives both true, and any index of 0 or more gives both false. -1 is also the
        // default when the key is missing, so an intent without extras gives a null alarm with
        // both flags true.
        readOnly = index < 0;
        quickMode = index < 0;
    }
}
