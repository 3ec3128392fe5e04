/*
 * Shows five playback buttons (first, previous, play/pause, next, last) that drive a
 * PlaybackControlsView navigator and reflect its state. Clicks call the navigator's goto, play or
 * pause methods. Each button's enabled state, and the play/pause image, come from the navigator's
 * can-queries. While resumed, the fragment listens for navigator messages: each message name
 * refreshes only the button it concerns, and onResume refreshes everything. The buttons exist only
 * between onCreateView and onDestroyView, and every refresh is skipped unless the fragment is
 * added.
 */
package com.calvelix.chess.fragments.game;

import activity.MessageListener;

import app.chess.DrawableIds;
import app.chess.LayoutIds;
import app.chess.ViewIds;
import app.ui.panels.PlaybackControlsView;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

//=================================================================================================
public class GameNavigatorFragment extends Fragment implements MessageListener
{
    /**
     * Button references are set in onCreateView and cleared in onDestroyView; the navigator is set from
     * outside and may stay null.
     */
    private ImageButton firstButton;
    private ImageButton prevButton;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton lastButton;
    private PlaybackControlsView navigator;

    /**
     * Each click handler ignores the click while no navigator is set.
     */
    private void onFirstClick(View v) {
        if (navigator != null) {
            navigator.gotoFirstMove();
        }
    }

    private void onPrevClick(View v) {
        if (navigator != null) {
            navigator.gotoPrevMove();
        }
    }

    private void onPlayPauseClick(View v) {
        if (navigator != null) {
            // pause when playing, otherwise start playback
            if (navigator.canPause()) {
                navigator.pause();
            }
            else if (navigator.canPlay()) {
                navigator.play();
            }
        }
    }

    private void onNextClick(View v) {
        if (navigator != null) {
            navigator.gotoNextMove();
        }
    }

    private void onLastClick(View v) {
        if (navigator != null) {
            navigator.gotoLastMove();
        }
    }

    /**
     * Full refresh, used by onResume, that covers visibility and all five buttons, so state missed
     * while paused or detached is restored from the navigator's current values.
     */
    private void updateAll()
    {
        updateVisibility();
        updateFirstButton();
        updatePrevButton();
        updatePlayPauseButton();
        updateNextButton();
        updateLastButton();
    }

    private void updateFirstButton()
    {
        // The button updates do not null-check navigator. They are reached only from onResume after its
        // null check, or from a message sent by the navigator itself.
        if (isAdded()) {
            firstButton.setEnabled(navigator.canGotoFirstMove());
        }
    }

    private void updateLastButton()
    {
        if (isAdded()) {
            lastButton.setEnabled(navigator.canGotoLastMove());
        }
    }

    private void updateNextButton()
    {
        if (isAdded()) {
            nextButton.setEnabled(navigator.canGotoNextMove());
        }
    }

    private void updatePrevButton()
    {
        if (isAdded()) {
            prevButton.setEnabled(navigator.canGotoPrevMove());
        }
    }

    /**
     * Three cases. When the navigator can pause or can play, the button is enabled with the
     * matching image. When it can do neither, the button is disabled and shows the same image as
     * the pausable case.
     */
    private void updatePlayPauseButton()
    {
        if (isAdded()) {
            // canPause is checked before canPlay, so if the navigator reports both, the button
            // shows the pausable state.
            if (navigator.canPause()) {
                playPauseButton.setEnabled(true);
                playPauseButton.setImageResource(DrawableIds.s);
            }
            else if (navigator.canPlay()) {
                playPauseButton.setEnabled(true);
                playPauseButton.setImageResource(DrawableIds.q);
            }
            else {
                playPauseButton.setEnabled(false);
                playPauseButton.setImageResource(DrawableIds.s);
            }
        }
    }

