/*
 * Lets the user pick a location in a map dialog. Once the embedded map is ready, it asks for the
 * device's last known location, marks it and zooms in. The set-place button copies the last fix
 * into Preferences.lat and lng, reset writes -1 to both, and the floating button fetches the
 * location again.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MapFragment extends DialogFragment {
    private static final int LOCATION_REQUEST_CODE = 101;

    private GoogleMap mMap = null;
    /**
     * The last fix received; set-place copies it, and it stays null until one arrives.
     */
    private Location currentLocation;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View alertDialogLayout = requireActivity().getLayoutInflater().inflate(R.layout.popup_maps, null);

        builder.setView(alertDialogLayout);

        // Looked up by id through the fragment manager; drawing waits for getMapAsync.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            setCurrentPlace(googleMap);
        });

        Button buttonSetPlace = alertDialogLayout.findViewById(R.id.buttonSetPlace);

        // Without a fix, the stored place stays as it was, and the dialog closes anyway.
        buttonSetPlace.setOnClickListener((v) -> {
            if (currentLocation != null) {
                Preferences.lat = currentLocation.getLatitude();
                Preferences.lng = currentLocation.getLongitude();
            }
            getDialog().cancel();
        });

        Button reset = alertDialogLayout.findViewById(R.id.buttonReset);

        reset.setOnClickListener((v) -> {
            Preferences.lat = -1;
            Preferences.lng = -1;

            getDialog().cancel();
        });

        FloatingActionButton fab = alertDialogLayout.findViewById(R.id.updateButton);

        // Fetches again; before the map is ready, mMap is null and only the fix is kept.
        fab.setOnClickListener((v) -> setCurrentPlace(mMap));

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed here so the map fragment with this id does not outlive the dialog's view.
        SupportMapFragment fragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (fragment != null) {
            // The view also goes when the activity is closed or recreated, after its state is saved.
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Needs fine or coarse permission; with neither, it asks for fine location and returns,
     * leaving the map and the fix unchanged.
     */
    private void setCurrentPlace(final GoogleMap googleMap) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);

            return;
        }

        FusedLocationProviderClient locationProvider =
                LocationServices.getFusedLocationProviderClient(getActivity());

        // getLastLocation may deliver null, which shows an error toast instead of a marker.
        locationProvider.getLastLocation().addOnSuccessListener(location -> {
            // The dialog may be gone by the time the location arrives.
            if (!isAdded()) return;
            if (location != null) {
                currentLocation = location;

                LatLng myPosition = new LatLng(location.getLatitude(), location.getLongitude());

                // With no map yet, the fix is still stored, so set-place works before the map
                // draws.
                if (mMap == null) return;

                // One marker: the place found last.
                googleMap.clear();
                googleMap.addMarker(new MarkerOptions().position(myPosition).title(getString(R.string.place)));
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(myPosition));
                // The second animation replaces the first, ending centred on the place at zoom
                // level 13.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 13));
            } else {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
