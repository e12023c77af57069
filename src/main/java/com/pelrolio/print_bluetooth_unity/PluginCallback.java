package com.pelrolio.print_bluetooth_unity;

/** What the plug-in tells Unity, which hands in an AndroidJavaProxy. */
public interface PluginCallback {
    void OnDeviceFound();
    void OnConnected(String name, String address);
    void OnDoneSearching();
    void OnStartDisconnect();
    void OnDisconnect();
    void OnNotFoundAnyDevice();
    void OnGetListDeviceSuccess(String listDevice);
    void OnBluetoothNotOpen();
    void OnCanNotConnectDevice();
}