    private void updateVisibility()
    {
        if (isAdded()) {
            // Example: until the navigator reports the game finished, all five buttons are GONE
            // and take no layout space. Once it does, all five become VISIBLE together.
            int vis = (navigator.isGameFinished() ? View.VISIBLE : View.GONE);

            firstButton.setVisibility(vis);
            prevButton.setVisibility(vis);
            playPauseButton.setVisibility(vis);
            nextButton.setVisibility(vis);
            lastButton.setVisibility(vis);
        }
    }

    //---------------------------------------------------------------------------------------------

    private final View.OnClickListener firstClickListener = this::onFirstClick;
    /**
     * The listeners are created once per fragment instance, so onCreateView attaches the same
     * objects each time the view is recreated.
     */
    private final View.OnClickListener prevClickListener = this::onPrevClick;
    private final View.OnClickListener playPauseClickListener = this::onPlayPauseClick;
    private final View.OnClickListener nextClickListener = this::onNextClick;
    private final View.OnClickListener lastClickListener = this::onLastClick;

    //=============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With attachToRoot false, the container only supplies layout parameters, and the fragment
        // manager attaches the returned view.
        View view = inflater.inflate(LayoutIds.b0, container, false);

        firstButton = (view.findViewById(ViewIds.Y5));
        prevButton = (view.findViewById(ViewIds.c6));
        playPauseButton = (view.findViewById(ViewIds.b6));
        nextButton = (view.findViewById(ViewIds.a6));
        lastButton = (view.findViewById(ViewIds.Z5));

        // Listeners are attached here and removed in onDestroyView, which matches the lifetime of
        // the button references.
        firstButton.setOnClickListener(firstClickListener);
        prevButton.setOnClickListener(prevClickListener);
        playPauseButton.setOnClickListener(playPauseClickListener);
        nextButton.setOnClickListener(nextClickListener);
        lastButton.setOnClickListener(lastClickListener);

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
        // onDestroyView only follows an onCreateView that returned a view, so all five buttons are
        // non-null here.
        super.onDestroyView();

        // Listeners and references are dropped so the fragment no longer holds these views. Later
        // updates are gated by isAdded() before touching them.
        firstButton.setOnClickListener(null);
        prevButton.setOnClickListener(null);
        playPauseButton.setOnClickListener(null);
        nextButton.setOnClickListener(null);
        lastButton.setOnClickListener(null);

        firstButton = null;
        prevButton = null;
        playPauseButton = null;
        nextButton = null;
        lastButton = null;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onPause()
    {
        // Removal before super.onPause mirrors the add after super.onResume, so the fragment is subscribed at
        // most once.
        if (navigator != null) {
            navigator.removeMessageListener(this);
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (navigator != null) {
            // The listener is registered after super.onResume, and a full refresh follows because
            // messages sent while paused never arrived.
            navigator.addMessageListener(this);
            updateAll();
        }
    }

    //=============================================================================================

    public void setNavigator(PlaybackControlsView nav)
    {
        // The new navigator is subscribed only at the next onResume. Clicks use it immediately.
        navigator = nav;
    }

    public void setNavigatorModel(PlaybackControlsView nav)
    {
        // Alias of setNavigator with the same effect.
        setNavigator(nav);
    }

    //=============================================================================================

    @Override
    public void onMessage(String message)
    {
        // Messages arriving while isAdded() is false are dropped. onResume's full refresh restores the state
        // later.
        if (!isAdded()) {
            return;
        }

        // Each message name refreshes one button. "canPlay" and "canPause" share a case because
        // both feed the single play/pause button. Unrecognized strings reach default and change
        // nothing.
        switch (message) {
            case "visible":
                updateVisibility();
                break;
            case "canGotoFirstMove":
                updateFirstButton();
                break;
            case "canGotoPrevMove":
                updatePrevButton();
                break;
            case "canPlay":
            case "canPause":
                updatePlayPauseButton();
                break;
            case "canGotoNextMove":
                updateNextButton();
                break;
            case "canGotoLastMove":
                updateLastButton();
                break;

            default:
                break;
        }
    }

    //=============================================================================================
}
