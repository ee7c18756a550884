// Stand-in for the device's network: Robolectric's Network.getAllByName calls an Android-only
// InetAddress method, so names resolve through the JVM here (its hosts-file setting applies); the
// shadow is named in robolectric.properties. install() gives the active (cellular) network the
// internet capability that a connected phone's network has.
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@Implements(Network::class)
class DeviceNetwork : ShadowNetwork() {
  @Implementation
  protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

  companion object {
    fun install(context: Context) {
      val manager = context.getSystemService(ConnectivityManager::class.java)!!
      val capabilities = ShadowNetworkCapabilities.newInstance()
      shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
  }
}
