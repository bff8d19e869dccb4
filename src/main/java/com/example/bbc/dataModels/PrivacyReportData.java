/*
 * Bundles a signature bitmap with a contact and the current store and user from Settings.Instance;
 * construction throws if the stored userId is not UUID text.
 */
package com.example.bbc.dataModels;

import android.graphics.Bitmap;

import com.example.bbc.modules.Settings;

import java.util.UUID;

public class PrivacyReportData {
    public int StoreId;
    public UUID UserId;
    public UUID ContactId;
    public Bitmap Signature;

    public PrivacyReportData(UUID contactId, Bitmap bitmap) {
        StoreId = Settings.Instance.storeId;
        UserId = UUID.fromString(Settings.Instance.userId);
        ContactId = contactId;
        Signature = bitmap;
    }
}
