/*
 * Shows three radio groups for typeface, size and weight, each pre-checked from the settings
 * GlobalApp loads. A change in any group calls UpdateFonts. UpdateFonts previews the chosen
 * typeface on the other controls and stores the three checked ids in SharedPreferences named by
 * the app key. It then pushes the same ids to GlobalApp through Set.
 */
package com.priterex.booklib;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SettingsActivity extends MyActivity {
    View SettingsView;
    private RadioGroup FontList, SizeList, BoldList;
    GlobalApp App;

    @Override
    protected void onCreate (Bundle savedInstanceState)    {
	    super.onCreate (savedInstanceState);
	    setContentView (R.layout.settings_page);

	    FontList = (RadioGroup) findViewById (R.id.font_list);
	    SizeList = (RadioGroup) findViewById (R.id.size_list);
	    BoldList = (RadioGroup) findViewById (R.id.bold_list);
	    
	    App = getApp ();
	    // Must run before the check calls, so the groups start on the saved ids.
	    App.FillSavedSettings ();
	    FontList.check (App.CurFontId);
	    SizeList.check (App.CurSizeId);
	    BoldList.check (App.CurBoldId);
	    
	    ((RadioButton) FontList.findViewById (R.id.mitra)).setTypeface (App.MitraB);
	    ((RadioButton) FontList.findViewById (R.id.zar)).setTypeface (App.ZarB);
	    ((RadioButton) FontList.findViewById (R.id.traffic)).setTypeface (App.TrafficB);

        FontList.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener ()
        {
		    @Override
		    public void onCheckedChanged (RadioGroup group, int checkedId) { UpdateFonts (App);        }
	    });
	    
	    ((RadioButton) SizeList.findViewById (R.id.small)).setTextSize (19);
	    ((RadioButton) SizeList.findViewById (R.id.medium)).setTextSize (23);
	    ((RadioButton) SizeList.findViewById (R.id.large)).setTextSize (27);
	    SizeList.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener ()
        {
		    @Override
		    public void onCheckedChanged (RadioGroup group, int checkedId) { UpdateFonts (App);        }
	    });
	    
	    BoldList.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener ()
        {
		    @Override
		    public void onCheckedChanged (RadioGroup group, int checkedId) { UpdateFonts (App);        }
	    });
	    // Applies the initial typeface, and also writes the current ids back to preferences even
	    // when nothing changed.
	    UpdateFonts (App);
    }

    void UpdateFonts (GlobalApp GApp)
    {
        // The typeface depends on both the weight and the face selection, which is why all three
        // listeners share this method.
        Typeface TheFont = GApp.GetFont (BoldList.getCheckedRadioButtonId (), FontList.getCheckedRadioButtonId ()); 
	    ((RadioButton) SizeList.findViewById (R.id.small)).setTypeface (TheFont);
	    ((RadioButton) SizeList.findViewById (R.id.medium)).setTypeface (TheFont);
	    ((RadioButton) SizeList.findViewById (R.id.large)).setTypeface (TheFont);

	    ((RadioButton) BoldList.findViewById (R.id.regular)).setTypeface (TheFont);
	    ((RadioButton) BoldList.findViewById (R.id.bold)).setTypeface (TheFont);
	    
	    ((TextView) findViewById (R.id.font_title)).setTypeface (TheFont);
	    ((TextView) findViewById (R.id.size_title)).setTypeface (TheFont);
	    ((TextView) findViewById (R.id.bold_title)).setTypeface (TheFont);
	    ((TextView) findViewById (R.id.font_title)).setTextSize (19);
	    ((TextView) findViewById (R.id.size_title)).setTextSize (19);
	    ((TextView) findViewById (R.id.bold_title)).setTextSize (19);

	    // The stored values are the checked radio button view ids, not positions within the
	    // groups.
	    SharedPreferences preferences = getSharedPreferences (App.getAppKey (), MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit ();
		int FontId = FontList.getCheckedRadioButtonId ();
		int FontSizeId = SizeList.getCheckedRadioButtonId ();
		int BoldId = BoldList.getCheckedRadioButtonId ();
		editor.putInt ("FontFace", FontId);
		editor.putInt ("FontSize", FontSizeId);
		editor.putInt ("FontBold", BoldId);
		// commit writes synchronously, before GlobalApp is updated.
		editor.commit ();
		GApp.Set (BoldId, FontId, FontSizeId);
    }

}
