// Stand-in for the device's per-network resolver: Robolectric's Network.getAllByName calls an
// Android-only InetAddress method, so names resolve through the JVM here (its hosts-file setting
// applies). Installed through robolectric.properties.
package stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class DeviceNetwork : ShadowNetwork() {
  @Implementation
  protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
