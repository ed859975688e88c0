/*
 * Asks a JSON-RPC server whether a newer database exists, sending the locally stored timestamp,
 * and returns the server's HasUpdate. All protocol and JSON failures become ParseException.
 */
package com.fenvebex.dohanybolt.kereso.database;

import android.util.Log;

import com.zalvivan.corelibrary.jsonrpc.JsonRpcConnector;
import com.zalvivan.corelibrary.jsonrpc.JsonRpcException;
import com.fenvebex.dohanybolt.kereso.bo.HasUpdate;
import com.fenvebex.dohanybolt.kereso.data.ShopFilterStore;
import com.fenvebex.dohanybolt.kereso.error.ParseException;

import java.io.IOException;
import java.net.URI;

import org.json.JSONException;

public final class UpdateChecker {

    /**
     * A null response is treated as malformed and also raises ParseException. IOException from the
     * connector passes through unchanged.
     */
    public static HasUpdate checkForUpdate(URI uri, int databaseVersion) throws ParseException, IOException {
        try {
            JsonRpcConnector connector = new JsonRpcConnector(uri, "hasupdate");
            connector.setParameter("timestamp", ShopFilterStore.getDatabaseTimestamp());
            // Connections to servers with untrusted certificates are not allowed, and connect and
            // socket reads each time out after 10 seconds.
            connector.setAllowNotTrustedServerCertificate(false);
            connector.setConnectionTimeoutInMilis(10000);
            connector.setSocketTimeOutInMilis(10000);

            HasUpdate result = connector.execute(HasUpdate.class);
            if (result != null) {
                // Logs the returned download URL under the "Trafik" tag.
                Log.d("Trafik", result.url);
                return result;
            } else
                throw new ParseException("Bad response");
        } catch (JsonRpcException e) {
            throw new ParseException(e);
        } catch (JSONException e) {
            throw new ParseException(e);
        }
    }
}
