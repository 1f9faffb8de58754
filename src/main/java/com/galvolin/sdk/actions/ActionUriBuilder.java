package com.galvolin.sdk.actions;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galvolin.sdk.ServiceSettings;

/**
 * <code>ActionUriBuilder</code>
 */
public class ActionUriBuilder {

    /**
     * Build the Action URI.
     * @param context ApplicationContext
     * @param actionId Action id
     * @return Built Action URI
     */
    public static @Nullable Uri build(@NonNull Context context, @NonNull String actionId) {
        // The subdomain comes from the stored service settings, so the scheme follows whichever
        // account is configured for this context.
        ServiceSettings serviceSettings = ServiceSettings.load(context);
        return ActionUriBuilder.build(serviceSettings.subdomain, actionId);
    }

    /**
     * Build the Action URI.
     * @param subdomain User subdomain
     * @param actionId Action id
     * @return Built Action URI
     */
    public static @NonNull Uri build(@NonNull String subdomain, @NonNull String actionId) {
        return Uri.parse("galvolin-" + subdomain + "://action/" + actionId);
    }

}
