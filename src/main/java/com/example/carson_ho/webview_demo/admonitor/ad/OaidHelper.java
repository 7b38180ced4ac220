package com.example.carson_ho.webview_demo.admonitor.ad;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Gets the device's OAID through the MSA OAID SDK and hands it on, "" where the device gives none.
 */
public class OaidHelper implements IIdentifierListener {
    private AppIdsUpdater appIdsUpdater;

    public OaidHelper(AppIdsUpdater appIdsUpdater) {
        this.appIdsUpdater = appIdsUpdater;
    }

    /**
     * Returns the SDK's init code; the OAID arrives through OnSupport.
     */
    public int CallFromReflect(Context context) {
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        // The supplier is read only when supported, so a null supplier is fine on an unsupported
        // device.
        appIdsUpdater.OnIdsAvalid(isSupport ? supplier.getOAID() : "");
    }

    public interface AppIdsUpdater {
        void OnIdsAvalid(@NonNull String ids);
    }
}
