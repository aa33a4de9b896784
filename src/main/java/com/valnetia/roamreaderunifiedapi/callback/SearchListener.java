package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Receives the readers that a search finds, then the end of the search.
 */
public interface SearchListener {

    void onDeviceDiscovered(Device device);

    void onDiscoveryComplete();
}
