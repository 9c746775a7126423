/*
 * Shows a list dialog for picking one level of a province, city and district hierarchy of
 * Utils.Area nodes. The dialog type chooses the level. Provinces come from the list passed in.
 * Cities come from the subAreas of the province at iArea[0], and districts from the subAreas of
 * that city at iArea[1]. A pick in the province or city dialog writes those static indices, so the
 * three dialogs only line up when shown in that order. getArea returns the chosen node.
 */
package xdf.w;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import xdf.utility.Utils;

public class DialogFunction extends Dialog
{
	public enum DialogType
	{
		PROVINCE, CTIY, AREA
	}

	private DialogType type;
	private TextView titleTextView;
	private ListView listView;

	private Context context;

	private ArrayList<Utils.Area> Areas;
	private ArrayList<Utils.Area> sonAreas;
	private ArrayList<Utils.Area> grandAreas;
	private Utils.Area area;
	// Selected province and city indices, kept across dialog instances
	private static final int[] iArea = new int[2];
	/**
	 * Maps a list position to the index stored in iArea; only the province and city branches fill
	 * it, each entry equal to its position.
	 */
	int[] areai;

	public DialogFunction(Activity context, DialogType type,
			ArrayList<Utils.Area> area)
	{
		super(context, R.style.dialog_);
		setOwnerActivity(context);
		this.context = context;
		this.type = type;

		Areas = area;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_content);

		titleTextView = (TextView) findViewById(R.id.dialog_title);
		String[] areaStrings = null;

		if (type == DialogType.PROVINCE)
		{

			titleTextView.setText("请选择省份");
			Log.i("Areas Count:", Areas.size() + "省份");
			areaStrings = new String[Areas.size()];
			areai = new int[Areas.size()];
			for (int i = 0; i < Areas.size(); i++)
			{
				areaStrings[i] = Areas.get(i).mName;
				areai[i] = i;
			}
		}
		else if (type == DialogType.CTIY)
		{
			titleTextView.setText("请选择城市");

			// Before any province has been picked, iArea[0] is still 0 from static initialisation,
			// so the cities of the first province are listed.
			areaStrings = new String[Areas.get(iArea[0]).subAreas.size()];
			areai = new int[Areas.get(iArea[0]).subAreas.size()];
			sonAreas = Areas.get(iArea[0]).subAreas;
			for (int j = 0; j < sonAreas.size(); j++)
			{
				areaStrings[j] = sonAreas.get(j).mName;
				areai[j] = j;
			}
		}
		else if (type == DialogType.AREA)
		{

			titleTextView.setText("请选择地区");

			grandAreas = Areas.get(iArea[0]).subAreas.get(iArea[1]).subAreas;

			areaStrings = new String[Areas.get(iArea[0]).subAreas.get(iArea[1]).subAreas
					.size()];

			for (int k = 0; k < grandAreas.size(); k++)
			{
				areaStrings[k] = grandAreas.get(k).mName;

			}
		}
		listView = (ListView) findViewById(R.id.arealist);
		listView.setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, areaStrings));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{

				// The dialog is dismissed before area is assigned; getArea stays null until a row
				// has been clicked.
				DialogFunction.this.dismiss();

				if (type == DialogType.AREA)
				{
					area = grandAreas.get(position);

				}
				else if (type == DialogType.CTIY)
				{
					area = sonAreas.get(position);
					iArea[1] = areai[position];
					Log.i("iArea[1]", "" + iArea[0] + iArea[1]);
				}
				else
				{
					area = Areas.get(position);
					iArea[0] = areai[position];

					Log.i("iArea[0]", "" + iArea[0]);
				}

			}
		});

	}

	public Utils.Area getArea()
	{

		return area;
	}

}
