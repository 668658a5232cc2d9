/*
 * Shows the rows of the templates table in a list and works in one of two ways, chosen by the
 * caller's mode extra. In PICK mode a tap returns a template id and an adult or minor choice to
 * the caller. In other modes a tap opens a context menu, and EDIT mode adds edit, duplicate and
 * delete there. On creation the built-in templates are loaded from string resources when the table
 * is empty or lacks template 17. getCursor re-runs the query and rebinds the list, and every
 * change path calls it again: the hide toggle, a refresh, a delete, or a RESULT_OK return from the
 * editor. The shared field position carries the chosen row from menu creation to item selection.
 */
package com.landevio.release;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * The lint suppression covers locale-sensitive string calls in the class; the one lower-casing
 * that feeds a result intent passes Locale.US explicitly.
 */
@SuppressLint("DefaultLocale")
public class TemplatesActivity extends ActionBarActivity {
    static final String LOG_TAG = "RL-TemplatesActivity";

    /**
     * Application object; supplies the shared helper that onCreate hands this activity to, and the
     * bold typeface applied to every text view in each row.
     */
    RLApplication rl;

    /**
     * Helper owned by this activity: created in onCreate, used for every query, insert, update and
     * delete here, and closed in onDestroy. It is a separate instance from rl.dbh.
     */
    DatabaseHelper dbh = null;
    /**
     * Cursor backing the list. getCursor closes it and puts a new query in its place. Its current
     * position also tells the context menu which row it is acting on.
     */
    Cursor cursorTemplates = null;

    ListView lvTemplates;
    /**
     * Kept so anonymous listeners can pass the activity as a Context to dialogs and intents.
     */
    Context context = this;

    /**
     * Mode from the caller's "mode" extra. Every mode check calls matches on it, so the caller is
     * expected to supply it; values other than PICK take the non-PICK branches.
     */
    String sMode;

    /**
     * Row position recorded when a context menu is built, so onContextItemSelected can move the
     * cursor back to that same row; -1 until a menu has been shown.
     */
    int position = -1;

    SharedPreferences preferences;
    /**
     * Mirrors the hide_builtin preference; when true, rows whose t_source is 'Built-In' are left
     * out of the query in both modes.
     */
    boolean bHideBuiltIn = false;

