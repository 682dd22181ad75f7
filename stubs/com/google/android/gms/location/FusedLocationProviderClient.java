// Stand-in for play-services-location: locations come from Android's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

    private final Context context;
    private final LocationManager gestor;

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.gestor = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix that any provider still holds, or null. */
    public Task<Location> getLastLocation() {
        Location ultima = null;
        try {
            for (String proveedor : gestor.getProviders(true)) {
                Location l = gestor.getLastKnownLocation(proveedor);
                if (l != null && (ultima == null || l.getTime() > ultima.getTime())) ultima = l;
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(ultima);
    }

    /** A fresh fix from GPS (the network where GPS is off); null when none comes. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        TaskCompletionSource<Location> resultado = new TaskCompletionSource<>();
        // priority and cancellationToken are ignored in this stub. The Play services client uses
        // the priority to choose accuracy and honours the token.
        String proveedor = gestor.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            LocationManagerCompat.getCurrentLocation(gestor, proveedor, (CancellationSignal) null,
                    ContextCompat.getMainExecutor(context), resultado::trySetResult);
        } catch (SecurityException e) {
            resultado.trySetException(e);
        }
        return resultado.getTask();
    }
}
