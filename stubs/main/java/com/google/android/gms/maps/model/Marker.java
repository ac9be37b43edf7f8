// Stand-in for the Google Maps Marker: a pin on a stand-in GoogleMap, with its position and icon.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private final LatLng position;
    private BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();

    /**
     * Made by GoogleMap.addMarker; owner is the map's marker list, which remove leaves.
     */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * For tests: the icon last set, the default pin at first.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        owner.remove(this);
    }
}
