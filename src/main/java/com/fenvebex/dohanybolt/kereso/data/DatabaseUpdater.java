/*
 * Brings the local shop database up to date on one shared instance: it installs the bundled
 * database when none is present (version below zero) or when forced, then, unless forced, asks the
 * update service for a newer version and downloads it. Each IOException is rethrown wrapped in an
 * app exception that depends on the stage that failed.
 */
package com.fenvebex.dohanybolt.kereso.data;

import com.fenvebex.dohanybolt.kereso.bo.HasUpdate;
import com.fenvebex.dohanybolt.kereso.database.DatabaseManager;
import com.fenvebex.dohanybolt.kereso.database.ProgressListener;
import com.fenvebex.dohanybolt.kereso.database.UpdateChecker;
import com.fenvebex.dohanybolt.kereso.error.DataException;
import com.fenvebex.dohanybolt.kereso.error.NetworkException;
import com.fenvebex.dohanybolt.kereso.error.ParseException;

import java.io.IOException;
import java.net.URI;

public class DatabaseUpdater {
	private static DatabaseUpdater instance;

	private DatabaseUpdater() {
	}

	public static DatabaseUpdater getInstance() {
		if (instance == null) {
			instance = new DatabaseUpdater();
		}
		return instance;
	}

	public synchronized void updateDatabase(ProgressListener listener,
			boolean forceUpdate) throws NetworkException, DataException,
			ParseException {
		listener.onProgress(0);

		if (DatabaseManager.getDatabaseVersion() < 0 || forceUpdate) {
			try {
				DatabaseManager.installBundledDatabase(listener);
			} catch (IOException e) {
				throw new NetworkException(e);
			}
		}

		// A forced update ends after the bundled install and never contacts the update service.
		if (!forceUpdate) {
			HasUpdate hasUpdate;
			try {
				hasUpdate = UpdateChecker.checkForUpdate(
						URI.create("http://mobil-webservice.example/service/hasupdate2"), //$NON-NLS-1$
						DatabaseManager.getDatabaseVersion());
				com.zalvivan.corelibrary.log.DebugLog.debug("HasUpdate:" + hasUpdate); //$NON-NLS-1$
			} catch (IOException e) {
				throw new ParseException(e);
			}

			// A missing or blank URL in the reply means no newer database is offered.
			if (hasUpdate.url != null && hasUpdate.url.trim().length() > 0) {
				try {
					DatabaseManager.downloadDatabase(hasUpdate, listener);
				} catch (IOException e) {
					throw new DataException(e);
				}
			}
		}
	}

}
