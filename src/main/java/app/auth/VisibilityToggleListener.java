/*
 * Shows the container while the compound button is checked and hides it when the button is
 * unchecked. GONE also takes the container out of the layout, so the space it used closes up.
 */
package app.auth;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public final class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final LinearLayout container;

    public VisibilityToggleListener(LinearLayout linearLayout) {
        this.container = linearLayout;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        this.container.setVisibility(checked ? View.VISIBLE : View.GONE);
    }
}
