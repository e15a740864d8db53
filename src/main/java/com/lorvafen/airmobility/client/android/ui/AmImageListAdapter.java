/*
 * Shows thumbnails in a list or grid, one per String[] record whose first entry is a numeric id
 * and whose second names a file in the activity's private storage. getView decodes that file at
 * reduced size into a 100dp square, centre-cropped ImageView, reusing recycled views.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.utils.Utils;

import java.io.FileInputStream;
import java.util.List;

//---------------------------------------------------------------------------------------
public class AmImageListAdapter extends BaseAdapter {

  public AmImageListAdapter(AndroidAirMobilityForm form, List list)
  {
	  m_form = form;
      m_list = list;
      // inSampleSize 4 decodes at a quarter of the width and height, so a 4000x3000 photo loads as
      // 1000x750, a sixteenth of the pixels.
      m_opts.inSampleSize = 4;
  }

  //---------------------------------------------------------------------------------------
  @Override
  public int getCount()
  {
      return (m_list == null)
              ? 0
              : m_list.size();
  }

  //---------------------------------------------------------------------------------------
  @Override
  public Object getItem(int position)
  {
      // Returns the position itself rather than the record.
      return (position);
  }

  //---------------------------------------------------------------------------------------
  @Override
  public long getItemId(int position)
  {
      String[] rec = m_list.get(position);
          
      // The id is parsed from rec[0]; a non-numeric value throws NumberFormatException.
      return (Integer.parseInt(rec[0]));
  }

  //---------------------------------------------------------------------------------------
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ImageView imageView;
    if (convertView == null)
    {  
      	// New views get a fixed 100dp square size; recycled views keep the size they already have.
      	imageView = new ImageView(m_form.getContext());
        imageView.setLayoutParams(new AbsListView.LayoutParams(Utils.dpToPx(100), Utils.dpToPx(100)));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(0, 0, 0, 0);
    }
    else
    {
      imageView = (ImageView) convertView;  
    } 

        // Any failure to open or decode is printed and leaves the view as it was (empty when new).
        try
        {
        	// Construct key and retrieve image from file system
        	
        	String[] rec = m_list.get(position);
        	// openFileInput resolves rec[1] against the app's private files directory, so it must
        	// be a plain file name without path separators.
        	FileInputStream fis = m_form.getActivity().openFileInput(rec[1]);
          	        	
        	Bitmap b = BitmapFactory.decodeStream(fis, null, m_opts);
        	
            imageView.setImageBitmap(b);    
        }
        catch (Throwable  t)
        {
        	t.printStackTrace();
        }
 
    return imageView;
  }

    private List<String[]> m_list;
    private AndroidAirMobilityForm m_form;
	private BitmapFactory.Options m_opts = new BitmapFactory.Options();
}

//---------------------------------------------------------------------------------------
