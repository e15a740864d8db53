package com.lorvafen.airmobility.client.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.form.AirMobilityFormCommands;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ExploreTest extends FormTestCase
{
	void shot(String name) throws Exception
	{
		View v = m_activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try(FileOutputStream out = new FileOutputStream(new File("target", name + ".png")))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void explore() throws Exception
	{
		MainActivity main = home();
		openForm(main, "Field Check");
		type(1, "Ann Lee"); type(3, "555");
		m_activity.getForm().showGroup(1); type(8, "12");
		m_activity.getForm().showGroup(2); field(16).setValue("good");
		m_activity.getForm().showGroup(4); tap(view(27).findViewById(com.lorvafen.airmobility.client.R.id.am_datetime_timer_image));
		m_activity.getForm().executeCommand(AirMobilityFormCommands.FORM_COMMAND_VERIFY);
		waitFor(() -> true);
		shot("review");
		firstOf(m_activity.findViewById(com.lorvafen.airmobility.client.R.id.xml_layout).getRootView(), android.widget.ScrollView.class);
		((android.widget.ScrollView) m_activity.findViewById(com.lorvafen.airmobility.client.R.id.xml_layout).getParent()).scrollTo(0, 5000);
		waitFor(() -> true);
		shot("review2");
	}
}
