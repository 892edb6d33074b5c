/*
 * Copies the checked state of one checkbox into the map fragment's showLayer6 flag on each change;
 * FilterApplyListener reads it to show 3G level 2 and 4G and 5G level 3.
 */
package app.map;

import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Stores the state of the layer 6 checkbox in the map fragment.
 */
public class CheckLayer6Listener implements CompoundButton.OnCheckedChangeListener {
    private final MapFragment mapFragment;
    private final CheckBox layer6Checkbox;

    public CheckLayer6Listener(MapFragment fragment, CheckBox checkbox) {
        this.mapFragment = fragment;
        this.layer6Checkbox = checkbox;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the flag changes here; nothing is redrawn until FilterApplyListener rebuilds the
        // overlays.
        mapFragment.showLayer6 = layer6Checkbox.isChecked();
    }
}
