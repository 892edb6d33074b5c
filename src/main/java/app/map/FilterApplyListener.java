/*
 * Rebuilds the map's marker overlays from the six layer flags when the filter dialog is confirmed.
 * It first removes the unknown group and all eight level groups. It then re-adds each group whose
 * technology flag and level flag are both set: layers 1 to 3 select 3G, 4G and 5G, and layers 4 to
 * 6 select levels. The sizes of the re-added groups are summed into the point count label.
 */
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
        mapFragment.removeOverlays(mapFragment.unknownMarkers);
        mapFragment.removeOverlays(mapFragment.markers3gLevel1);
        mapFragment.removeOverlays(mapFragment.markers3gLevel2);
        mapFragment.removeOverlays(mapFragment.markers4gLevel1);
        mapFragment.removeOverlays(mapFragment.markers4gLevel2);
        mapFragment.removeOverlays(mapFragment.markers4gLevel3);
        mapFragment.removeOverlays(mapFragment.markers5gLevel1);
        mapFragment.removeOverlays(mapFragment.markers5gLevel2);
        mapFragment.removeOverlays(mapFragment.markers5gLevel3);

        // If not all 6 checkboxes are checked, reset the refresh button
        if ((mapFragment.showLayer1 == true) && (mapFragment.showLayer2 == true) && (mapFragment.showLayer3 == true) &&
                (mapFragment.showLayer4 == true) && (mapFragment.showLayer5 == true) && (mapFragment.showLayer6 == true)) {
            mapFragment.refreshSpinning = false;
        } else {
            mapFragment.resetRefreshButton();
            // Besides the refresh button, refreshSpinning true marks a partial filter, and the
            // test below uses it to hold back unknownMarkers.
            mapFragment.refreshSpinning = true;
        }

        // count sums only the groups re-added. For example, with 4G and layers 4 and 5 checked,
        // count is the size of markers4gLevel1 plus markers4gLevel2.
        int count = 0;
        // As after a load, markers of unknown type or band come back only with all six layers.
        if (!mapFragment.refreshSpinning) {
            mapFragment.addOverlays(mapFragment.unknownMarkers);
            count = count + mapFragment.unknownMarkers.size();
        }
        if (mapFragment.showLayer1) {
            // 3G has only two level groups: level 1 follows layer 4 and level 2 follows layer 6.
            // So layer 5 alone shows no 3G markers.
            if (mapFragment.showLayer4) {
                mapFragment.addOverlays(mapFragment.markers3gLevel1);
                count = count + mapFragment.markers3gLevel1.size();
            }
            if (mapFragment.showLayer6) {
                mapFragment.addOverlays(mapFragment.markers3gLevel2);
                count = count + mapFragment.markers3gLevel2.size();
            }
        }
        if (mapFragment.showLayer2) {
            // For 4G and 5G, layers 4, 5 and 6 map to levels 1, 2 and 3.
            if (mapFragment.showLayer4) {
                mapFragment.addOverlays(mapFragment.markers4gLevel1);
                count = count + mapFragment.markers4gLevel1.size();
            }
            if (mapFragment.showLayer5) {
                mapFragment.addOverlays(mapFragment.markers4gLevel2);
                count = count + mapFragment.markers4gLevel2.size();
            }
            if (mapFragment.showLayer6) {
                mapFragment.addOverlays(mapFragment.markers4gLevel3);
                count = count + mapFragment.markers4gLevel3.size();
            }
        }

        if (mapFragment.showLayer3) {
            if (mapFragment.showLayer4) {
                mapFragment.addOverlays(mapFragment.markers5gLevel1);
                count = count + mapFragment.markers5gLevel1.size();
            }
            if (mapFragment.showLayer5) {
                mapFragment.addOverlays(mapFragment.markers5gLevel2);
                count = count + mapFragment.markers5gLevel2.size();
            }
            if (mapFragment.showLayer6) {
                mapFragment.addOverlays(mapFragment.markers5gLevel3);
                count = count + mapFragment.markers5gLevel3.size();
            }
        }

        // With every flag cleared, nothing is re-added and the label reads "0" plus the points
        // text.
        mapFragment.resultText.setText(count + " " + mapFragment.getResources().getString(R.string.acy_carte_points));

        // Unlike dismiss, cancel also fires any cancel listener set on the dialog.
        dialog.cancel();
    }
}
