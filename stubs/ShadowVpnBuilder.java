// TUN device stand-in: a Robolectric shadow of VpnService.Builder. Robolectric has no TUN device, so the
// builder's address, route and app settings are taken as given and establish() hands out a read-write
// descriptor on a new temp file. Registered with shadows= in src/test/resources/robolectric.properties.
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject private VpnService.Builder real;

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return real; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return real; }
    @Implementation protected VpnService.Builder addDisallowedApplication(String pkg) { return real; }
    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
