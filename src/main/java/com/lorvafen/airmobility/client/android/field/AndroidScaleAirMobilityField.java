/*
 * Shows a scale field as a slider with optional end and middle labels, a percentage readout and a
 * display message, built on the first getView call and cached until exitForm. The field's value is
 * the slider position as a whole number. User moves call fieldChanged and then the form's
 * updateAllFields with this field. setRoomToAdjust can cap how far right the slider may go
 * relative to its current position, and onProgressChanged snaps it back to that cap.
 */
package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.ScaleAirMobilityField;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

public class AndroidScaleAirMobilityField extends ScaleAirMobilityField implements AndroidAirMobilityField, SeekBar.OnSeekBarChangeListener {
    protected View m_layout;
    private TextView percentageText;
    private AppCompatSeekBar seekBar;

    /**
     * Defaults to Integer.MAX_VALUE so progress is effectively unbounded until setRoomToAdjust is
     * called.
     */
    private int slideLimit = Integer.MAX_VALUE;

    public AndroidScaleAirMobilityField(long formId, long fieldId, String name, boolean isRequired, String sPrompt) {
        super(formId,fieldId,name, isRequired, sPrompt);
    }

    /**
     * After initalize and before exitForm are the only times that we can safely pull in view objects
     */
    @Override
    public synchronized View getView() {
        if (m_layout == null) {            
            AmControlContainer cc = ((AndroidAirMobilityForm) m_form).createControlContainer();
            m_layout = cc;
            cc.setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), R.layout.am_scale);

            TextView textView = (TextView) m_layout.findViewById(R.id.label);
            if (StringUtils.isEmpty(m_sPrompt)) {
                cc.hidePrompt();
            }
            textView.setText(Utils.configurePrompt(m_sPrompt));
            TextView displayMsg = (TextView) m_layout.findViewById(R.id.display_message);
            percentageText = (TextView) m_layout.findViewById(R.id.percentage_text);
            LinearLayout labelArea = (LinearLayout) m_layout.findViewById(R.id.label_area);

            TextView scaleLeft = (TextView) m_layout.findViewById(R.id.scale_left);
            TextView scaleMiddle = (TextView) m_layout.findViewById(R.id.scale_middle);
            TextView scaleRight = (TextView) m_layout.findViewById(R.id.scale_right);
            seekBar = (AppCompatSeekBar) m_layout.findViewById(R.id.slider);
            
            if (labelArea != null && scaleLeft != null && scaleMiddle != null && scaleRight != null) {
                scaleLeft.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                scaleMiddle.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                scaleRight.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                if (labels != null && labels.length > 0) {
                    labelArea.setVisibility(View.VISIBLE);
                    // Labels map to positions by count. One label goes in the middle. Two labels
                    // go left and right, leaving the middle blank. Three or more use the first
                    // three as left, middle and right.
                    scaleLeft.setText(labels.length == 1 ? "" : labels[0]);
                    scaleMiddle.setText(labels.length == 1 ? labels[0] : (labels.length == 2 ? "" : labels[1]));
                    scaleRight.setText(labels.length == 1 ? "" : (labels.length == 2 ? labels[1] : labels[2]));
                } else {
                    labelArea.setVisibility(View.GONE);
                }
            }
            if (percentageText != null) {
                percentageText.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                percentageText.setVisibility(showPercent ? View.VISIBLE : View.GONE);
            }
            
            if (displayMsg != null) {
                displayMsg.setVisibility(StringUtils.isEmpty(m_sDisplayMessage) ? View.GONE : View.VISIBLE);
                if (m_sDisplayMessage != null) {
                    displayMsg.setText(m_sDisplayMessage);
                }
                displayMsg.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
            }
            
            if (seekBar != null) {
                // The slider has steps positions numbered 0 to steps - 1; for example, 5 steps
                // give 0 to 4. With 1 step or fewer the maximum is 1, which also keeps the
                // percentage division from dividing by zero.
                seekBar.setMax(steps > 1 ? steps - 1 : 1);
                seekBar.setOnSeekBarChangeListener(this);
            }
            
            // Sets the initial percentage text from the slider's starting position.
            updatePercentage();
        }
        return m_layout;
    }
    
    /**
     * How much room the slide control can move to the right of its current position. If it goes any
     * further then the handle will be clipped at that limit
     */
    public void setRoomToAdjust(int room) {
        if (seekBar != null) {
            // The limit is absolute: progress 2 with room 3 gives a limit of 5. If the view is not
            // built yet, the call is ignored.
            slideLimit = seekBar.getProgress() + room;
        }
    }
    
    private void updatePercentage() {
        if (percentageText != null && seekBar != null) {
            // Integer division truncates, so progress 1 with max 3 shows 33%.
            String percentage = String.valueOf(seekBar.getProgress() * 100 / seekBar.getMax()) + "%";
            percentageText.setText(percentage);    
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progress > slideLimit) {
            // Snapping back calls this listener again from setProgress with fromUser false, which
            // updates the percentage without notifying the form a second time.
            seekBar.setProgress(slideLimit);
        }
        updatePercentage();
        // Only user drags mark the field changed and refresh the other fields; programmatic
        // setValue does not.
        if (fromUser) {
            fieldChanged();
            ((AndroidAirMobilityForm) m_form).updateAllFields(this);   
        }
    }

    public void restoreState(Bundle map) { }
    public void saveState(Bundle map) { }
    
    @Override // complete unused
    public void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override // complete unused
    public void onStopTrackingTouch(SeekBar seekBar) {
        
    }

    @Override // from AirMobilityField
    public void exitForm() {
        super.exitForm();
        m_layout = null;
    }

    @Override // from AirMobilityField and AndroidAirMobilityField
    public String getValue() {
        String value = "";
        // The view is not built here, so an empty string is returned until getView has run.
        if (seekBar != null) {
            value = String.valueOf(seekBar.getProgress());
        }
        return ((StringUtils.isEmpty(value)) ? "" : value.trim());
    }

    @Override // from AirMobilityField
    public void launchForm() {
        super.launchForm();
        getView();
    }
    
   @Override // from AirMobilityField
   public void setValue(String sValue) {
       if (seekBar != null) {
           // The string is parsed with LongUtils.tryParseLong, passing 0 as the fallback, and cast
           // to int. The slider itself keeps the progress within its 0 to max range.
           int progress = (int) LongUtils.tryParseLong(sValue, 0);
           seekBar.setProgress(progress);
       }
   }
}
