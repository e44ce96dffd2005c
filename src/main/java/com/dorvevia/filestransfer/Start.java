/*
 * Hosts a navigation drawer whose list holds three fixed section titles; the more button opens it
 * from the right edge. Picking an entry checks it, stores its title and closes the drawer. An
 * ActionBarDrawerToggle keeps the action bar icon in step with the drawer through onPostCreate,
 * configuration changes and menu selections, and sets the bar title to titleText whenever the
 * drawer opens or closes.
 */
package com.dorvevia.filestransfer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.jupitersoftlab.filestransfer.R;

public class Start extends Activity {
	private ListView drawerList;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private CharSequence titleText;
	private String[] sectionTitles;
	ImageView moreButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		titleText="test";
		sectionTitles=new String[]{"one","two","three"};
		drawerLayout=(DrawerLayout) findViewById(R.id.DrawerLayout);
		drawerList=(ListView) findViewById(R.id.RecyclerView);
		moreButton=(ImageView)findViewById(R.id.more);
		drawerList.setAdapter(new ArrayAdapter(this, R.layout.te, sectionTitles));
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		drawerToggle=new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_launcher, R.string.drawer_open, R.string.drawer_close){
			
			@Override
			public void onDrawerClosed(View drawerView) {
				getActionBar().setTitle(titleText);
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(titleText);
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.RIGHT);				
			}
		});
	
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
    
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after restore so the toggle's indicator matches whether the drawer is open.
		drawerToggle.syncState();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
		 if (drawerToggle.onOptionsItemSelected(item)) {
	            return true;
	        }
	        return super.onOptionsItemSelected(item);
	 }
	private class DrawerItemClickListener implements ListView.OnItemClickListener{
		
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);		
		}		
	}
	private void selectItem(int position) {
		// Shows the app name on every pick, whichever entry was chosen.
		Toast.makeText(this, R.string.app_name, Toast.LENGTH_SHORT).show();
		drawerList.setItemChecked(position, true);
    	setTitle(sectionTitles[position]);
        drawerLayout.closeDrawer(drawerList);
	}
	/**
	 * Only records the title; the action bar shows it when the drawer next closes, which
	 * selectItem triggers through closeDrawer.
	 */
	@Override
	public void setTitle(CharSequence title) {
		titleText=title;	
	}
}
