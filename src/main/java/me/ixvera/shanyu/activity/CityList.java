/*
 * One ListView serves both steps of the choice. The field cities decides whether a tap picks a
 * province or a city, and showCities swaps the adapter and that field together. The Back key steps
 * from the city list back to the provinces before it can close the screen.
 */
package me.ixvera.shanyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import me.ixvera.shanyu.R;

/**
 * 选择城市: lists the provinces (array province), then the cities of the one tapped (array cities,
 * comma separated, one item per province). The choice goes back as the broadcast
 * "com.ixvera.setting.city" with "to" = the "from" extra it was started with and "city" = the city.
 */
public class CityList extends Activity {

	private ListView city_list;
	private String[] provinces;
	private String[] cities; // 当前省的城市, null while the provinces show

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
		provinces = getResources().getStringArray(R.array.province);
		city_list = (ListView) findViewById(R.id.city_list);
		city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (cities == null) {
					// The province's position indexes the cities array, so both arrays must list
					// provinces in the same order; for example, a tap on row 2 splits item 2,
					// "A,B", into two rows.
					showCities(getResources().getStringArray(R.array.cities)[position].split(","));
				} else {
					Intent intent = new Intent("com.ixvera.setting.city");
					// Passes the starter's "from" value back unchanged as "to"; it is null when
					// the starter gave none.
					intent.putExtra("to", getIntent().getStringExtra("from"));
					intent.putExtra("city", cities[position]);
					sendBroadcast(intent);
					finish();
				}
			}
		});
		showCities(null);
	}

	private void showCities(String[] list) {
		cities = list;
		city_list.setAdapter(new ArrayAdapter<String>(this, R.layout.province_item, R.id.tv_province,
				list == null ? provinces : list));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && cities != null) {
			showCities(null); // 返回省份列表
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
