package app.map;

import android.content.DialogInterface;

import fr.welvaro.ea_signal.R;

/**
 * Listener for the "Apply" button in the map filter dialog.
 */
public class FilterApplyListener implements DialogInterface.OnClickListener {
    private final MapFragment mapFragment;

    public FilterApplyListener(MapFragment fragment) {
        this.mapFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Remove all overlays from previous display
        MapFragment.removeOverlays(mapFragment, mapFragment.otherOverlays);
        // Every combination is removed before any is added back, so unchecked ones disappear and
        // checked ones are never added twice.
        MapFragment.removeOverlays(mapFragment, mapFragment.layer1Layer4Overlays);
        MapFragment.removeOverlays(mapFragment, mapFragment.layer1Layer6Overlays);
        MapFragment.removeOverlays(mapFragment, mapFragment.layer2Layer4Overlays);
        MapFragment.removeOverlays(mapFragment, mapFragment.layer2Layer5Overlays);
        MapFragment.removeOverlays(mapFragment, mapFragment.layer2Layer6Overlays);
        MapFragment.removeOverlays(mapFragment, mapFragment.layer3Layer4Overlays);
        MapFragment.removeOverlays(mapFragment, mapFragment.layer3Layer5Overlays);
        MapFragment.removeOverlays(mapFragment, mapFragment.layer3Layer6Overlays);

        // If not all 6 checkboxes are checked, reset the refresh button
        if ((mapFragment.showLayer1 == true) && (mapFragment.showLayer2 == true) && (mapFragment.showLayer3 == true) &&
                (mapFragment.showLayer4 == true) && (mapFragment.showLayer5 == true) && (mapFragment.showLayer6 == true)) {
            // All six layers shown: the refresh button is not reset and refreshSpinning is
            // cleared.
            mapFragment.refreshSpinning = false;
        } else {
            mapFragment.resetRefreshButton();
            mapFragment.refreshSpinning = true;
        }

        // count holds only the points added below, so it matches what the map now shows.
        int count = 0;
        // A combination appears only when both its layer from 1 to 3 and its layer from 4 to 6 are
        // checked; layer 1 has no layer 5 list.
        if (mapFragment.showLayer1) {
            if (mapFragment.showLayer4) {
                MapFragment.addOverlays(mapFragment, mapFragment.layer1Layer4Overlays);
                count = count + mapFragment.layer1Layer4Overlays.size();
            }
            if (mapFragment.showLayer6) {
                MapFragment.addOverlays(mapFragment, mapFragment.layer1Layer6Overlays);
                count = count + mapFragment.layer1Layer6Overlays.size();
            }
        }
        if (mapFragment.showLayer2) {
            if (mapFragment.showLayer4) {
                MapFragment.addOverlays(mapFragment, mapFragment.layer2Layer4Overlays);
                count = count + mapFragment.layer2Layer4Overlays.size();
            }
            if (mapFragment.showLayer5) {
                MapFragment.addOverlays(mapFragment, mapFragment.layer2Layer5Overlays);
                count = count + mapFragment.layer2Layer5Overlays.size();
            }
            if (mapFragment.showLayer6) {
                MapFragment.addOverlays(mapFragment, mapFragment.layer2Layer6Overlays);
                count = count + mapFragment.layer2Layer6Overlays.size();
            }
        }

        if (mapFragment.showLayer3) {
            if (mapFragment.showLayer4) {
                MapFragment.addOverlays(mapFragment, mapFragment.layer3Layer4Overlays);
                count = count + mapFragment.layer3Layer4Overlays.size();
            }
            if (mapFragment.showLayer5) {
                MapFragment.addOverlays(mapFragment, mapFragment.layer3Layer5Overlays);
                count = count + mapFragment.layer3Layer5Overlays.size();
            }
            if (mapFragment.showLayer6) {
                MapFragment.addOverlays(mapFragment, mapFragment.layer3Layer6Overlays);
                count = count + mapFragment.layer3Layer6Overlays.size();
            }
        }

        // Example: two checked lists of 12 and 30 overlays give a count of 42.
        mapFragment.resultText.setText(count + " " + mapFragment.u().getString(R.string.acy_carte_points));

        // cancel rather than dismiss, so any cancel listener on the dialog also runs.
        dialog.cancel();
    }
}
