/*
 * Launches the Capacitor bridge activity with GwPlugin registered.
 */
package ir.tordevik.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must precede super.onCreate, which builds the bridge from plugins already registered.
    registerPlugin(GwPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
