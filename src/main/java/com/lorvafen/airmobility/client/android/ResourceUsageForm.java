/*
 * Android form that passes its arguments to the base form; the no-argument constructor uses the
 * shared application, id 9 and a fixed title.
 */
package com.lorvafen.airmobility.client.android;

import com.lorvafen.airmobility.client.AirMobilityApplication;

public class ResourceUsageForm extends AndroidAirMobilityForm
{
    public ResourceUsageForm(AirMobilityApplication application, long id, String title)
    {
        super(application, id, title);
    }

    public ResourceUsageForm()
    {
        super(CustomApplication.getAmApplication(), (long)9, "Resource Usage");
    }
}
