/*
 * Collects a tournament definition from a form and returns it to the calling activity as a bundle
 * extra. onCreate runs the base setup, then initViews finds every view, wires the listeners and
 * calls loadDefaults to fill the form from TournamentRegistry's default settings. Saving runs
 * buildTournament, which parses the form, then validateTournament, which checks the result. Only
 * when both pass is RESULT_OK set with the bundle and the activity finished. The file picker and
 * onActivityResult share request code 1 to set fileUri.
 */
package com.calvelix.chess.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import app.ui.adapters.ThreeLineAdapter;
import app.chess.AttrIds;
import app.chess.ErrorCode;
import app.chess.LayoutIds;
import app.chess.LocalizedException;
import app.chess.MenuIds;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.dialog.SaveGameDialog;
import app.match.EngineSettings;
import app.match.MatchConfig;
import app.match.MatchSettings;
import app.match.EngineConfig;
import app.match.TournamentLevel;
import app.match.TournamentMode;
import app.match.TournamentRegistry;
import app.search.OpeningBook;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity that allows the creation of tournament definitions
 */
public class NewTournamentActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener
{
    /** Format used to set default tournament name */
    private final static DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance();
    
    /**
     * Form views are found once in initViews, and the methods below use them without null checks.
     */
    private EditText tournamentNameField;
    private EditText pathField;
    private ImageButton pickFileButton;
    private EditText roundsField;
    private EditText blitzTimeField;
    private EditText blitzIncrementField;
    private EditText movesPerTimeField;
    private EditText depthField;
    private EditText nodesField;
    private EditText bonusField;
    private EditText handicapField;
    /**
     * The position of formatSpinner maps to a TournamentMode, and the position of limitSpinner to
     * a TournamentLevel, through fromIndex.
     */
    private Spinner formatSpinner;
    private Spinner limitSpinner;
    private CheckBox bonusCheckBox;
    private CheckBox handicapCheckBox;
    private CheckBox ratedCheckBox;
    private ListView playerList;
    /**
     * Only the section that matches the selected limit is shown; see updateLimitSections.
     */
    private LinearLayout blitzSection;
    private LinearLayout depthSection;
    private LinearLayout nodesSection;
    private LinearLayout moveTimeSection;
    
    private ThreeLineAdapter playerAdapter;
    /**
     * Created in initViews and handed to the player adapter; buildTournament passes this list to
     * MatchConfig.
     */
    private List<EngineConfig> players;
    /**
     * Target chosen in the file picker; it stays null until onActivityResult receives a result,
     * and buildTournament will not build without it.
     */
    private Uri fileUri;
    
    /**
     * Bound in bindMenuItems from the toolbar menu or the options menu, whichever is in use; null
     * before the menu is created.
     */
    private MenuItem addPlayerItem;
    private MenuItem removePlayerItem;
    private MenuItem saveItem;
    
    private Toolbar toolbar;
    
    /**
     * Gets an initialized MatchSettings object from the values specified in the activity views
     * @return The tournament definition associated with specified tournament details
     */
    private MatchSettings buildTournament()
    {
        String name = tournamentNameField.getText().toString();
        TournamentMode mode = TournamentMode.fromIndex(formatSpinner.getSelectedItemPosition());
        TournamentLevel level = TournamentLevel.fromIndex(limitSpinner.getSelectedItemPosition());
        int rounds;
        
        int bonus;
        int handicap;
        
        boolean rated = ratedCheckBox.isChecked();
        int blitzTime;
        int blitzIncrement;
        int movesPerTime;
        int depth;
        int nodes;
        // Every numeric field is parsed, even those in hidden limit sections, so a blank or
        // non-numeric value in any of them fails the whole build. For example, clearing depthField
        // while BLITZ is selected still makes Integer.parseInt throw.
        try
        {
            rounds = Integer.parseInt(roundsField.getText().toString());
            // Bonus and handicap are parsed only when their boxes are checked; otherwise 0 is used
            // and the text in the field is ignored.
            bonus = bonusCheckBox.isChecked() ? Integer.parseInt(bonusField.getText().toString()) : 0;
            handicap = handicapCheckBox.isChecked() ? Integer.parseInt(handicapField.getText().toString()) : 0;
            blitzTime = Integer.parseInt(blitzTimeField.getText().toString());
            blitzIncrement = Integer.parseInt(blitzIncrementField.getText().toString());
            movesPerTime = Integer.parseInt(movesPerTimeField.getText().toString());
            depth = Integer.parseInt(depthField.getText().toString());
            nodes = Integer.parseInt(nodesField.getText().toString());
        }
        catch (Exception e)
        {
            // Any parse failure becomes one LocalizedException, which onOptionsItemSelected
            // catches and posts to the user.
            throw new LocalizedException(ErrorCode.INVALID_TOURNAMENT_PARAMETERS);
        }
        // A file must have been picked; the same error code covers a missing file and bad numbers.
        if (fileUri == null)
            throw new LocalizedException(ErrorCode.INVALID_TOURNAMENT_PARAMETERS);
        
        // No range checks happen here; validateTournament checks the name, rounds and engines
        // after construction.
        return new MatchConfig(this, name, players, mode, level, rounds, bonus, handicap, rated,
            blitzTime, blitzIncrement, depth, nodes, movesPerTime, true, fileUri);
    }
    
