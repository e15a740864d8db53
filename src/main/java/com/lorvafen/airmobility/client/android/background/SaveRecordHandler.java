/*
 * Reports on a form's background save and acts on its result. The base BackgroundHandler is built
 * from the form's activity, its title and a "saving" text. A failed save shows a submission error
 * dialog with a single OK command. An exit message finishes the form on the UI thread, clears its
 * saved record and starts the outbox service unless manual submissions are turned on.
 */
package com.lorvafen.airmobility.client.android.background;

import android.os.Message;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.form.AirMobilityCommand;
import com.lorvafen.airmobility.client.form.AirMobilityFormCommands;

import org.acra.ACRA;

public class SaveRecordHandler extends BackgroundHandler {
    /**
     * This code is matched against msg.arg1, not msg.what.
     */
    protected static final int EXIT_FORM_MESSAGE = 100;
    private AndroidAirMobilityForm m_saveForm;

    public SaveRecordHandler(AndroidAirMobilityForm saveForm) {
        super(
                saveForm.getActivity(),
                saveForm.getTitle(),
                CustomApplication.getAppContext().getString(R.string.saving)
        );
        m_saveForm = saveForm;
    }

    /**
     * The base handler runs first, and the error dialog is added only when the result is false.
     */
    protected void handleEnd(boolean result, final String sMessage) {
        super.handleEnd(result, sMessage);
        if (!result) {
            m_saveForm.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AirMobilityCommand[] commands = new AirMobilityCommand[1];
                    commands[0] = AirMobilityFormCommands.FORM_COMMAND_CURRENT_OK;
                    m_saveForm.displayMessage(
                            m_activity.getString(R.string.submission_error),
                            sMessage,
                            commands);
                }
            });
        }
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.arg1 == EXIT_FORM_MESSAGE) {
            m_saveForm.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The order matters: the form is finished and exited before its saved record
                    // is cleared, and a failure while clearing is reported without stopping the
                    // outbox step.
                    m_saveForm.afterSubmission();
                    m_saveForm.exit();
                    try {
                        m_saveForm.clearSavedRecord();
                    } catch (Throwable throwable) {
                        // Report this, but try to continue anyway
                        ACRA.getErrorReporter().handleSilentException(
                                new Exception(m_activity.getString(R.string.failed_to_clear), throwable));
                    }
                    // With manual submissions the outbox waits for "Submit now".
                    String manualSubmissions = CustomApplication.getAmApplication().getConfigValues().getValue("manualSubmissions");
                    // A value is treated as manual only when it equals "true" after trimming and
                    // ignoring case; a missing value starts the outbox.
                    if (manualSubmissions == null || !manualSubmissions.trim().equalsIgnoreCase("true"))
                        OutboxService.startOutboxService(m_saveForm.getContext());
                }
            });
        }
    }
}
