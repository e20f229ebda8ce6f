/*
 * Starts the app's Capacitor bridge activity with FamilyPlusPlugin registered, so the web layer
 * can call the plugin as soon as the bridge exists.
 */
package id.fenvilor.familyplus;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import id.fenvilor.familyplus.notif.FamilyPlusPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is created in super.onCreate.
        registerPlugin(FamilyPlusPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