    /**
     * Initializes the activity views; the intent is not used
     */
    private void init(Intent intent)
    {
        // The intent is ignored; all initial state comes from loadDefaults, reached through
        // initViews.
        initViews();
    }
    
    /**
     * Initializes the activity with default values
     */
    @SuppressLint("SetTextI18n")
    private void loadDefaults()
    {
        // The default settings supply the initial values below; only the name is built here, from
        // the current date in the locale's default date format.
        MatchSettings settings = TournamentRegistry.createDefault(this);
        
        tournamentNameField.setText("Tournament - " + DATE_FORMAT.format(new Date()));
        pathField.setText("");
        // The path field cannot be edited; it is filled only from the picker result.
        pathField.setEnabled(false);
        roundsField.setText(Integer.toString(settings.getRounds()));
        formatSpinner.setSelection(settings.getRoundType().ordinal());
        limitSpinner.setSelection(settings.getMode().getIndex());
        
        blitzTimeField.setText(Integer.toString(settings.getInitialTimeMin()));
        blitzIncrementField.setText(Integer.toString(settings.getIncrementTimeSec()));
        movesPerTimeField.setText(Integer.toString(settings.getMaxThinkTime()));
        
        depthField.setText(Integer.toString(settings.getMaxDepth()));
        nodesField.setText(Integer.toString(settings.getMaxNodes()));
        
        // A zero adjudication value in the defaults leaves the box unchecked and the text field
        // with its layout content.
        bonusCheckBox.setChecked(settings.getAdjudicateLossScore() != 0);
        handicapCheckBox.setChecked(settings.getAdjudicateDrawMoves() != 0);
        
        if (settings.getAdjudicateLossScore() != 0)
            bonusField.setText(Integer.toString(settings.getAdjudicateLossScore()));
        if (settings.getAdjudicateDrawMoves() != 0)
            handicapField.setText(Integer.toString(settings.getAdjudicateDrawMoves()));
        
        ratedCheckBox.setChecked(settings.isPonder());
        playerAdapter.setItems(settings.getEngines());
        
        // Spinner entries come from array resources; updateLimitSections then shows the section
        // for the current limit selection.
        ArrayAdapter<CharSequence> formatAdapter = ArrayAdapter.createFromResource(this, AttrIds.attrThree, LayoutIds.spinnerItem);
        formatAdapter.setDropDownViewResource(LayoutIds.spinnerDropDownItem);
        formatSpinner.setAdapter(formatAdapter);
        
        ArrayAdapter<CharSequence> limitAdapter = ArrayAdapter.createFromResource(this, AttrIds.attrTwo, LayoutIds.spinnerItem);
        limitAdapter.setDropDownViewResource(LayoutIds.spinnerDropDownItem);
        limitSpinner.setAdapter(limitAdapter);
        
        updateLimitSections();
    }
    
