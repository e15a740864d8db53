package com.lorvafen.airmobility.client.android.background;

import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.CheckInActivity;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.acra.ACRA;

/**
 * Loads the check-in file into the handler's maps. The file has three groups (chains, stores,
 * employees), each starting with a header line and ending at an empty line.
 */
public class StartCheckInRunnable implements Runnable {
	private CheckInActivity m_Activity;
	private StartCheckInHandler m_Handler;
	public boolean CodeScanningAvailable = false;
	public String m_taskId;

	public StartCheckInRunnable(CheckInActivity activity, StartCheckInHandler handler, String taskId) {
		m_Activity = activity;
		m_Handler = handler;
		m_taskId = taskId;
	}

	@Override
	public void run() {
		try {
			// Attempt to refresh data from server every time Check In is started.
			File fileCheckInData = new File(m_Activity.getFilesDir(), "event_checkin_data.csv");
			boolean exists = fileCheckInData.isFile();
			boolean connected = AndroidServerUtils.testConnectionToServer(CustomApplication.getAmApplication().getServerUrl(true));
			if (connected) {
				// Code scanning is offered only when the server answered the connection test.
				CodeScanningAvailable = true;
				try {
					AndroidServerUtils.retrieveEventData(null, m_taskId);
				} catch (Exception ex) {
					// Ignore this error, and use existing data if available.
				}
				// Checked again because the retrieval may have just written the file. Being
				// offline with no file ends the run at once with failure.
				exists = fileCheckInData.isFile();
			} else if (!exists) {
				m_Handler.end(false, "No network no event data");
				return;
			}
	
			// Read the Check In data from storage.
			CheckInActivity.RetailChain chain = new CheckInActivity.RetailChain();
			FileInputStream is = null;
			BufferedReader reader = null;
			try {
				is = m_Activity.openFileInput("event_checkin_data.csv");
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			} catch (Exception ex) { /* ignored */ }
			if (reader == null) {
				m_Handler.end(false, "Exception Error");
				return;
			}
	
			boolean firstLine = true;

			// The first record group contains chains...
			while (true) {
				String line = null;
				// A read error leaves line null, which ends the group just like an empty line.
				try { line = reader.readLine(); } catch (Exception ex) { /* ignore */ }
	
				// The first record in each group is the header, so skip it.
				if (firstLine) {
					firstLine = false;
					// The first line read in each group is always dropped as its header. The empty
					// line that closed the previous group was already consumed by the break.
					continue;
				}
				if (StringUtils.isEmpty(line)) { break; }
	
				// Each line will be in the format 'ChainId,ChainName'.  Commas inside
				// names are escaped so that commas can delimit the items in the line.
				String[] parts = line.replaceAll("\\\\,", "\07").split(",");
				// Lines with the wrong field count are skipped. Because split drops trailing empty
				// fields, a line with an empty last field is skipped too.
				if (parts.length != 2) { continue; }
				chain = new CheckInActivity.RetailChain();
				chain.Id = 0L;
				// An unparseable id becomes 0. A repeated id replaces the earlier entry in the
				// map.
				chain.Id = LongUtils.tryParseLong(parts[0], 0L);
				chain.Name = parts[1].replace("\07", ",");
				m_Handler.ChainsById.put(chain.Id, chain);
			}
	
			// The second record group contains stores...
			firstLine = true;
			while (true) {
				String line = null;
				try { line = reader.readLine(); } catch (Exception ex) { /* ignore */ }
	
				// The first record in each group is the header, so skip it.
				if (firstLine) {
					firstLine = false;
					continue;
				}
				if (StringUtils.isEmpty(line)) { break; }
	
				// Each line will be in the format 'StoreId,ChainId,StoreName'.
				// Commas inside names are escaped so that commas can delimit the
				// items in the line.
				String[] parts = line.replaceAll("\\\\,", "\07").split(",");
				if (parts.length != 3) { continue; }
				CheckInActivity.RetailStore store = new CheckInActivity.RetailStore();
				store.Id = 0L;
				store.ChainId = 0L;
				store.Id = LongUtils.tryParseLong(parts[0], 0L);
				store.ChainId = LongUtils.tryParseLong(parts[1], 0L);
				store.Name = parts[2].replace("\07", ",");
				m_Handler.StoresById.put(store.Id, store);
			}
	
			// The third record group contains employees...
			firstLine = true;
			while (true) {
				String line = null;
				try { line = reader.readLine(); } catch (Exception ex) { /* ignore */ }
	
				// The first record in each group is the header, so skip it.
				if (firstLine) {
					firstLine = false;
					continue;
				}
				if (StringUtils.isEmpty(line)) { break; }
	
				// Each line will be in the format 'EmployeeId,StoreId,EzToken,EmployeeName'.
				// Commas inside names are escaped so that commas can delimit the
				// items in the line.
				String[] parts = line.replaceAll("\\\\,", "\07").split(",");
				if (parts.length != 4) { continue; }
				CheckInActivity.Employee employee = new CheckInActivity.Employee();
				employee.Id = "";
				employee.StoreId = 0L;
				employee.EzToken = 0L;
				// Employee ids stay strings and are only trimmed, not parsed.
				employee.Id = parts[0].trim();
				employee.StoreId = LongUtils.tryParseLong(parts[1], 0L);
				employee.EzToken = LongUtils.tryParseLong(parts[2], 0L);
				employee.Name = parts[3].replace("\07", ",");
				m_Handler.Employees.put(employee.Id, employee);
			}
	
			// Handle completion.
			m_Handler.end(true, "");
		} catch (Throwable ex) {
			// The exception goes to ACRA without showing a crash, and the handler gets a generic
			// message.
			ACRA.getErrorReporter().handleSilentException(ex);
			ex.printStackTrace();
			m_Handler.end(false, "Exception Error");
		}
	}
}
