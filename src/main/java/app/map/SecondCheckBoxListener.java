/*
 * Copies the state of a map layer checkbox into MapFragment.showLayer2 whenever that box changes.
 */
package app.map;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SecondCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
    public final MapFragment owner;
    public final CheckBox checkBox;

    public SecondCheckBoxListener(MapFragment owner, CheckBox checkBox) {
        this.owner = owner;
        this.checkBox = checkBox;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Reads the stored checkBox rather than the b argument, so the flag follows that box's
        // state.
        owner.showLayer2 = checkBox.isChecked();
    }
}
