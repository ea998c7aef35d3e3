/*
 * Robolectric test of ServiceOaidSource over a fake bound identifier service. A minimal subclass
 * supplies the component intent and UodisResultParser, a local Binder plays the service, and the
 * shadow application hands that binder out on bind. A non-empty id comes back as the oaid; an
 * empty id yields a null result.
 */
package app.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceOaidSourceTest {

    /**
     * The component the test source binds to, which the shadow application maps to the fake
     * binder.
     */
    private static final ComponentName SERVICE = new ComponentName("com.uodis.opendevice", "OpenDeviceIdentifierService");

    /** A service source as a vendor's would be written: an intent to the service and the UODIS parser. */
    private static final class UodisSource extends ServiceOaidSource {
        UodisSource() {
            super("com.uodis.opendevice");
        }

        @Override
        public Intent createIntent(Context context) {
            return new Intent().setComponent(SERVICE);
        }

        @Override
        public ServiceConnector.Converter createConverter() {
            return new UodisResultParser();
        }
    }

    /** The device's identifier service: transaction 1 answers the id, 2 the limit flag. */
    private static OaidSource.Result oaidFromServiceAnswering(String id) {
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface rejects the call unless the caller wrote
                // UodisIdService.DESCRIPTOR as the interface token, so the client's parcel header
                // is checked too.
                data.enforceInterface(UodisIdService.DESCRIPTOR);
                // The reply begins with the no-exception header that AIDL-style readers expect
                // before the payload.
                reply.writeNoException();
                // Code 1 answers with the id string; any other code answers with the int 1 as the
                // limit flag.
                if (code == 1) reply.writeString(id);
                else reply.writeInt(1);
                return true;
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service);
        // The binder is delivered inside bindService itself rather than later on the looper, so
        // getOaid sees the connection within the same call.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        return new UodisSource().getOaid(app);
    }

    @Test
    public void theUodisServiceGivesItsIdAndAnEmptyIdGivesNone() {
        assertEquals("a1b2c3d4-oaid", oaidFromServiceAnswering("a1b2c3d4-oaid").oaid);
        // An empty id from the service must produce no result at all, not a result with an empty
        // oaid.
        assertNull(oaidFromServiceAnswering(""));
    }
}
