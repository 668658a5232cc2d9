package com.landevio.release;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders and files of external storage under the "title" extra, starting in the
 * "path" extra's folder if given. Only files whose names end with the "suffix" extra are listed.
 * A tap on a folder opens it ("..", the folder above, is offered below the top); a tap on a file
 * returns RESULT_OK with its absolute path in the "filename" extra.
 */
public class FileBrowser extends ActionBarActivity
{
	/**
	 * Listed first in every folder except fRoot.
	 */
	static final String UP = "..";

	File fRoot, fFolder;
	String sSuffix;
	ArrayList<String> alNames = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	TextView tvPath;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.activity_file_browser);
		String sTitle = getIntent().getStringExtra("title");
		if (sTitle != null) setTitle(sTitle);
		sSuffix = getIntent().getStringExtra("suffix");

		fRoot = Environment.getExternalStorageDirectory();
		String sPath = getIntent().getStringExtra("path");
		// The path is used only when it names an existing folder; otherwise listing starts at
		// fRoot.
		fFolder = (sPath != null && new File(sPath).isDirectory()) ? new File(sPath) : fRoot;

		tvPath = (TextView)findViewById(R.id.tvPath);
		ListView lvFiles = (ListView)findViewById(R.id.lvFiles);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, alNames);
		lvFiles.setAdapter(adapter);
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String sName = alNames.get(position);
				// Folder names carry a trailing "/", which File drops when joining, so the folder
				// is still found.
				File f = sName.equals(UP) ? fFolder.getParentFile() : new File(fFolder, sName);
				if (f.isDirectory()) {
					fFolder = f;
					listFolder();
				} else {
					setResult(RESULT_OK, new Intent().putExtra("filename", f.getAbsolutePath()));
					finish();
				}
			}
		});
		listFolder();
	}

	/** Folders first, each ending in "/", then the files that match the suffix, both sorted. */
	void listFolder()
	{
		tvPath.setText(fFolder.getAbsolutePath());
		alNames.clear();
		// UP is left out only in fRoot itself, the one folder where it is not offered.
		if (!fFolder.equals(fRoot)) alNames.add(UP);
		File[] files = fFolder.listFiles();
		// listFiles answers null for a folder that cannot be read, which then lists as empty.
		if (files == null) files = new File[0];
		Arrays.sort(files);
		for (File f : files)
			if (f.isDirectory()) alNames.add(f.getName() + "/");
		for (File f : files)
			if (f.isFile() && (sSuffix == null || f.getName().toLowerCase().endsWith(sSuffix.toLowerCase())))
				alNames.add(f.getName());
		adapter.notifyDataSetChanged();
	}
}
