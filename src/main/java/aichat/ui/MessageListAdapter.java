/*
 * Adapter that turns a list of strings into a fixed-layout page: the row type depends only on
 * position, and each getView call builds a new view, ignoring convertView. The back row runs
 * NavigationAction mode 20.
 */
package aichat.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import kotlin.collections.CollectionsKt;
import com.cyvevel.oww.aichat.MainActivity;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class MessageListAdapter extends BaseAdapter {
    public MessageListAdapter(ArrayList records, MainActivity activity) {
        super();
        this.activity = activity;
        this.records = records;
    }

    @Override
    public final int getCount() {
        return records.size();
    }

    @Override
    public final Object getItem(int position) {
        // The cast requires every record to be a String.
        return (String)records.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they do not stay stable when records change.
        return (long)position;
    }

    // First row is the title, second a subtitle, last a back button, the rest are cards
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
    MainActivity activity = this.activity;
    ArrayList records = this.records;
    TextView textView;
        // The checks run in this order, so position 0 is always the title and position 1 the
        // subtitle, even when either is also the last index. Example with five records: 0 is the
        // title, 1 the subtitle, 2 and 3 cards, and 4 the back button, whose record text is not
        // shown.
        if (position == 0) {
            textView = activity.createText((String)records.get(position), 21.0F, MainActivity.COLOR_TEXT_PRIMARY, true, Gravity.CENTER);
            textView.setPadding(0, activity.dp(6), 0, activity.dp(2));
        } else if (position == 1) {
            textView = MainActivity.createDefaultText(activity, (String)records.get(position), 11.5F, MainActivity.COLOR_ACCENT_GREEN, 8);
            textView.setPadding(0, 0, 0, activity.dp(8));
        } else if (position == CollectionsKt.getLastIndex(records)) {
            textView = MainActivity.createPillButton(activity, "返回", false, new NavigationAction(activity, 20), 14);
            textView.setMinimumHeight(activity.dp(56));
            textView.setTextSize(15.0F);
            textView.setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(8));
        } else {
            textView = MainActivity.createDefaultText(activity, (String)records.get(position), 12.5F, MainActivity.COLOR_TEXT_SECONDARY, 24);
            textView.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
            textView.setLineSpacing((float)activity.dp(2), 1.0F);
            textView.setBackground(activity.roundedBackground(MainActivity.COLOR_SURFACE_DARK, 20.0F));
        }
        return textView;
    }

    public final ArrayList records;
    public final MainActivity activity;
}
