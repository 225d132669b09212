/*
 * Dark variant of the next-alarm widget: it uses a dark layout, another inactive icon and grey
 * inactive text, and keeps the active text colour.
 */
package widget;

import com.gallatra.countdowns.R;

public class NextAlarmDarkWidget extends NextAlarmWidget {

	@Override
	protected int getActiveTextColor() {
		return super.getActiveTextColor();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.next_alarm_widget_dark;
	}

	@Override
	protected int getIconResource() {
		return R.drawable.alarmoff_n;
	}

	@Override
	protected int getInactiveTextColor() {
		return 0xffb0b0b0;
	}
}
