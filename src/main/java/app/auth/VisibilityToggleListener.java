package app.auth;

import android.widget.CompoundButton;
import android.widget.LinearLayout;

public final class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final LinearLayout container;

    public VisibilityToggleListener(LinearLayout linearLayout) {
        this.container = linearLayout;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // 0 is View.VISIBLE and 8 is View.GONE, so an unchecked state removes the container from
        // the layout rather than leaving blank space.
        this.container.setVisibility(checked ? 0 : 8);
    }
}
