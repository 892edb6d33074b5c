/*
 * Copies the checked state of one checkbox into the map fragment's showLayer4 flag on each change;
 * FilterApplyListener reads it to show the level 1 group of 3G, 4G and 5G markers.
 */
package app.map;

import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Stores the state of the layer 4 checkbox in the map fragment.
 */
public class CheckLayer4Listener implements CompoundButton.OnCheckedChangeListener {
    private final MapFragment mapFragment;
    private final CheckBox layer4Checkbox;

    public CheckLayer4Listener(MapFragment fragment, CheckBox checkbox) {
        this.mapFragment = fragment;
        this.layer4Checkbox = checkbox;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the flag changes here; nothing is redrawn until FilterApplyListener rebuilds the
        // overlays.
        mapFragment.showLayer4 = layer4Checkbox.isChecked();
    }
}