    /** I initialize all the views for the activity from contained layout items */
    private void initViews()
    {
        // The layout must be set before any findViewById call.
        setContentView(LayoutIds.newTournamentLayout);
        
        tournamentNameField = findViewById(ViewIds.tournamentNameField);
        pathField = findViewById(ViewIds.pathField);
        pickFileButton = findViewById(ViewIds.pickFileButton);
        roundsField = findViewById(ViewIds.roundsField);
        formatSpinner = findViewById(ViewIds.formatSpinner);
        limitSpinner = findViewById(ViewIds.limitSpinner);
        blitzTimeField = findViewById(ViewIds.blitzTimeField);
        blitzIncrementField = findViewById(ViewIds.blitzIncrementField);
        movesPerTimeField = findViewById(ViewIds.movesPerTimeField);
        depthField = findViewById(ViewIds.depthField);
        nodesField = findViewById(ViewIds.nodesField);
        blitzSection = findViewById(ViewIds.blitzSection);
        depthSection = findViewById(ViewIds.depthSection);
        nodesSection = findViewById(ViewIds.nodesSection);
        moveTimeSection = findViewById(ViewIds.moveTimeSection);
        bonusCheckBox = findViewById(ViewIds.bonusCheckBox);
        bonusField = findViewById(ViewIds.bonusField);
        handicapCheckBox = findViewById(ViewIds.handicapCheckBox);
        handicapField = findViewById(ViewIds.handicapField);
        ratedCheckBox = findViewById(ViewIds.ratedCheckBox);
        
        players = new ArrayList<>();
        playerAdapter = new ThreeLineAdapter(this, players);
        
        playerList = findViewById(ViewIds.playerList);
        playerList.setAdapter(playerAdapter);
        playerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Tapping a player only refreshes the menu, so the remove action can appear.
        playerList.setOnItemClickListener(this::onPlayerItemClick);
        
        toolbar = findViewById(ViewIds.toolbar);
        // When the layout has a toolbar, its menu is rebuilt and its clicks go to onMenuItemClick;
        // otherwise onCreateOptionsMenu inflates the menu into the options menu.
        if (toolbar != null)
        {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(MenuIds.new_tournament);
            toolbar.setOnMenuItemClickListener(this);
        }
        
        // Changing the limit switches which settings section is visible.
        limitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                updateLimitSections();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        
        pickFileButton.setOnClickListener(this::openFilePicker);
        
        // Defaults are loaded last because they write into the views and the adapter set up above.
        loadDefaults();
    }
    
    /** I refresh the menu so that the remove action reflects the new selection */
    private void onPlayerItemClick(AdapterView parent, View view, int pos, long id)
    {
        // Invalidating the menu makes onCreateOptionsMenu run again, which rebinds the items and
        // recomputes the remove item's visibility from the checked position.
        invalidateOptionsMenu();
    }
    
    /** I open a file system file picker to specify the tournament file */
    private void openFilePicker(View view)
    {
        // ACTION_CREATE_DOCUMENT with any MIME type lets the user name a new file;
        // onActivityResult matches on request code 1.
        final String action = Intent.ACTION_CREATE_DOCUMENT;
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
    }
    
    /** I add a new engine to the player list */
    private void addPlayer(String engineName, app.engine.options.EngineConfig engine, OpeningBook book, int level)
    {
        // Called back by SaveGameDialog with the chosen engine, book and level; the wrapped player
        // is added to the adapter and the list redrawn.
        EngineSettings player = new EngineSettings(this, engineName, engine, book, level);
        playerAdapter.add(player);
        playerAdapter.notifyDataSetChanged();
    }


    /** I connect active menu items to member variables */
    private void bindMenuItems(Menu options)
    {
        this.addPlayerItem = options.findItem(ViewIds.addPlayerItem);
        removePlayerItem = options.findItem(ViewIds.removePlayerItem);
        saveItem = options.findItem(ViewIds.saveItem);
        // Visibility is set when the items are bound, so the remove item starts hidden when
        // nothing is checked.
        updateRemoveItemState();
    }

    /** I show or hide the Player Remove action depending on whether a selection has been made */
    private void updateRemoveItemState()
    {
        // Null until the menu is bound, so calls before onCreateOptionsMenu do nothing.
        if (removePlayerItem != null)
            removePlayerItem.setVisible(playerList.getCheckedItemPosition() != ListView.INVALID_POSITION);
    }
    