    //************************************************************************************************************************
    //************************************************************************************************************************
    // Refresh, Update or Create ALL default templates from xml
    //************************************************************************************************************************
    //************************************************************************************************************************
    static int refreshDefaultTemplates(Activity c, DatabaseHelper dbh) {
        // Loads each listed built-in template from string resources named template<id>_<field> and
        // writes it by template_id, updating rows that exist and inserting the rest. It returns
        // only the number inserted. For example, id 17 reads template17_title, template17_text and
        // so on; if no row has template_id 17, one is inserted with hidden=0 and the count rises
        // by one. Every field resource must exist for every listed id, since each getIdentifier
        // result goes straight into getString.
        Toasted.Toast(c, "Refreshing built-in templates", Toast.LENGTH_SHORT, false);

        int iNew = 0;

        // Clears the refresh_templates flag before the loop starts; commit writes synchronously,
        // so the cleared flag is stored before any template is read.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.putBoolean("refresh_templates", false);
        editor.commit();

        Resources r = c.getResources();

        // Only ids in this array are read or written; no other resource names are looked up.
        int[] aTemplate_Ids = new int[] { 1, 2, 3, 4, 5, 6, 8, 12, 13, 14, 17, 18, 22 };

        // One ContentValues is reused for every id; each put overwrites the previous id's value
        // under the same key.
        ContentValues cv = new ContentValues();

        for (int x = 0 ; x < aTemplate_Ids.length ; x++) {
            int t = aTemplate_Ids[x];

            cv.put("template_id", t);

            int resID;

            // getIdentifier finds the resource by its built name at run time and returns 0 when no
            // such name exists, in which case getString throws Resources.NotFoundException.
            resID = r.getIdentifier("template" + t + "_title", "string", c.getPackageName());
            cv.put("t_title", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_description", "string", c.getPackageName());
            cv.put("t_description", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_adult_minor", "string", c.getPackageName());
            cv.put("t_adult_minor", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_text", "string", c.getPackageName());
            cv.put("t_text", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_footer", "string", c.getPackageName());
            cv.put("t_footer", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_tab_text", "string", c.getPackageName());
            cv.put("t_tab_text", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_representative_title", "string", c.getPackageName());
            cv.put("representative_title", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_representative_button_text", "string", c.getPackageName());
            cv.put("representative_button_text", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_default_purpose", "string", c.getPackageName());
            cv.put("default_purpose", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_default_consideration", "string", c.getPackageName());
            cv.put("default_consideration", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_subject_text", "string", c.getPackageName());
            cv.put("t_subject_text", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_activity_text", "string", c.getPackageName());
            cv.put("t_activity_text", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_hide_activity", "string", c.getPackageName());
            // Hide flags are stored as the resource text, without conversion to numbers.
            cv.put("hide_activity", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_hide_location", "string", c.getPackageName());
            cv.put("hide_location", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_person_cb_1_text", "string", c.getPackageName());
            cv.put("person_cb_1_text", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_hide_person", "string", c.getPackageName());
            cv.put("hide_person", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_person_cb_2_text", "string", c.getPackageName());
            cv.put("person_cb_2_text", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_guardian_cb_1_text", "string", c.getPackageName());
            cv.put("guardian_cb_1_text", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_guardian_cb_2_text", "string", c.getPackageName());
            cv.put("guardian_cb_2_text", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_witness_cb_1_text", "string", c.getPackageName());
            cv.put("witness_cb_1_text", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_hide_witness", "string", c.getPackageName());
            cv.put("hide_witness", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_representative_cb_1_text", "string", c.getPackageName());
            cv.put("representative_cb_1_text", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_source", "string", c.getPackageName());
            cv.put("t_source", r.getString(resID));

            resID = r.getIdentifier("template" + t + "_font_size", "string", c.getPackageName());
            // Font size and page size are stored as integers; Integer.parseInt throws
            // NumberFormatException if a resource's text is not a plain integer, which stops the
            // loop at that id.
            cv.put("t_font_size", Integer.parseInt(r.getString(resID)));

            resID = r.getIdentifier("template" + t + "_page_x", "string", c.getPackageName());
            cv.put("t_page_x", Integer.parseInt(r.getString(resID)));

            resID = r.getIdentifier("template" + t + "_page_y", "string", c.getPackageName());
            cv.put("t_page_y", Integer.parseInt(r.getString(resID)));

            // Every built-in row is written with locked=1. The Edit handler refuses such rows, and
            // because the list is ordered by locked first, they sort after unlocked rows.
            cv.put("locked", 1);

            // Choosing update or insert per id means that repeated refreshes rewrite the same rows
            // instead of adding copies.
            if (dbh.TemplateExists(t)) {
                // Update template
                Log.i(LOG_TAG, "DefaultTemplates() Template id " + t + " EXISTS... updating...");
                // The shared ContentValues is reused across the loop. Every key except "hidden" is
                // rewritten for each id, and "hidden" is removed after each insert, so an updated
                // row never receives a "hidden" value carried over from an earlier insert.
                dbh.getWritableDatabase().update("templates", cv, "template_id=" + t, null);
            } else {
                // Add template
                cv.put("hidden", 0);
                Log.i(LOG_TAG, "DefaultTemplates() Template id " + t + " does not exist... adding...");
                dbh.getWritableDatabase().insert("templates", null, cv);
                cv.remove("hidden");
                // Only inserts are counted, so a refresh where every id already existed returns 0.
                iNew++;
            }
        }

        return iNew;
    }


    /**
     * Reads the mode, title and instruction from the starting intent and opens this activity's own
     * helper. It seeds the built-in templates if needed, then builds the list through getCursor.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        rl = (RLApplication) getApplication();
        // Hands this activity to the application's shared helper; the queries in this class go
        // through dbh below instead.
        rl.dbh.setActivity(this);

        setContentView(R.layout.activity_templates);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Read before getCursor so the first query already applies the saved choice.
        bHideBuiltIn = preferences.getBoolean("hide_builtin", false);

        //------------------------------------------------------------------------------------------
        // Extract mode and (optional) title from caller's intent
        //------------------------------------------------------------------------------------------
        Intent intentReturn = new Intent();
        Intent intent = getIntent();

        sMode = intent.getStringExtra("mode");

        // Title comes from the caller's extra; the up arrow enabled next arrives as
        // android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setTitle(intent.getStringExtra("title"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvInstruction = (TextView) findViewById(R.id.tvInstruction);
        tvInstruction.setText(intent.getStringExtra("instruction"));

        //------------------------------------------------------------------------------------------
        // Open or create template database
        //------------------------------------------------------------------------------------------
        dbh = new DatabaseHelper(this);

        // This first cursor is opened only so its row count can be checked before seeding.
        cursorTemplates = dbh.getReadableDatabase().rawQuery("SELECT * FROM templates", null);

        // If templates are empty OR Refresh NOT done, create default templates
        if (cursorTemplates.getCount() == 0 || !dbh.TemplateExists(17)) {
            // Seeding runs when the table has no rows, or when it has rows but no template_id 17;
            // in both cases every listed built-in is written.
            cursorTemplates.close();
            refreshDefaultTemplates(this, dbh);
        }

        // getCursor closes the field before replacing it, so the field keeps this closed cursor
        // until then.
        cursorTemplates.close();

        getCursor();
    }

    /**
     * Builds the query from the mode and the hide flag, then puts a new adapter on the list and
     * sets its listeners again. It is called once at start and again after each change to the
     * table or to the filter.
     */
    private void getCursor() {
        String sSelect;

        // matches with a literal that has no pattern characters works as an exact, case-sensitive
        // equality test.
        if (sMode.matches("PICK")) {
            // For example, PICK with bHideBuiltIn true gives SELECT * FROM templates WHERE
            // hidden=0 AND t_source!='Built-In' ORDER BY locked,t_title, so unlocked templates
            // come first, each group sorted by title.
            sSelect = "SELECT * FROM templates WHERE hidden=0" + (bHideBuiltIn ? " AND t_source!='Built-In'" : "") + " ORDER BY locked,t_title";
        } else {
            // Outside PICK mode hidden rows stay in the list, and bindView marks them with the
            // hidden label.
            sSelect = "SELECT * FROM templates" + (bHideBuiltIn ? " WHERE t_source!='Built-In'" : "") + " ORDER BY locked,t_title";
        }

        // The previous cursor is closed whenever the list is rebuilt. The last one is closed in
        // onDestroy.
        cursorTemplates.close();
        cursorTemplates = dbh.getReadableDatabase().rawQuery(sSelect, null);
        cursorTemplates.moveToFirst();

        // Passing autoRequery true makes CursorAdapter requery when the cursor reports a content
        // change. Every change made in this class still rebuilds the list explicitly through
        // getCursor.
        CAdapter cAdapter = new CAdapter(this, cursorTemplates, true, this.getLayoutInflater());

        lvTemplates = (ListView) findViewById(R.id.lvTemplates);
        lvTemplates.setAdapter(cAdapter);

        //------------------------------------------------------------------------------------------
        // Pick a template code (clicked)
        //------------------------------------------------------------------------------------------
        lvTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // CursorAdapter reports a row's _id column as its item id, so tid holds the row's
                // _id. That value is what the "template_id" result extra carries.
                final int tid = (int) id;

                // Re-reads the tapped row by _id from the database instead of moving the shared
                // list cursor.
                Cursor c = dbh.getReadableDatabase().rawQuery("SELECT * FROM templates WHERE _id=" + id, null);

                if (c.moveToFirst()) {
                    if (sMode.matches("PICK")) {
                        String sAdultMinor = c.getString(c.getColumnIndex("t_adult_minor"));

                        // A template that fixes the subject as adult or minor returns at once. For
                        // example, "Adult" is returned as "adult". Any other value makes the user
                        // choose in the dialog below.
                        if (sAdultMinor.equalsIgnoreCase("adult") || sAdultMinor.equalsIgnoreCase("minor")) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("template_id", tid);
                            resultIntent.putExtra("adult_minor", sAdultMinor.toLowerCase(Locale.US));
                            setResult(RESULT_OK, resultIntent);
                            finish();
                            overridePendingTransition(0, R.anim.fade_out);
                        } else {
                            // Asks whether the subject named by the template's t_subject_text is
                            // an adult. Yes returns "adult" and No returns "minor", both with the
                            // same tid. The message text is read from c before c is closed at the
                            // end of this handler, and the buttons use only tid.
                            final AlertDialog ad = new AlertDialog(context) {
                                @SuppressWarnings("unused")
                                @Override
                                protected void onCreate(Bundle savedInstanceState) {
                                    super.onCreate(savedInstanceState);
                                }
                            };

                            ad.setIcon(R.drawable.icon);
                            ad.setTitle("* Release Lackey *");
                            ad.setMessage("Is " + c.getString(c.getColumnIndex("t_subject_text")) + " an ADULT?");

                            ad.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes), new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("template_id", tid);
                                    resultIntent.putExtra("adult_minor", "adult");
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                    overridePendingTransition(0, R.anim.fade_out);
                                }
                            });

                            ad.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.no), new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("template_id", tid);
                                    resultIntent.putExtra("adult_minor", "minor");
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                    overridePendingTransition(0, R.anim.fade_out);
                                }
                            });

                            ad.show();
                        }
                    } else {
                        // Point the cursor at the clicked row so the context menu acts on it
                        cursorTemplates.moveToPosition(position);
                        // Outside PICK mode a tap opens the same per-row context menu that a long
                        // press does.
                        openContextMenu(view);
                    }
                } else {
                    Log.e(LOG_TAG, "ERROR: Couldn't c.moveToFirst()");
                }

                // c is closed on every path, including after the dialog is shown; the dialog's
                // handlers do not touch it.
                c.close();
            }
        });

        // Builds the row menu. When cmi is not adapter menu info, the cursor stays where the click
        // listener placed it. Either way the cursor's row is saved in position for
        // onContextItemSelected.
        lvTemplates.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo cmi) {
                // Tapped or long-pressed row: point the cursor at it
                if (cmi instanceof AdapterView.AdapterContextMenuInfo) {
                    cursorTemplates.moveToPosition(((AdapterView.AdapterContextMenuInfo) cmi).position);
                }
                position = cursorTemplates.getPosition();

                // Header shows the title of the row the cursor now points at.
                menu.setHeaderTitle(getString(R.string.template_options_for) + cursorTemplates.getString(cursorTemplates.getColumnIndex("t_title")));
                menu.setHeaderIcon(R.drawable.icon);

                if (sMode.matches("EDIT")) {
                    // bEditable is true when locked is 0, and that case shows the Edit label. Both
                    // branches use item id 106, and the handler re-checks the flag.
                    boolean bEditable = (cursorTemplates.getInt(cursorTemplates.getColumnIndex("locked")) == 0);

                    if (bEditable) {
                        menu.add(Menu.NONE, 106, Menu.NONE, getString(R.string.edit_template));
                    } else {
                        menu.add(Menu.NONE, 106, Menu.NONE, getString(R.string.cannot_edit_locked));
                    }

                    // In EDIT mode, Duplicate and Delete are offered for every row, locked or not.
                    menu.add(Menu.NONE, 104, Menu.NONE, getString(R.string.duplicate_template));
                    menu.add(Menu.NONE, 103, Menu.NONE, getString(R.string.delete_template));
                }

                // View is added in every mode, so a non-EDIT menu holds only this item.
                menu.add(Menu.NONE, 105, Menu.NONE, getString(R.string.view_template_text));
            }
        });
    }

    /**
     * EDIT mode inflates the edit menu. Every other mode inflates the pick menu and gives its hide
     * item a title from the current flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        if (sMode.matches("EDIT")) {
            menuInflater.inflate(R.menu.templates_edit_menu, menu);
        } else {
            menuInflater.inflate(R.menu.templates_pick_menu, menu);

            menu.findItem(R.id.menu_hide_builtin).setTitle(bHideBuiltIn ? R.string.menu_hide_builtin : R.string.menu_show_builtin);
        }

        return (super.onCreateOptionsMenu(menu));
    }

    /**
     * Runs before each display of the menu and sets the hide item's title again, so this mapping
     * is the one shown. For example, with bHideBuiltIn true the item reads menu_show_builtin.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_hide_builtin).setTitle(bHideBuiltIn ? R.string.menu_show_builtin : R.string.menu_hide_builtin);

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Returns true for refresh, new template and help; home, the hide toggle and unknown ids
     * return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            //--------------------------------------------------------------------------------------------------------------------------
            // Menu item: Home (app icon) clicked
            //--------------------------------------------------------------------------------------------------------------------------
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                break;

            //--------------------------------------------------------------------------------------------------------------------------
            // Menu item: Show built-in select and save preference
            //--------------------------------------------------------------------------------------------------------------------------
            case R.id.menu_hide_builtin:
                // Flips the filter and saves it under hide_builtin so the next onCreate reads it.
                // The list is then rebuilt with the new WHERE clause.
                bHideBuiltIn = !bHideBuiltIn;

                Toast.makeText(this, (bHideBuiltIn ? getString(R.string.hiding_builtin_templates) : getString(R.string.showing_all_templates)), Toast.LENGTH_SHORT).show();

                Editor editor = preferences.edit();
                editor.putBoolean("hide_builtin", bHideBuiltIn);
                editor.commit();

                getCursor();
                break;

            //--------------------------------------------------------------------------------------------------------------------------
            // Menu item: Refresh default templates from XML into database
            //--------------------------------------------------------------------------------------------------------------------------
            case R.id.menu_refresh_templates:
                // Asks for confirmation. On Yes it reruns refreshDefaultTemplates, reports how
                // many rows were new, and rebuilds the list, since updated rows may have new
                // titles and so a new order.
                handled = true;

                final AlertDialog refreshDialog = new AlertDialog(this) {
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                    }
                };

                refreshDialog.setIcon(R.drawable.icon);
                refreshDialog.setTitle(getString(R.string.refresh_builtin_templates));
                refreshDialog.setMessage(getString(R.string.refresh_builtin_templates_info));
                final Activity activity = this;

                refreshDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int iNew = refreshDefaultTemplates(activity, dbh);

                        final AlertDialog ad = new AlertDialog(context) {
                            @Override
                            protected void onCreate(Bundle savedInstanceState) {
                                super.onCreate(savedInstanceState);
                            }
                        };

                        ad.setIcon(R.drawable.icon);
                        ad.setTitle(getString(R.string.refresh_builtin_templates_done));
                        // The count is put before the resource text; for example, it reads 0 when
                        // every built-in already existed.
                        ad.setMessage(iNew + getString(R.string.refresh_builtin_templates_found_new));
                        ad.setButton(Dialog.BUTTON_NEUTRAL, "OK", new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        });

                        ad.show();

                        // Rebuilt after the report dialog is shown, so the list reflects the
                        // updated rows behind it.
                        getCursor();
                    }
                });

                refreshDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.no), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

                refreshDialog.show();

                break;

            //--------------------------------------------------------------------------------------------------------------------------
            // Menu item: Create a new template
            //--------------------------------------------------------------------------------------------------------------------------
            case R.id.menu_new_template:
                // On Yes, starts TemplateEditor in NEW mode with request code 101;
                // onActivityResult rebuilds the list only if the editor returns RESULT_OK.
                handled = true;

                AlertDialog ad = new AlertDialog(this) {
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                    }
                };

                ad.setIcon(R.drawable.icon);

                ad.setTitle(Html.fromHtml("<font color='#779010'><b>" + getString(R.string.template_create_a_new_template) + "</b></font>"));
                ad.setTitle(getString(R.string.template_create_a_new_template));
                // The description resource is rendered as HTML, so its markup is shown as
                // formatting.
                ad.setMessage(Html.fromHtml(getString(R.string.template_create_a_new_template_desc)));

                ad.setButton(Dialog.BUTTON_POSITIVE, Html.fromHtml("<b>" + getString(R.string.yes) + "</b>"), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked Yes, so go to TemplateEditor in NEW mode
                        Intent intentNewTemplate = new Intent(context, TemplateEditor.class);
                        intentNewTemplate.putExtra("mode", "NEW");

                        startActivityForResult(intentNewTemplate, 101);
                        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                    }
                });

                ad.setButton(Dialog.BUTTON_NEGATIVE, Html.fromHtml("<b>" + getString(R.string.cancel) + "</b>"), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

                ad.show();
                break;

            //--------------------------------------------------------------------------------------------------------------------------
            // Menu item: Help / Documentation
            //--------------------------------------------------------------------------------------------------------------------------
            case R.id.menu_help:
                handled = true;
                // Opens the help viewer with a fixed title and text; no result is expected back.
                final Intent dialogIntent = new Intent(this, HelpViewer.class);
                dialogIntent.putExtra("title", getString(R.string.help_custom_templates_title));
                dialogIntent.putExtra("text", getString(R.string.help_custom_templates));
                startActivity(dialogIntent);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                break;


            default:
                break;
        }

        return handled;
    }

    /**
     * Moves the cursor back to the row saved when the menu was built, then acts on that row by
     * item id: 105 views, 106 edits, 104 duplicates and 103 deletes. The restore is needed because
     * CursorAdapter moves the same cursor to each row's position while binding list rows.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        Log.i(LOG_TAG, "position=" + position + "  cursorTemplates.getPosition()=" + position);

        cursorTemplates.moveToPosition(position);

        switch(item.getItemId()) {

            //------------------------------------------------------------------------------------------
            // Context menu: Show template text
            //------------------------------------------------------------------------------------------
            case 105:
                // Opens DocumentViewer in VIEW mode on the row's t_text. onActivityResult has no
                // case for 105, so the list is not rebuilt on return.
                final Intent intentViewer = new Intent(this, DocumentViewer.class);
                intentViewer.putExtra("header", "View Template");
                intentViewer.putExtra("title", cursorTemplates.getString(cursorTemplates.getColumnIndex("t_title")));
                intentViewer.putExtra("subtitle", "(LOCKED)");
                intentViewer.putExtra("text", cursorTemplates.getString(cursorTemplates.getColumnIndex("t_text")));
                intentViewer.putExtra("mode", "VIEW");

                startActivityForResult(intentViewer, 105);
                overridePendingTransition(0, R.anim.fade_out);
                break;

            //------------------------------------------------------------------------------------------
            // Context menu: Edit template (locked templates cannot be edited)
            //------------------------------------------------------------------------------------------
            case 106:
                // The lock is checked again here because id 106 is also added for locked rows; a
                // locked row gets an explanation dialog instead of the editor.
                if (cursorTemplates.getInt(cursorTemplates.getColumnIndex("locked")) == 1) {
                    final AlertDialog ad = new AlertDialog(this) {
                        @Override
                        protected void onCreate(Bundle savedInstanceState) {
                            super.onCreate(savedInstanceState);
                        }
                    };

                    ad.setIcon(R.drawable.icon);
                    ad.setTitle(getString(R.string.cannot_edit));
                    ad.setMessage(getString(R.string.template_cannot_edit_text));
                    ad.setButton(Dialog.BUTTON_NEUTRAL, "Ok", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    });

                    ad.show();
                } else {
                    // The editor receives the row's template_id column, not its _id; request 106
                    // rebuilds the list when the editor returns RESULT_OK.
                    Intent intentEditor = new Intent(this, TemplateEditor.class);
                    intentEditor.putExtra("mode", "EDIT");
                    intentEditor.putExtra("template_id", cursorTemplates.getInt(cursorTemplates.getColumnIndex("template_id")));

                    startActivityForResult(intentEditor, 106);
                    overridePendingTransition(0, R.anim.fade_out);
                }
                break;

            //------------------------------------------------------------------------------------------
            // Context menu: Duplicate template
            //------------------------------------------------------------------------------------------
            case 104:
                // Duplicate also opens TemplateEditor, with the source row's template_id; request
                // 104 rebuilds the list on a RESULT_OK return.
                Intent intent = new Intent(this, TemplateEditor.class);
                intent.putExtra("mode", "DUPLICATE");
                intent.putExtra("template_id", cursorTemplates.getInt(cursorTemplates.getColumnIndex("template_id")));

                startActivityForResult(intent, 104);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                break;

            //------------------------------------------------------------------------------------------
            // Context menu: Delete template
            //------------------------------------------------------------------------------------------
            case 103:
                // Title and _id are read now, while the cursor is on the chosen row; the Yes
                // handler runs later, when list binding may have moved the cursor.
                final AlertDialog ad = new AlertDialog(this) {
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                    }
                };

                ad.setIcon(R.drawable.icon);

                ad.setTitle(getString(R.string.permanently_delete_this_template));
                ad.setMessage(cursorTemplates.getString(cursorTemplates.getColumnIndex("t_title")));
                final int iDelete_Id = cursorTemplates.getInt(cursorTemplates.getColumnIndex("_id"));

                ad.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The delete uses the _id of the row named in the dialog, which identifies
                        // the row even for a duplicate that shares a template_id.
                        dbh.getWritableDatabase().execSQL("DELETE FROM templates WHERE _id=" + iDelete_Id);
                        // Rebuilt so the deleted row leaves the list at once.
                        getCursor();
                    }
                });

                ad.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

                ad.show();
                break;

            default:
                // Ids this menu does not define go to the framework handler, and its result is
                // returned.
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    protected boolean onLongListItemClick(View v, int pos, long id) {
        return true;
    }

    /**
     * Only RESULT_OK returns rebuild the list, so a cancelled editor leaves the current list and
     * cursor as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {

            switch(requestCode) {
                //------------------------------------------------------------------------------------------
                // Return from creating New Template
                //------------------------------------------------------------------------------------------
                case 101:
                    // Repopulate cursor/list
                    getCursor();
                    break;

                case 102:
                    // Repopulate cursor/list
                    getCursor();
                    break;

                //------------------------------------------------------------------------------------------
                // Return from Duplicate
                //------------------------------------------------------------------------------------------
                case 104:
                    // Repopulate cursor/list
                    getCursor();
                    break;

                //------------------------------------------------------------------------------------------
                // Return from Edit Template
                //------------------------------------------------------------------------------------------
                case 106:
                    // Repopulate cursor/list
                    getCursor();
                    break;
            }
        }
    }

    /**
     * Binds one template row per cursor row. newView inflates the layout, and bindView fills it
     * again each time a row view is reused. For that reason every visibility below is set in both
     * branches.
     */
    class CAdapter extends CursorAdapter {
        private LayoutInflater inflater = null;

        CAdapter(Context context, Cursor c, boolean autoRequery, LayoutInflater inflater) {
            super(context, c, autoRequery);
            // Inflater from the activity, used by newView for every row.
            this.inflater = inflater;
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            TextView tvTitle = (TextView) row.findViewById(R.id.tvReleaseTitle);
            tvTitle.setText(cursor.getString(cursor.getColumnIndex("t_title")));
            tvTitle.setTypeface(rl.faceBold);

            TextView tvDescription = (TextView) row.findViewById(R.id.tvReleaseDescription);
            tvDescription.setText(cursor.getString(cursor.getColumnIndex("t_description")));
            tvDescription.setTypeface(rl.faceBold);

            TextView tvSource = (TextView) row.findViewById(R.id.tvReleaseSource);
            tvSource.setText(cursor.getString(cursor.getColumnIndex("t_source")));
            tvSource.setTypeface(rl.faceBold);
            // Source text "Custom", in any letter case, is shown in dark blue; any other source,
            // such as "Built-In", is shown in grey.
            tvSource.setTextColor( getResources().getColor((tvSource.getText().toString().equalsIgnoreCase("Custom") ? R.color.dark_blue : R.color.grey)));

            TextView tvAdultMinor = (TextView) row.findViewById(R.id.tvAdultMinor);
            tvAdultMinor.setText(cursor.getString(cursor.getColumnIndex("t_adult_minor")));
            tvAdultMinor.setTypeface(rl.faceBold);

            TextView tvHidden = (TextView) row.findViewById(R.id.tvHidden);
            tvHidden.setTypeface(rl.faceBold);
            // The hidden label shows only when hidden is exactly 1; setting GONE in the other
            // branch clears a label left from the reused row's earlier content.
            if (cursor.getInt(cursor.getColumnIndex("hidden")) == 1) {
                tvHidden.setVisibility(View.VISIBLE);
            } else {
                tvHidden.setVisibility(View.GONE);
            }

            // Lock icon
            ImageView ivLock = (ImageView) row.findViewById(R.id.ivLock);
            // The lock icon follows the same rule: shown only for locked=1, and removed otherwise
            // so a reused row does not keep it.
            if (cursor.getInt(cursor.getColumnIndex("locked")) == 1) {
                ivLock.setVisibility(View.VISIBLE);
            } else {
                ivLock.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row itself; parent is passed so
            // the row's layout params are applied.
            View row = inflater.inflate(R.layout.templates_row, parent, false);

            row.setBackgroundResource(R.drawable.release_selector);

            return(row);
        }
    }

    /**
     * Closes the last list cursor and this activity's own helper; rl.dbh is not closed here.
     */
    @Override
    protected void onDestroy() {
        if (cursorTemplates != null) {
            cursorTemplates.close();
        }

        if (dbh != null) {
            dbh.close();
        }

        super.onDestroy();
    }

    //************************************************************************************************************************
    //************************************************************************************************************************
    // Back key closes the list with a slide animation
    //************************************************************************************************************************
    //************************************************************************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for Back stops the framework's own back handling from also running. No
        // result is set, so a caller in PICK mode receives RESULT_CANCELED; other keys go to the
        // framework.
        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handled = true;
                finish();

                overridePendingTransition(R.anim.slide_top_to_bottom, R.anim.fade_out);
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
}
