/*
 * Shows an engine's name, active state, node count, depth and principal variation taken from an
 * EngineAnalysisView model. The model must be handed in through setEngineModel before the fragment
 * resumes. onResume then registers the fragment as a message listener and redraws everything, and
 * onPause unregisters it. While registered, onMessage routes the "engineInfo", "engineName" and
 * "active" messages to the matching update method, and each update method returns early if the
 * fragment is detached or has no model.
 */
package app.chess.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.engine.EngineInfo;
import app.ui.panels.EngineAnalysisView;

import activity.MessageListener;
import activity.ActivityBase;

public class EngineInfoFragment extends Fragment implements MessageListener {
    private EngineAnalysisView engineModel;
    
    // View references
    private TextView engineNameView;
    private TextView activeStatusView;
    private TextView nodeCountView;
    private TextView depthView;
    private TextView lineTextView;
    private ImageButton closeButton;
    
    /**
     * Refresh the entire engine info display
     */
    private void refresh() {
        updateActiveStatus();
        updateEngineName();
        updateEngineInfo();
    }

    private void updateEngineInfo() {
        if (!isAdded()) return;
        if (engineModel == null) return;
        EngineInfo engineInfo = engineModel.getEngineInfo();
        if (engineInfo == null) return;
        // Each view is written only if it exists, so a layout that omits one of these views still
        // works.
        if (nodeCountView != null) {
            nodeCountView.setText(getString(StringIds.nodeCountFormat, engineInfo.getNodes()));
        }
        if (depthView != null) {
            depthView.setText(getString(StringIds.depthFormat, engineInfo.getDepth()));
        }
        if (lineTextView != null) {
            lineTextView.setText(engineInfo.getPrincipalVariation());
        }
    }

    private void updateEngineName() {
        if (!isAdded()) return;
        if (engineModel == null) return;
        if (engineNameView != null) {
            engineNameView.setText(engineModel.getEngineName());
        }
    }

    private void updateActiveStatus() {
        if (!isAdded()) return;
        if (engineModel == null) return;
        String activeText = getString(engineModel.isActive() ? StringIds.engineActive : StringIds.engineInactive);
        // The status label is blank whenever the engine name is null or empty, so an unnamed
        // engine shows neither the active nor the inactive text.
        activeStatusView.setText( (engineModel.getEngineName() == null || engineModel.getEngineName().isEmpty()) ? "" : activeText );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.engineInfo, container, false);
        
        // Initialize view references
        engineNameView = view.findViewById(ViewIds.engineName);
        activeStatusView = view.findViewById(ViewIds.engineActive);
        nodeCountView = view.findViewById(ViewIds.engineNodes);
        depthView = view.findViewById(ViewIds.engineDepth);
        lineTextView = view.findViewById(ViewIds.engineLine);
        closeButton = view.findViewById(ViewIds.engineClose);
        // The close button is hidden in this panel, and nothing here handles clicks on it.
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }

        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the references lets the old view hierarchy be released while the fragment
        // instance lives on; two of the three update methods check these fields for null before
        // writing.
        engineNameView = null;
        activeStatusView = null;
        nodeCountView = null;
        depthView = null;
        lineTextView = null;
        closeButton = null;
    }
    
    @Override
    public void onPause() {
        // Unregistering before super.onPause stops model messages from reaching the fragment while
        // it is out of the foreground.
        ActivityBase model = this.engineModel;
        if (model != null) {
            model.removeMessageListener(this);
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Registration happens only if a model was set beforehand; refresh then catches up on
        // changes that arrived while the fragment was unregistered.
        ActivityBase model = this.engineModel;
        if (model != null) {
            model.addMessageListener(this);
            refresh();
        }
    }
    
    /**
     * Set the model for this view.
     */
    public void setEngineModel(EngineAnalysisView model) {
        // Only stores the model; a model set after onResume gets no listener or refresh until the
        // next resume.
        this.engineModel = model;
    }
    
    // MessageListener implementation
    @Override
    public void onMessage(String message) {
        if (!isAdded()) {
            return;
        }
        
        // Any message other than these three is ignored.
        switch (message) {
            case "engineInfo":
                updateEngineInfo();
                break;
            case "engineName":
                updateEngineName();
                break;
            case "active":
                updateActiveStatus();
                break;
        }
    }
}