    /**
     * I enable or disable display of game limit sections depending on which limit has been selected
     */
    private void updateLimitSections()
    {
        // Exactly one of the four sections is visible for BLITZ, SEARCH_DEPTH, NODES or
        // TIME_PER_MOVE; any other level hides all four.
        TournamentLevel level = TournamentLevel.fromIndex(limitSpinner.getSelectedItemPosition());
        blitzSection.setVisibility(level == TournamentLevel.BLITZ ? View.VISIBLE : View.GONE);
        depthSection.setVisibility(level == TournamentLevel.SEARCH_DEPTH ? View.VISIBLE : View.GONE);
        nodesSection.setVisibility(level == TournamentLevel.NODES ? View.VISIBLE : View.GONE);
        moveTimeSection.setVisibility(level == TournamentLevel.TIME_PER_MOVE ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Validates the tournament entereted by the user
     * @param settings The tournament settings
     * @return True iff the tournament settings are valid
     */
    private boolean validateTournament(MatchSettings settings)
    {
        // Checks run in this order and stop at the first failure, posting one error dialog.
        if (settings.getName() == null || settings.getName().isEmpty())
        {
            postErrorMessage(getString(StringIds.nameRequired));
            return false;
        }
        
        // Rounds must be from 1 to 50 inclusive; for example, 0 or 51 is rejected.
        if (settings.getRounds() < 1 || settings.getRounds() > 50)
        {
            postErrorMessage(getString(StringIds.roundsOutOfRange));
            return false;
        }
        
        // Duplicates are found with List.contains, so equality follows EngineConfig.equals. This
        // check runs before the count check, so two identical engines report a duplicate rather
        // than a count error.
        List<EngineConfig> temp = new ArrayList<>();
        for (EngineConfig cfg : settings.getEngines())
        {
            if (temp.contains(cfg))
            {
                postErrorMessage(getString(StringIds.duplicateEngineFormat, cfg.getName()));
                return false;
            }
            temp.add(cfg);
        }
        
        // From 2 to 32 engines inclusive are allowed.
        if (settings.getEngines().size() < 2 || settings.getEngines().size() > 32)
        {
            postErrorMessage(getString(StringIds.enginesCountOutOfRange));
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results for the picker's request code are handled; a cancelled picker leaves
        // fileUri unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            fileUri = data.getData();
            // Only the path is displayed; the full URI is kept in fileUri.
            pathField.setText(fileUri != null ? fileUri.getPath() : "");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Base setup comes first: it creates the handler that postErrorMessage relies on and
    	// applies fullscreen before the content view is set.
    	super.onCreate(savedInstanceState);
    	init(getIntent());
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu options)
    {
        MenuInflater inflater = getMenuInflater();
        // If the layout has a toolbar, the items already inflated in initViews are bound;
        // otherwise the menu resource is inflated into the options menu.
        boolean result = super.onCreateOptionsMenu(options);
        if (toolbar != null)
            bindMenuItems(toolbar.getMenu());
        else
        {
            inflater.inflate(MenuIds.new_tournament, options);
            bindMenuItems(options);
        }
        return result;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Toolbar clicks go to the same handler as options-menu clicks.
        return onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == ViewIds.addPlayerItem)
        {
            // The dialog reports its choice through addPlayer.
            SaveGameDialog dialog = new SaveGameDialog(this);
            dialog.showFor(this::addPlayer);
            return true;
        }
        if (id == ViewIds.removePlayerItem)
        {
            // Removes the checked player, then clears the choice so the remove item hides again.
            int position = playerList.getCheckedItemPosition();
            if (position != ListView.INVALID_POSITION)
            {
                EngineConfig settings = playerAdapter.getItem(position);

                // Remove the player and update the adapter...
                playerAdapter.remove(settings);
                playerAdapter.notifyDataSetChanged();
                playerList.clearChoices();
                updateRemoveItemState();
            }
            return true;
        }
        if (id == ViewIds.saveItem)
        {
            // A LocalizedException from buildTournament leaves tournament null, so validation and
            // the return are skipped and the user sees the error.
            MatchSettings tournament = null;
            try
            {
                tournament = buildTournament();
            }
            catch (LocalizedException ex)
            {
                postLocalizedError(ex);
            }
            if (tournament != null && validateTournament(tournament))
            {
                Intent data = new Intent();
                // The caller reads the definition from this extra key as the bundle produced by
                // toBundle.
                data.putExtra("com.calvelix.chess.activities.NewTournamentActivity.RETURN_TOURNAMENT_DEFINITION",
                        tournament.toBundle());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            // Save is reported as handled even when building or validation fails, so the activity
            // stays open for corrections.
            return true;
        }
        
        // Unrecognised items are left for other handlers.
        return false;
    }
}
