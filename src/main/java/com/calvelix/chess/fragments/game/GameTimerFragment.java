/*
 * Displays game information from a GameInfoView model across four views: a canvas timer view
 * (current player, check state, clocks and scores), a captured-pieces view, a material score view
 * and an opening name text. While resumed it listens for model messages, and each message name
 * triggers the one update that copies the matching model values into its view. onResume runs all
 * eleven updates to catch up. Every update needs the fragment added, a model and its own target
 * view, so calls made before onCreateView or after onDestroyView do nothing.
 */
package com.calvelix.chess.fragments.game;

import activity.MessageListener;

import app.chess.LayoutIds;
import app.chess.ViewIds;
import app.ui.panels.GameInfoView;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvelix.chess.canvas.CanvasChessMaterialScoreView;
import com.calvelix.chess.canvas.CanvasChessPieceCaptureView;
import com.calvelix.chess.canvas.CanvasChessTimerView;

//=================================================================================================
public class GameTimerFragment extends Fragment implements MessageListener
{
    /**
     * Set from outside through setModel or setTimerModel. While it is null, nothing is subscribed
     * or shown.
     */
    private GameInfoView model;

    /**
     * These view references are null before onCreateView and after onDestroyView, and each update
     * tests only the view it writes.
     */
    private CanvasChessTimerView timerView;
    private CanvasChessPieceCaptureView captureView;
    private CanvasChessMaterialScoreView materialView;
    private TextView openingNameView;

    /**
     * The seven content updates run first and the four visibility updates run last. Together they
     * cover every case in onMessage, so after a resume the views match the model even if messages
     * were missed.
     */
    private void updateAll()
    {
        updateCurrentPlayer();
        updatePlayerTimes();
        updateCheck();
        updateScores();
        updateMaterial();
        updateCaptures();
        updateOpening();
        updateTimerVisibility();
        updateMaterialVisibility();
        updateCaptureVisibility();
        updateOpeningVisibility();
    }

    private void updateCaptures()
    {
        // Each update checks isAdded(), the model and its own view, so it may run before onCreateView
        // or after onDestroyView without effect.
        if (isAdded() && (model != null) && (captureView != null)) {
            captureView.setPieces(model.getWhiteCaptures(), model.getBlackCaptures());
        }
    }

    private void updateCheck()
    {
        if (isAdded() && (model != null) && (timerView != null)) {
            timerView.setColorInCheck(model.getColorInCheck());
        }
    }

    private void updateCurrentPlayer()
    {
        if (isAdded() && (model != null) && (timerView != null)) {
            timerView.setCurrentPlayer(model.getCurrentPlayerType(), model.getCurrentColor());
        }
    }

    private void updateMaterial()
    {
        if (isAdded() && (model != null) && (materialView != null)) {
            materialView.setScore(model.getMaterialScore());
        }
    }

    private void updateMaterialVisibility()
    {
        if (isAdded() && (model != null) && (materialView != null)) {
            // Example: if isMaterialScoreVisible returns false, the view becomes GONE and takes no
            // layout space, rather than INVISIBLE.
            materialView.setVisibility(model.isMaterialScoreVisible() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateOpening()
    {
        if (isAdded() && (model != null) && (openingNameView != null)) {
            openingNameView.setText(model.getOpeningName());
        }
    }

    private void updateOpeningVisibility()
    {
        if (isAdded() && (model != null) && (openingNameView != null)) {
            openingNameView.setVisibility(model.isOpeningNameVisible() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateCaptureVisibility()
    {
        if (isAdded() && (model != null) && (captureView != null)) {
            captureView.setVisibility(model.isPieceCaptureVisible() ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePlayerTimes()
    {
        if (isAdded() && (model != null) && (timerView != null)) {
            // setClocks takes black before white for both remaining and total time, while
            // setScores takes white first. Keep each argument order when editing these calls.
            timerView.setClocks(
                    model.getMoveText(), model.getEcoCode(),
                    model.getBlackTime(), model.getWhiteTime(),
                    model.getTotalBlackTime(), model.getTotalWhiteTime());
        }
    }

    private void updateScores()
    {
        if (isAdded() && (model != null) && (timerView != null)) {
            timerView.setScores(model.getWhiteScore(), model.getBlackScore());
        }
    }

    private void updateTimerVisibility()
    {
        if (isAdded() && (model != null) && (timerView != null)) {
            timerView.setVisibility(model.isTimerVisible() ? View.VISIBLE : View.GONE);
        }
    }

    //=============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With attachToRoot false, the container only supplies layout parameters, and the fragment
        // manager attaches the returned view.
        View view = inflater.inflate(LayoutIds.d0, container, false);

        // If an id is missing from the layout, findViewById returns null, and the null checks in
        // the updates then skip that view.
        timerView = view.findViewById(ViewIds.j6);
        captureView = view.findViewById(ViewIds.m6);
        materialView = view.findViewById(ViewIds.k6);
        openingNameView = view.findViewById(ViewIds.l6);

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Adds nothing beyond Fragment's own handling.
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clearing the references lets the destroyed views be released while the fragment instance
        // lives on. The null checks in every update depend on this.
        timerView = null;
        captureView = null;
        materialView = null;
        openingNameView = null;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onPause()
    {
        // Removal before super.onPause pairs with the add after super.onResume, so only one registration
        // exists at a time.
        if (model != null) {
            model.removeMessageListener(this);
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (model != null) {
            // The listener is registered after super.onResume, and a full refresh follows because
            // messages sent while paused never reached the fragment.
            model.addMessageListener(this);
            updateAll();
        }
    }

    //=============================================================================================

    public void setModel(GameInfoView m)
    {
        // The new model is subscribed only at the next onResume. Until then its messages do not reach
        // this fragment.
        model = m;
    }

    public void setTimerModel(GameInfoView m)
    {
        // Alias of setModel with the same effect.
        setModel(m);
    }

    //=============================================================================================

    @Override
    public void onMessage(String message)
    {
        // Messages are ignored while isAdded() is false. The next onResume refresh catches up.
        if (!isAdded()) {
            return;
        }

        // Each message name maps to exactly one update. Unknown names reach default and are
        // ignored.
        switch (message) {
            case "timerVisible":
                updateTimerVisibility();
                break;
            case "openingNameVisible":
                updateOpeningVisibility();
                break;
            case "materialScoreVisible":
                updateMaterialVisibility();
                break;
            case "pieceCaptureVisible":
                updateCaptureVisibility();
                break;
            case "currentPlayer":
                updateCurrentPlayer();
                break;
            case "playerTimes":
                updatePlayerTimes();
                break;
            case "scores":
                updateScores();
                break;
            case "colorInCheck":
                updateCheck();
                break;
            case "materialScore":
                updateMaterial();
                break;
            case "captures":
                updateCaptures();
                break;
            case "openingName":
                updateOpening();
                break;

            default:
                break;
        }
    }

    //=============================================================================================
}
